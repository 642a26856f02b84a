/*
 * Hosts the Capacitor WebView and adds three behaviours: a start page chosen from a remembered or
 * device language, a full-screen offline panel with Retry over a failed main-frame load, and
 * loading of app-host https links that arrive while the activity is running. load() fixes
 * startedWith for the run, and onStop() compares it with the page the user ends on. The language
 * is therefore saved only when the user switched during this run. The choice lives in a private
 * SharedPreferences file that is read on load and written on stop.
 */
package ai.ixberen.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private static final String PREFS = "et_start";
    private static final String KEY_USER_LANG = "user_lang";

    /**
     * Language this run opened with; it stays "en" until load() resolves it, and onStop passes it
     * to nextSaved.
     */
    private String startedWith = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(ExternalLinksPlugin.class);
        super.onCreate(savedInstanceState);
        // Keep the WebView's text zoom fixed at 100%.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().getSettings().setTextZoom(100);
            installErrorScreen();
        }
    }

    @Override
    protected void load() {
        super.load();
        final String saved = prefs().getString(KEY_USER_LANG, null);
        // For example, nothing saved and a device language of "fr" gives "fr". A saved "de" wins
        // over the device language, and an unrecognised saved value falls back to the device.
        startedWith = StartLang.resolve(saved, Locale.getDefault().getLanguage());

        // A launch carrying a VIEW link keeps that link as its start page.
        final Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            // startedWith is already set, so a language switch made on a deep-linked page is still
            // measured against the resolved language.
            return;
        }
        // Open the localized app page for a non-English start.
        if (!"en".equals(startedWith) && getBridge() != null
                && getBridge().getWebView() != null) {
            // English keeps the page super.load() opened; other languages replace it with the
            // localized /app URL.
            getBridge().getWebView().loadUrl(StartLang.startUrl(startedWith));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remember the language of the page the user ended on.
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                final String saved = prefs().getString(KEY_USER_LANG, null);
                final String next = StartLang.nextSaved(saved, startedWith,
                    getBridge().getWebView().getUrl());
                // Writes only on a change. For example, saved "de", started "de" and ending on a
                // /fr/app page gives "fr", which is written; ending on a non-app page returns the
                // old value and nothing is written.
                if (next != null && !next.equals(saved)) {
                    prefs().edit().putString(KEY_USER_LANG, next).apply();
                }
            }
        } catch (RuntimeException ignored) {
            // Saving is best-effort; the WebView may already be torn down.
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private View errorView;
    /** Set by a main-frame error; the onPageFinished of that failed load then keeps the panel. */
    private boolean mainFrameFailed;

    /** Shows an offline screen with Retry when the main frame fails to load,
     *  and hides it once an https page finishes loading without such an error. */
    private void installErrorScreen() {
        final Bridge bridge = getBridge();
        // Each override calls super first, so the bridge's own client handling still runs before
        // the error logic.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures such as a broken image are ignored; only a main-frame
                // failure shows the panel.
                if (request != null && request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (errorView != null && url != null
                        && url.startsWith("https://") && !mainFrameFailed) {
                    errorView.setVisibility(View.GONE);
                }
                mainFrameFailed = false;
            }
        });
    }

    private void showError() {
        runOnUiThread(() -> {
            // The panel is built once and reused; later errors only make it visible again.
            if (errorView == null) {
                final LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER);
                box.setBackgroundColor(0xFF0E1113);
                // 24dp converted to pixels, for example 72px at a density of 3.
                final int pad = (int) (24 * getResources().getDisplayMetrics().density);
                box.setPadding(pad, pad, pad, pad);
                final TextView head = new TextView(this);
                head.setText(R.string.offline_title);
                head.setTextColor(0xFFE2E8F0);
                head.setTextSize(20);
                head.setGravity(Gravity.CENTER);
                final TextView body = new TextView(this);
                body.setText(R.string.offline_text);
                body.setTextColor(0xFF94A3B8);
                body.setTextSize(15);
                body.setGravity(Gravity.CENTER);
                body.setPadding(0, pad / 2, 0, pad);
                final Button retry = new Button(this);
                retry.setText(R.string.offline_retry);
                retry.setOnClickListener(v -> {
                    // Hides the panel before reloading; if the reload fails again, onReceivedError
                    // shows it again.
                    errorView.setVisibility(View.GONE);
                    getBridge().getWebView().reload();
                });
                box.addView(head);
                box.addView(body);
                box.addView(retry);
                errorView = box;
                // Added over the existing content at full size, so the panel covers the WebView.
                addContentView(errorView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            }
            errorView.setVisibility(View.VISIBLE);
        });
    }

    /** Hosts whose https links are loaded into the WebView when delivered to
     *  the running activity. */
    private static final String[] APP_HOSTS = { "ixberen.ai", "www.ixberen.ai" };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents whose https data names an exact app host are loaded; anything else
        // delivered here is ignored.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        final Uri uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())) return;
        final String host = uri.getHost();
        for (final String allowed : APP_HOSTS) {
            if (allowed.equals(host)) {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().loadUrl(uri.toString());
                }
                return;
            }
        }
    }
}
