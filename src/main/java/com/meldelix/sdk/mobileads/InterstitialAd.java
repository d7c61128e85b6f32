/*
 * Fetches one ad slot's HTML from the ad server on a background task and shows it in a full-screen
 * dialog over the activity, reporting each step to an optional delegate. precache() builds the
 * request URL from the server string resource, the slot name and the targeting pairs, sets
 * mLoading and starts LoadTask. LoadTask's onPostExecute stores the result in mHtml, which show()
 * needs before it can display anything. show() puts mHtml in a WebView whose navigations count as
 * clicks and open in another activity. destroy() drops the delegate before dismissing, so that
 * dismissal is reported to no one.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.authentication.captchaviewcontroller.R;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A full-screen HTML ad for one ad slot, fetched from the ad server by precache() and shown over
 * the activity by show().
 */
public class InterstitialAd {

    private static final String LOG_TAG = InterstitialAd.class.getSimpleName();

    private final Activity mActivity;
    private final String mAdSlotName;
    private final AdTargetingParameters mTargeting = new AdTargetingParameters();
    private InterstitialAdDelegate mDelegate;
    /**
     * True from precache() until the load task finishes; onFailedToDisplayAd passes it on so the
     * app can tell a pending load from a failed one.
     */
    private boolean mLoading;
    /**
     * Null until a load succeeds; every finished load overwrites it, so a failed reload discards
     * an earlier ad.
     */
    private String mHtml;
    /**
     * Non-null only while the dialog is shown; destroy() uses it to decide whether there is
     * anything to dismiss.
     */
    private Dialog mDialog;
    private boolean mClicked;

    InterstitialAd(Activity activity, String adSlotName) {
        mActivity = activity;
        mAdSlotName = adSlotName;
    }

    public void setDelegate(InterstitialAdDelegate delegate) {
        mDelegate = delegate;
    }

    public void addTargetingParameter(String key, String value) {
        mTargeting.addTargetingParameter(key, value);
    }

    /**
     * Loads the ad in the background: GET &lt;MeldelixAdServerURL&gt;/&lt;slot&gt;.html with the
     * targeting as query. The delegate hears onLoadedAd or onFailedToLoadAd on the main thread.
     */
    public void precache() {
        // For slot "welcome" with age=30 and interest="sports & games" this yields base +
        // "/welcome.html?age=30&interest=sports+%26+games", with pairs in insertion order.
        StringBuilder url = new StringBuilder(mActivity.getString(R.string.MeldelixAdServerURL))
                .append('/').append(encode(mAdSlotName)).append(".html");
        // The first pair gets '?' and later ones '&'; with no targeting the URL has no query at
        // all.
        char separator = '?';
        for (String key : mTargeting.keys()) {
            url.append(separator).append(encode(key)).append('=').append(encode(mTargeting.getTargetingValue(key)));
            separator = '&';
        }
        mLoading = true;
        new LoadTask().execute(url.toString());
    }

    /**
     * Shows the loaded ad in a full-screen dialog; without one, the delegate hears
     * onFailedToDisplayAd.
     */
    public void show() {
        if (mHtml == null) {
            if (mDelegate != null) {
                mDelegate.onFailedToDisplayAd(mAdSlotName, mLoading);
            }
            return;
        }
        // Reset on each showing so the dismiss callback reports only clicks made during this one.
        mClicked = false;
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation the page attempts, not only a tap, counts as a click; returning
                // true stops the WebView from loading it itself.
                mClicked = true;
                if (mDelegate != null) {
                    mDelegate.onClickedAd(mAdSlotName);
                }
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, mHtml, "text/html", "UTF-8", null);

        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(webView);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared before notifying, so a later destroy() does not dismiss an already
                // closed dialog.
                mDialog = null;
                if (mDelegate != null) {
                    mDelegate.onDismissedAd(mAdSlotName, mClicked);
                }
            }
        });
        mDialog.show();
        if (mDelegate != null) {
            mDelegate.onDisplayedAd(mAdSlotName);
        }
    }

    /**
     * Dismisses the ad if it is shown; the delegate hears nothing more.
     */
    public void destroy() {
        // Cleared first so the onDismiss triggered by dismiss() below reaches no delegate.
        mDelegate = null;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private static String encode(String value) {
        try {
            // UnsupportedEncodingException is an IOException; UTF-8 is always available, so the
            // wrapping exception is not expected in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private class LoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                try {
                    // Any status other than 200 is treated as "no ad" and ends in
                    // onFailedToLoadAd.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        AdLog.i(LOG_TAG, "No ad for " + urls[0] + ": HTTP " + conn.getResponseCode());
                        return null;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    return out.toString("UTF-8");
                } finally {
                    // Runs on every path, including the early return and thrown errors.
                    conn.disconnect();
                }
            } catch (IOException e) {
                // Network errors also become null, so onPostExecute reports them as a failed load.
                AdLog.i(LOG_TAG, "Failed to load " + urls[0] + ": " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String html) {
            // Runs on the main thread, so delegate callbacks and the fields read by show() change
            // there.
            mLoading = false;
            mHtml = html;
            if (mDelegate == null) {
                return;
            }
            if (html != null) {
                mDelegate.onLoadedAd(mAdSlotName);
            } else {
                mDelegate.onFailedToLoadAd(mAdSlotName);
            }
        }
    }
}
