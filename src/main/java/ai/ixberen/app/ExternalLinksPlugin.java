/*
 * Routes each navigation the Capacitor bridge asks about by its URI scheme. Returning null lets
 * the WebView load the page as usual; returning true means the plugin took the load and the
 * WebView does not follow it. Web pages stay inside, except payment pages in a payments-blocked
 * build. intent: URLs become a browsable intent with an https fallback, and any other scheme goes
 * to whatever app handles ACTION_VIEW. Every launch catches ActivityNotFoundException, so a
 * missing handler only logs a warning.
 */
package ai.ixberen.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;

/**
 * Decides where navigations open: web pages stay in the WebView, intent: URLs
 * are resolved to a browsable app, and other schemes are handed to ACTION_VIEW.
 * Payment pages open externally when {@link BuildConfig#PAYMENTS_BLOCKED} is set.
 */
@CapacitorPlugin(name = "ExternalLinks")
public class ExternalLinksPlugin extends Plugin {

    private static final String TAG = "EtExternalLinks";

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        final String scheme = uri.getScheme();
        // A URI with no scheme, such as a relative reference, is left to default handling.
        if (scheme == null) return null;

        switch (scheme) {
            case "http":
            case "https":
                // Web pages stay in the WebView, except payment pages while
                // payments are blocked.
                if (BuildConfig.PAYMENTS_BLOCKED && isPaymentPage(uri)) {
                    return startExternal(new Intent(Intent.ACTION_VIEW, uri));
                }
                return null;
            // Never override about:/blob:/data:/javascript:.
            case "blob":
            case "data":
            case "about":
            case "javascript":
                return null;
            case "intent":
                return openIntentUrl(uri.toString());
            // tel:, mailto:, sms:, geo:, market:, app-specific schemes, etc.
            default:
                return startExternal(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /** A page under ixberen.ai that takes payment. */
    private static boolean isPaymentPage(Uri uri) {
        final String h = uri.getHost();
        // The host must match exactly, so any other subdomain or a null host is never treated as a
        // payment page.
        if (h == null || !(h.equals("ixberen.ai") || h.equals("www.ixberen.ai"))) return false;
        final String p = uri.getPath();
        if (p == null) return false;
        // The contains checks also catch localized prefixes, so a path like /de/pricing matches
        // even though only /en/pricing is listed by prefix.
        return p.startsWith("/pricing") || p.startsWith("/en/pricing")
            || p.startsWith("/pay") || p.startsWith("/checkout")
            || p.contains("/pricing") || p.contains("/checkout");
    }

    /** Opens an intent: URL as a browsable intent without an explicit
     *  component or selector. Fallback: the URL's https browser_fallback_url. */
    private boolean openIntentUrl(String url) {
        try {
            final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Clearing the component and selector and requiring CATEGORY_BROWSABLE restricts the
            // launch to activities that accept browsable links, not a target named inside the URL.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                final String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                // Only an https fallback is followed; a fallback with any other scheme is dropped
                // with a warning.
                if (fallbackUrl != null && fallbackUrl.startsWith("https://")) {
                    startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
                } else {
                    Log.w(TAG, "No app for intent URL and no https fallback");
                }
            }
        } catch (URISyntaxException badSyntax) {
            Log.w(TAG, "Bad intent URL", badSyntax);
        }
        // Returns true even when parsing or launching fails, so the WebView never tries to load
        // the raw intent: URL itself.
        return true;
    }

    private boolean startExternal(Intent intent) {
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles this scheme; the load stays overridden.
            Log.w(TAG, "No app for scheme " + intent.getScheme());
        }
        return true;
    }
}
