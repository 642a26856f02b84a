/*
 * Robolectric tests that launch MainActivity, call the ExternalLinks plugin's shouldOverrideLoad
 * with a single link, and then read the activities it started from the activity's shadow. Each
 * test gets a fresh activity from launchApp, which closeApp tears down. The tests expect true when
 * the plugin takes a link and null when it leaves the link to the WebView. Some tests turn on
 * activity checks so that intents no app resolves fail to start, as they would on a device.
 */
package ai.ixberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.Plugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinksPluginTest {

    private ActivityController<MainActivity> app;
    private Plugin plugin;
    private ShadowActivity started;

    @Before
    public void launchApp() {
        // JUnit runs only this class's @Before methods, so MainActivityTest's setup is called by
        // hand to give this launch the same WebView package and English default locale.
        new MainActivityTest().giveHostAWebView();
        app = MainActivityTest.launch(null);
        // The plugin is looked up by the name it is registered under, and getInstance returns the
        // Plugin object whose shouldOverrideLoad the tests call directly.
        plugin = app.get().getBridge().getPlugin("ExternalLinks").getInstance();
        // The shadow records each startActivity call, and getNextStartedActivity removes them in
        // order, returning null once none are left.
        started = Shadows.shadowOf(app.get());
    }

    @After
    public void closeApp() {
        // Closing the controller tears the activity down so that the next test's launch starts
        // from nothing.
        app.close();
    }

    /** From here on, only activities that some app takes start, as on a device. */
    private static void checkActivities() {
        // Until this is called, Robolectric counts every intent as started even if nothing
        // resolves it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void otherSchemesOpenInAnotherApp() {
        // None of these schemes is a web page, so each is expected to leave the app as a plain
        // VIEW intent carrying the same link.
        for (String link : new String[] { "tel:+15550100", "mailto:a@b.c", "geo:0,0" }) {
            assertEquals(true, plugin.shouldOverrideLoad(Uri.parse(link)));
            // Each pass removes exactly one started intent, so the next pass reads its own.
            final Intent intent = started.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
    }

    @Test
    public void intentUrlStartsOnlyABrowsableApp() {
        assertEquals(true, plugin.shouldOverrideLoad(Uri.parse("intent://scan/#Intent;scheme=zxing;"
            + "component=com.other/.Hidden;SEL;action=android.intent.action.MAIN;end")));
        final Intent intent = started.getNextStartedActivity();
        assertEquals("zxing://scan/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
    }

    @Test
    public void intentUrlWithNoAppFallsBackOnlyToHttps() {
        // With checks on, the made-up "none" scheme resolves to no app, so only the fallback URL
        // can open.
        checkActivities();
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for both the http and https versions of the page, so a refused
        // http fallback comes from the plugin and not from a missing browser.
        for (String page : new String[] { "http://example.com/get", "https://example.com/get" }) {
            Shadows.shadowOf(app.get().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        }

        assertEquals(true, plugin.shouldOverrideLoad(Uri.parse("intent://x/#Intent;scheme=none;"
            + "S.browser_fallback_url=http%3A%2F%2Fexample.com%2Fget;end")));
        // The http fallback is taken but never started.
        assertNull(started.getNextStartedActivity());
        assertEquals(true, plugin.shouldOverrideLoad(Uri.parse("intent://x/#Intent;scheme=none;"
            + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end")));
        assertEquals("https://example.com/get", started.getNextStartedActivity().getDataString());
    }

    @Test
    public void linksThatCannotOpenAreStillTaken() {
        // "Q." is not an extra type that the Intent URI format defines, so this link cannot be
        // parsed into an intent, yet the plugin is still expected to take it.
        assertEquals(true, plugin.shouldOverrideLoad(Uri.parse("intent://x/#Intent;Q.bad=1;end")));
        assertNull(started.getNextStartedActivity());
        checkActivities();
        // No app handles market links once checks are on, so starting fails, and the link must
        // still not fall through to the WebView.
        assertEquals(true, plugin.shouldOverrideLoad(Uri.parse("market://details?id=none")));
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void webPagesAndInlineSchemesStayInTheWebView() {
        for (String link : new String[] { "https://ixberen.ai/pricing", "http://example.com/",
                "about:blank", "blob:https://ixberen.ai/1", "data:text/plain,hi", "javascript:void(0)" }) {
            // The link is passed as the failure message, so a failing case names itself.
            assertNull(link, plugin.shouldOverrideLoad(Uri.parse(link)));
        }
        assertNull(started.getNextStartedActivity());
    }
}
