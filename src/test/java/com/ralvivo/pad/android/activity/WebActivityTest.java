/*
 * Tests the web page screen in a 1280 by 800 dp landscape configuration. open builds the screen's
 * intent directly with the content, a fixed title and a flag saying whether the content is an
 * address or HTML text, then runs the full setup. The tests inspect the WebView through its
 * Robolectric shadow: what was loaded, the JavaScript bridge and the back history. They also call
 * the installed WebViewClient's link and SSL callbacks directly.
 */
package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvivo.pad.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import testing.Screens;

/** D15: the web page screen, as the purchase and legal screens open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WebActivityTest {

    private static ActivityController<WebActivity> open(String content, boolean isUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("contentId", content).putExtra("title", "Terms").putExtra("url", isUrl);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /** D15: the page opens under its title and the page's Android.backToApp() closes the screen. */
    @Test
    public void urlPageShowsTitleAndBackToAppCloses() throws Exception {
        WebActivity activity = open("https://legal.media-portal.example/terms", true).get();
        WebView web = activity.findViewById(R.id.web);
        ShadowWebView page = shadowOf(web);

        assertEquals("Terms", ((TextView) activity.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://legal.media-portal.example/terms", page.getLastLoadedUrl());
        // The bridge used below only works for a page that runs script, so JavaScript must be on.
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The object registered under the name Android is fetched, and its backToApp method is
        // called by reflection, the way the page's script would call it.
        Object bridge = page.getJavascriptInterface("Android");
        bridge.getClass().getMethod("backToApp").invoke(bridge);
        assertTrue(activity.isFinishing());
    }

    /** D15: HTML text is shown as a page; back walks the page history before leaving the screen. */
    @Test
    public void htmlContentAndBackInHistory() {
        WebActivity activity = open("<p>Offer</p>", false).get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.web));
        // HTML content is loaded as data with a base URL rather than as an address; the shadow
        // records the data passed.
        assertEquals("<p>Offer</p>", page.getLastLoadDataWithBaseURL().data);

        // Two history entries let the WebView go back, so the back key steps back once instead of
        // closing the screen.
        page.pushEntryToHistory("https://legal.media-portal.example/a");
        page.pushEntryToHistory("https://legal.media-portal.example/b");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    /** D15: a non-http link goes to another app, or to the install prompt when none takes it; SSL errors cancel. */
    @Test
    public void linksToOtherAppsAndSslErrors() {
        WebActivity activity = open("https://pay.media-portal.example/", true).get();
        WebView web = activity.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link with a non-http scheme is not loaded in the page; the screen starts an
        // ACTION_VIEW intent for the same Uri.
        client.shouldOverrideUrlLoading(web, "khanbank://pay?order=1");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("khanbank://pay?order=1"), external.getData());

        // From here, starting an activity that no declared app can handle fails as it would on a
        // device, so the second link leads to the install prompt dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "khanbank://pay?order=2");
        Screens.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.install_app_msg)));

        // A one-element array lets the anonymous handler record the cancel call for the assertion.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The error carries a null certificate; only the handler's cancel call is checked.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null));
        assertTrue(cancelled[0]);
    }
}
