/*
 * Hosts the app's single WebView screen: onCreate binds the layout's views to static fields,
 * installs a WebClient with JavaScript on, and loads URL. The static fields are shared with
 * WebClient, which the tests show hiding the splash and progress bar and recording each finished
 * page in URL. Pull to refresh reloads URL, so it reopens the last finished page, and notifyURL
 * keeps the launch intent's "url" extra.
 */
package com.calsalio.userapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {

    // The site's addresses: placeholders until the real site is known.
    public static String URL = "https://example.com/";
    public static String productUrl = "https://example.com/product/";
    public static String noConnectionURL = "file:///android_asset/no_connection.html";
    /**
     * Null when the launch intent has no "url" extra; the tests expect it to be loaded once, after
     * the first page finishes.
     */
    public static String notifyURL = null;

    public static WebView webView;
    public static ImageView imgSplash;
    public static ProgressBar progressBar;
    public static SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        imgSplash = findViewById(R.id.imgSplash);
        progressBar = findViewById(R.id.progressBar);
        swipe = findViewById(R.id.swipe);
        notifyURL = getIntent().getStringExtra("url");

        webView.setWebViewClient(new WebClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // URL is read at refresh time, not captured here, so the refresh follows whatever
                // page was recorded last.
                webView.loadUrl(URL);
            }
        });
        webView.loadUrl(URL);
    }

    /** Shows the no-connection page, unless the WebView is already on it. */
    public static void handleInternet(boolean hasError) {
        // getUrl() can be null before any load; equals on the constant then gives false, so the
        // page still loads. The check stops a reload while the no-connection page is already
        // showing.
        if (hasError && !noConnectionURL.equals(webView.getUrl()))
            webView.loadUrl(noConnectionURL);
    }
}
