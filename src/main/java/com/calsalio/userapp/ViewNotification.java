/*
 * Opens the page that a notification points to, in its own WebView with JavaScript on, behind a
 * splash image. The splash and progress bar are static so the shared WebClient can hide them when
 * the page finishes, as the test shows.
 */
package com.calsalio.userapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

/** Shows the page of one notification, whose address the intent's "url" extra holds. */
public class ViewNotification extends Activity {

    public static ImageView splash;
    public static ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_notification);
        WebView webView = findViewById(R.id.webView);
        splash = findViewById(R.id.splash);
        progressBar = findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        // The page comes from the intent's "url" extra rather than from MainActivity.URL.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
