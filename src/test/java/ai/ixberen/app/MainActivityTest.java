package ai.ixberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void giveHostAWebView() {
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void launchOpensEnglishStartPageWithExternalLinks() {
        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup()) {
            final Bridge bridge = app.get().getBridge();
            assertEquals(StartLang.startUrl("en"), bridge.getWebView().getUrl());
            assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
            assertNotNull(bridge.getPlugin("ExternalLinks"));
        }
    }
}
