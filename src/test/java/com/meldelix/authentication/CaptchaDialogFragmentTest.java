/*
 * Robolectric tests of CaptchaDialogFragment inside a real activity's fragment manager. They check
 * that it loads its URL in the dialog's WebView with the given client and JavaScript handler, that
 * a cancel reaches the listener once, and that a copy restored into a new process removes itself.
 * show() wires all three collaborators before showing, then runs pending transactions and drains
 * the main looper so the dialog exists when a test reads it.
 */
package com.meldelix.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.authentication.captchaviewcontroller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CaptchaDialogFragmentTest {

    /**
     * Only compared to what the shadow WebView records as loaded.
     */
    private static final String URL = "http://localhost:8765/captcha.html";

    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final WebViewClient client = new WebViewClient();
    /**
     * A bare object suffices because the test checks its identity only.
     */
    private final Object handler = new Object();
    private int cancels;

    private CaptchaDialogFragment show() {
        CaptchaDialogFragment fragment = CaptchaDialogFragment.newInstance(URL);
        fragment.setWebViewClient(client);
        fragment.setJavascriptHandler(handler);
        fragment.setCanceledListener(new CaptchaDialogFragment.IDialogCanceledListener() {
            @Override
            public void dialogCanceled() {
                cancels++;
            }
        });
        fragment.show(controller.get().getFragmentManager(), CaptchaDialogFragment.CAPTCHA_TAG);
        // show() commits its transaction asynchronously; without this the dialog would not exist
        // yet.
        controller.get().getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void loadsTheUrlWithTheGivenClientAndHandler() {
        CaptchaDialogFragment fragment = show();

        ShadowWebView webView = shadowOf((WebView) fragment.getDialog().findViewById(R.id.webview_captcha));
        assertEquals(URL, webView.getLastLoadedUrl());
        assertSame(client, webView.getWebViewClient());
        // The handler is expected under the JavaScript name "Android".
        assertSame(handler, webView.getJavascriptInterface("Android"));
    }

    @Test
    public void cancellingCallsTheListenerOnce() {
        show().getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cancels);
    }

    @Test
    public void aRestoredFragmentStaysOnlyWithItsHandler() {
        CaptchaDialogFragment fragment = show();

        // A configuration change keeps the retained fragment, and with it the handler.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fragment, controller.get().getFragmentManager().findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG));

        // Restored into a new process, the fragment has no handler and removes itself.
        Bundle state = new Bundle();
        // Saving the state and building a fresh activity from it simulates a restore into a new
        // process, where no handler was ever set.
        controller.saveInstanceState(state);
        Activity restored = Robolectric.buildActivity(Activity.class).setup(state).get();
        restored.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getFragmentManager().findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG));
    }
}
