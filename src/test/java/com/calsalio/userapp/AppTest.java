/*
 * Robolectric tests that drive MainActivity, WebClient and ViewNotification through their real
 * views and callbacks. Each test starts from a fresh MainActivity launch, then calls WebClient's
 * callbacks directly and checks the last URL loaded into the WebView, the activities started, and
 * the shared static fields. Network loss is simulated by clearing the shadow ConnectivityManager's
 * network info.
 */
package com.calsalio.userapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Captured once at class load, before any test changes the static URL.
     */
    private static final String HOME = MainActivity.URL;
    private static final String PAGE = "https://example.com/page";

    private MainActivity activity;
    private WebClient client;

    @Before
    public void launch() {
        launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calsalio.userapp"));
    }

    private void launch(Intent intent) {
        // URL is static and tests overwrite it through onPageFinished, so it is reset before each
        // launch to keep one test's page out of the next.
        MainActivity.URL = HOME;
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The client under test is the very WebClient instance that onCreate installed.
        client = (WebClient) shadowOf(MainActivity.webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    private void goOffline() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Both mobile and Wi-Fi entries are cleared so no connection is reported.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchLoadsHomeBehindSplashUntilPageFinishes() {
        // The package's launch intent carries the LAUNCHER category, matching a tap on the app
        // icon.
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(HOME, loaded());
        assertEquals(View.VISIBLE, MainActivity.imgSplash.getVisibility());
        client.onPageFinished(MainActivity.webView, PAGE);
        assertEquals(View.GONE, MainActivity.imgSplash.getVisibility());
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());
        assertEquals(PAGE, MainActivity.URL);
    }

    @Test
    public void shareLinkSharesProductUrlOnlyWithAnId() {
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "share://product?Url=42"));
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(MainActivity.productUrl + "42", share.getStringExtra(Intent.EXTRA_TEXT));
        // Without a Url parameter the link is not consumed and nothing is shared.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, "share://product"));
        assertNull(started());
    }

    @Test
    public void whatsAppLinksOpenChatOrSendTextOnlyWhenInstalled() {
        // Before WhatsApp is installed the link is still consumed, but no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "whatsapp://send?text=Hi"));
        assertNull(started());
        shadowOf(activity.getPackageManager()).addPackage("com.whatsapp");
        client.shouldOverrideUrlLoading(MainActivity.webView, "whatsapp://send?phone=+91 98&text=Hi%20you");
        Intent chat = started();
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals("9198@s.whatsapp.net", chat.getStringExtra("jid"));
        assertEquals("Hi you", chat.getStringExtra(Intent.EXTRA_TEXT));
        // With no phone parameter the text is sent through the WhatsApp package instead of a chat
        // screen.
        client.shouldOverrideUrlLoading(MainActivity.webView, "whatsapp://send?text=Hi%20all");
        Intent send = started();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("Hi all", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void telLinkDialsAndHttpLinkStaysInWebView() {
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        // Returning false lets the WebView load the http link itself, and the link is recorded as
        // URL.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, PAGE));
        assertEquals(PAGE, MainActivity.URL);
    }

    @Test
    public void pullToRefreshReloadsLastPage() throws Exception {
        MainActivity.URL = PAGE;
        // The refresh listener sits in a private field with no getter, so it is read by reflection
        // to trigger a refresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The refreshing state is set first so the later check proves that a finished page turns
        // it off.
        MainActivity.swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(MainActivity.swipe)).onRefresh();
        assertEquals(PAGE, loaded());
        client.onPageFinished(MainActivity.webView, PAGE);
        assertFalse(MainActivity.swipe.isRefreshing());
    }

    @Test
    public void offlineStartShowsNoConnectionPageOnceWithoutRecordingIt() {
        goOffline();
        // The shadow's success callbacks run before the offline start, so the no-connection load
        // comes from onPageStarted alone.
        shadowOf(MainActivity.webView).performSuccessfulPageLoadClientCallbacks();
        client.onPageStarted(MainActivity.webView, HOME, null);
        assertEquals(MainActivity.noConnectionURL, loaded());
        // Up to five queued tasks are run and the looper must then be idle, which shows the
        // no-connection page is loaded once and not again and again.
        for (int task = 0; task < 5; task++)
            shadowOf(getMainLooper()).runOneTask();
        assertTrue(shadowOf(getMainLooper()).isIdle());
        // URL stays HOME, so the no-connection page is never recorded as the page to refresh.
        assertEquals(HOME, MainActivity.URL);
    }

    @Test
    public void loadErrorShowsNoConnectionPageOnlyWhenOffline() {
        // Every call on this proxy returns false, so the request reports itself as not for the
        // main frame.
        WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // While online, an error leaves the loaded page as it was.
        client.onReceivedError(MainActivity.webView, subresource, null);
        assertEquals(HOME, loaded());
        goOffline();
        client.onReceivedError(MainActivity.webView, subresource, null);
        assertEquals(MainActivity.noConnectionURL, loaded());
    }

    @Test
    public void notificationUrlLoadsOnceAfterFirstPage() {
        launch(new Intent().putExtra("url", PAGE));
        // The first finished page loads the notification's URL.
        client.onPageFinished(MainActivity.webView, HOME);
        assertEquals(PAGE, loaded());
        // After a second finished page the last load is still HOME, so the notification URL is
        // used only once.
        MainActivity.webView.loadUrl(HOME);
        client.onPageFinished(MainActivity.webView, HOME);
        assertEquals(HOME, loaded());
    }

    @Test
    public void viewNotificationShowsItsPageBehindSplash() {
        Intent tap = new Intent().putExtra("url", PAGE);
        // ViewNotification is built apart from MainActivity and reads only its own intent's "url"
        // extra.
        ViewNotification screen = Robolectric.buildActivity(ViewNotification.class, tap).setup().get();
        WebView webView = screen.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ViewNotification.splash.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, ViewNotification.splash.getVisibility());
        assertEquals(View.GONE, ViewNotification.progressBar.getVisibility());
    }
}
