/*
 * Robolectric tests of MainActivity covering the start page chosen at launch, the language saved
 * when the activity stops, the offline panel, and which new intents the running app loads. The
 * static launch and webView helpers and the giveHostAWebView setup are also used by
 * ExternalLinksPluginTest. The start language is shared between launches through the "et_start"
 * preferences under the key "user_lang", so startPage reads whatever an earlier launch or edit in
 * the same test left there. Fake request and error objects let the tests call the WebViewClient's
 * callbacks directly.
 */
package ai.ixberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void giveHostAWebView() {
        // Registers a current WebView package with a version name on ShadowWebView, and sets
        // English as the default locale that the English start page and panel texts in these tests
        // assume.
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Locale.setDefault(Locale.ENGLISH);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible, so the bridge and
        // its WebView exist when the helper returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }

    /** The start page of a launch with this device language and nothing else. */
    private static String startPage(String deviceLang) {
        // The locale stays changed after this returns; the next test's @Before sets it back to
        // English.
        Locale.setDefault(new Locale(deviceLang));
        try (ActivityController<MainActivity> app = launch(null)) {
            return webView(app).getUrl();
        }
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("et_start", 0);
    }

    @Test
    public void launchOpensEnglishStartPageWithExternalLinks() {
        try (ActivityController<MainActivity> app = launch(null)) {
            final Bridge bridge = app.get().getBridge();
            assertEquals(StartLang.startUrl("en"), bridge.getWebView().getUrl());
            // Text zoom is expected to stay at 100 percent.
            assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
            assertNotNull(bridge.getPlugin("ExternalLinks"));
        }
    }

    @Test
    public void startPageFollowsSavedThenDeviceLanguage() {
        assertEquals("https://ixberen.ai/fr/app", startPage("fr"));
        // Portuguese is not a built locale, so the start page falls back to the unprefixed English
        // page.
        assertEquals("https://ixberen.ai/app", startPage("pt"));
        // commit writes synchronously, so the next launch already sees the saved language.
        prefs().edit().putString("user_lang", "de").commit();
        // A saved language wins over the device language.
        assertEquals("https://ixberen.ai/de/app", startPage("fr"));
        // An unknown saved code is ignored, and the French device language applies again.
        prefs().edit().putString("user_lang", "xx").commit();
        assertEquals("https://ixberen.ai/fr/app", startPage("fr"));
    }

    @Test
    public void launchWithAppLinkKeepsItAsStartPage() {
        Locale.setDefault(Locale.FRENCH);
        // The device is French, so a French start page would show if the link were not kept.
        final String link = "https://www.ixberen.ai/pricing";
        try (ActivityController<MainActivity> app =
                 launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))) {
            assertEquals(link, webView(app).getUrl());
        }
    }

    @Test
    public void stopRemembersOnlyALanguageSwitchedTo() {
        try (ActivityController<MainActivity> app = launch(null)) {
            // The launch was English and this entry page is English too, so it is not a switch,
            // and stopping saves nothing.
            webView(app).loadUrl("https://ixberen.ai/app/chat?x=1");
            app.pause().stop();
            // A non-entry page carries no language, so this stop also saves nothing, as the empty
            // map below checks.
            webView(app).loadUrl("https://ixberen.ai/blog");
            app.restart().resume().pause().stop();
            assertEquals(Map.of(), prefs().getAll());
            // A German entry page on the www host is a switch, and after the next stop "de" is
            // saved and wins over the English device.
            webView(app).loadUrl("https://www.ixberen.ai/de/app");
            app.restart().resume().pause().stop();
        }
        assertEquals("de", prefs().getString("user_lang", null));
        assertEquals("https://ixberen.ai/de/app", startPage("en"));
    }

    @Test
    public void offlinePanelCoversMainFrameErrorsUntilAnHttpsPageFinishes() {
        try (ActivityController<MainActivity> app = launch(null)) {
            final WebView web = webView(app);
            final WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
            final ViewGroup content = app.get().findViewById(android.R.id.content);
            // The content view's child count before any error, so the panel is expected at this
            // index once added.
            final int children = content.getChildCount();

            // An error for a subresource must not add the panel.
            client.onReceivedError(web, request(false), error());
            assertEquals(children, content.getChildCount());

            client.onReceivedError(web, request(true), error());
            final ViewGroup panel = (ViewGroup) content.getChildAt(children);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().width);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
            assertEquals("You are offline", text(panel, 0));
            assertEquals("Check your internet connection and try again.", text(panel, 1));
            assertEquals("Retry", text(panel, 2));

            // Retry hides the panel and reloads the WebView exactly once.
            panel.getChildAt(2).performClick();
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(1, Shadows.shadowOf(web).getReloadInvocations());

            // A new main-frame error shows the same panel again. The first https finish after it
            // still leaves the panel up, an http finish never hides it, and only the next https
            // finish does.
            client.onReceivedError(web, request(true), error());
            client.onPageFinished(web, "https://ixberen.ai/app");
            assertEquals(View.VISIBLE, panel.getVisibility());
            client.onPageFinished(web, "http://ixberen.ai/app");
            assertEquals(View.VISIBLE, panel.getVisibility());
            client.onPageFinished(web, "https://ixberen.ai/app");
            assertEquals(View.GONE, panel.getVisibility());
        }
    }

    @Test
    public void runningAppLoadsOnlyHttpsViewsOfAppHosts() {
        try (ActivityController<MainActivity> app = launch(null)) {
            final String start = webView(app).getUrl();
            // None of these four intents opens a page: a foreign host, plain http on the app host,
            // VIEW with no data, and SEND instead of VIEW.
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app")));
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://ixberen.ai/de/app")));
            app.newIntent(new Intent(Intent.ACTION_VIEW));
            app.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://ixberen.ai/de/app")));
            assertEquals(start, webView(app).getUrl());

            // An https link on the app host, with or without www, replaces the current page.
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ixberen.ai/fr/app")));
            assertEquals("https://ixberen.ai/fr/app", webView(app).getUrl());
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ixberen.ai/es/app")));
            assertEquals("https://www.ixberen.ai/es/app", webView(app).getUrl());
        }
    }

    private static String text(ViewGroup panel, int child) {
        return ((TextView) panel.getChildAt(child)).getText().toString();
    }

    /**
     * Only the main-frame flag varies; the URL and the other fields are fixed.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://ixberen.ai/app"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host lookup failure stands for a device without a network.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
    }
}
