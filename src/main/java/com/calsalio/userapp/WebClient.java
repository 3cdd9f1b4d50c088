/*
 * Handles the page lifecycle and link taps of the app's WebView. When a page starts loading or a
 * load fails while the device is offline, it sets the static hasError flag and passes it to
 * MainActivity.handleInternet. When a page finishes, it loads any pending notification URL, hides
 * splash and progress views, stops the pull-to-refresh spinner and records the current URL in
 * MainActivity. Link taps with share, messaging-app and tel schemes start Android intents, while
 * http links load in the WebView. All of this works through static fields on MainActivity and
 * ViewNotification and needs the Activity given to the constructor.
 */
package com.calsalio.userapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WebClient extends WebViewClient {

    private Activity activity = null;
    /**
     * Static, so its value is shared by every instance; this class only ever sets it to true.
     */
    public static  boolean hasError = false;
    boolean timeout = false;
    int timeDuration = 10;

    /**
     * The activity must be non-null: connectivity checks, intents and UI-thread posting all go
     * through it.
     */
    public WebClient(Activity activity){
        this.activity = activity;
    }

    /**
     * The overload taking a WebResourceRequest exists only from API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A load error shows the no-connection page only when the device is offline.
        if (!isOnline()){
            hasError = true;
            MainActivity.handleInternet(hasError);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse){
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Checked at the start of every navigation, so an offline device is flagged before the
        // load has a chance to fail.
        if (!isOnline()){
            hasError = true;
            MainActivity.handleInternet(hasError);
        }
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        super.onPageFinished(v, url);
        timeout = false;
        // View changes are posted to the UI thread. The pending notification URL is cleared after
        // loading so the next finish does not load it again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.notifyURL != null){
                    MainActivity.webView.loadUrl(MainActivity.notifyURL);
                    MainActivity.notifyURL = null;
                }
                if (MainActivity.imgSplash != null) {
                    MainActivity.imgSplash.setVisibility(View.GONE);
                    MainActivity.progressBar.setVisibility(View.GONE);
                }
                if (ViewNotification.splash != null) {
                    ViewNotification.splash.setVisibility(View.GONE);
                    ViewNotification.progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Ends the pull-to-refresh spinner, whichever way the load began.
        if (MainActivity.swipe != null) {
            MainActivity.swipe.setRefreshing(false);
        }
        // The no-connection page is never stored as MainActivity.URL.
        if (!url.equalsIgnoreCase(MainActivity.noConnectionURL))
            MainActivity.URL = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("share://")) {
            if (url.contains("Url=")) {
                String id = url.substring(url.indexOf("=") + 1, url.length());
                String message = MainActivity.productUrl.concat(id);
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                activity.startActivity(share);
            }
            else{
                return false;
            }
        }
        else if (url.contains("whatsapp://") && isAppInstalled(activity, "com.whatsapp")) {
            try {
                if (url.contains("send?phone")) {
                    Map<String, String> queryMap = getQueryMap(url);
                    String phone = queryMap.get("phone");
                    String message = "";
                    if (queryMap.containsKey("text"))
                        message = queryMap.get("text");
                    openWhatsAppConversation(activity, phone, message);
                } else if (url.contains("send?text")) {
                    // Takes everything after the first '='; URLDecoder also turns '+' into a
                    // space.
                    String message = url.substring(url.indexOf("=") + 1, url.length());
                    message = URLDecoder.decode(message, "UTF-8");
                    Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
                    activity.startActivity(whatsappIntent);
                }
                else
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Unable to open Whatsapp", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (url.contains("tel:")) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse(url));
            activity.startActivity(dialIntent);
        }
        else if(url.contains("http")){
            if (!url.equalsIgnoreCase(MainActivity.noConnectionURL))
                MainActivity.URL = url;
            return false;
        }

        // Handled schemes and unmatched ones return true, so the WebView does not navigate to
        // them.
        return true;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException when no package has this name, which maps to false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Open a chat in WhatsApp
     * Current implementation doesn't check if WhatsApp is installed or not, as this is taken care of by {@link #isAppInstalled(Context, String)}
     * @param context Context to use
     * @param phone Phone number to use with country code like 1xxxxxxxxxx
     * @param text Message to send
     */
    public static void openWhatsAppConversation(Context context, String phone, String text) {
        try{
            // If decoding fails, the raw text is sent unchanged.
            text = URLDecoder.decode(text, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The jid needs bare digits: "+1 555 0100" becomes "15550100"; stripSeparators then
        // removes any dashes or parentheses.
        phone = phone.replace(" ", "");
        phone = phone.replace("+","");

        Intent whatsAppIntent = new Intent(Intent.ACTION_MAIN);
        whatsAppIntent.setType("text/plain");
        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, text);
        // An explicit component opens the conversation screen directly; if it cannot start, the
        // exception reaches the caller.
        whatsAppIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
        whatsAppIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(phone) + "@s.whatsapp.net");
        context.startActivity(whatsAppIntent);
    }

    /**
     * Only mobile and Wi-Fi networks are checked, and a connection still being set up counts as
     * online.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if((mobileNetworkInfo != null && mobileNetworkInfo.isConnectedOrConnecting()) || (wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting())){
            return true;
        }else {
            return false;
        }
    }

    public static Map<String, String> getQueryMap(String url) {
        // java.net.URL has no handler for the whatsapp scheme, so it is swapped to http to make
        // parsing succeed.
        if(url.startsWith("whatsapp"))
            url = url.replaceFirst("whatsapp", "http");

        try {
            URL parsedUrl = new URL(url);
            url = parsedUrl.getQuery();
        }catch (Exception e){
            e.printStackTrace();
        }

        String[] params = url.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params)
        {
            // "a" gives value "", and "a=b=c" gives "b". Values are not URL-decoded, and for a
            // repeated name the last value wins.
            String name = param.split("=")[0];
            String value = "";
            try {
                value = param.split("=")[1];
            }catch (Exception e){
                //skip
            }
            map.put(name, value);
        }
        return map;
    }
}
