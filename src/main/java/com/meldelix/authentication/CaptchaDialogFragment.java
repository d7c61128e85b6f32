package com.meldelix.authentication;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.authentication.captchaviewcontroller.R;

/**
 * DialogFragment which wraps a webview used for captcha.
 */
public class CaptchaDialogFragment extends DialogFragment {

    public static final String CAPTCHA_TAG = CaptchaDialogFragment.class.getName();
    private static final String CAPTCHA_JAVASCRIPT_TAG = "Android";

    /**
     * interface for users of CaptchaDialogFragment to implement so that they
     * will be notified when the dialog is cancelled
     */
    public interface IDialogCanceledListener {
        void dialogCanceled();
    }

    private WebView mCaptchaWebView;
    private IDialogCanceledListener mCanceledListener;
    private WebViewClient mWebViewClient;
    private Object mJavascriptHandler;

    public static CaptchaDialogFragment newInstance(final String url) {
        CaptchaDialogFragment fragment = new CaptchaDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_captcha, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The url comes only from newInstance, so the fragment must be created through it.
        final String url = getArguments().getString("url");

        mCaptchaWebView = view.findViewById(R.id.webview_captcha);
        // Scale 1 with overview mode and a wide viewport starts the page zoomed out to fit the
        // dialog width.
        mCaptchaWebView.setInitialScale(1);
        mCaptchaWebView.getSettings().setLoadWithOverviewMode(true);
        mCaptchaWebView.getSettings().setUseWideViewPort(true);
        mCaptchaWebView.getSettings().setJavaScriptEnabled(true);
        // The client and handler must be set through their setters before the view is created;
        // they are read only here.
        mCaptchaWebView.setWebViewClient(mWebViewClient);
        mCaptchaWebView.setWebChromeClient(new WebChromeClient());
        // Removing first keeps a recreated view of this retained fragment from holding two
        // interfaces under the same name.
        mCaptchaWebView.removeJavascriptInterface(CAPTCHA_JAVASCRIPT_TAG);
        mCaptchaWebView.addJavascriptInterface(mJavascriptHandler, CAPTCHA_JAVASCRIPT_TAG);
        mCaptchaWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mCaptchaWebView.setBackgroundColor(Color.WHITE);
        mCaptchaWebView.loadUrl(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //going to restore the saved instance?
        if ((savedInstanceState != null) && (mJavascriptHandler == null)) {
            try {
                this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            } catch (Exception e) {
                Log.e(CAPTCHA_TAG, "activity or fragment in bad state", e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores an entry so a later restore sees saved state.
        outState.putString("ID", "state-1");
    }

    public void setCanceledListener(IDialogCanceledListener listener) {
        this.mCanceledListener = listener;
    }

    public void setWebViewClient(WebViewClient client) {
        this.mWebViewClient = client;
    }

    public void setJavascriptHandler(Object handler) {
        this.mJavascriptHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained instance keeps the listener, client and handler across configuration changes,
        // which the check in onActivityCreated relies on.
        setCancelable(true);
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed along with its view
        if ((dialog != null) && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down during a configuration change; the old WebView is still destroyed
            // below, and onViewCreated loads the url in the new one.
            dialog.setDismissMessage(null);
        }

        if (mCaptchaWebView != null) {

          // Make sure that there can't be a destroyed WebView still in the view hierarchy
          final ViewGroup parent = (ViewGroup) mCaptchaWebView.getParent();
          if (parent != null) {
            parent.removeView(mCaptchaWebView);
          }

          mCaptchaWebView.clearCache(false);
          mCaptchaWebView.loadUrl("about:blank");
          mCaptchaWebView.removeAllViews();
          mCaptchaWebView.destroy();
          mCaptchaWebView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mCanceledListener != null) {
            mCanceledListener.dialogCanceled();
        }
    }
}
