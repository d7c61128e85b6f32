package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.mopubintegration.MoPubCustomEventExtras;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.CustomEventInterstitialHost;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MeldelixMopubCustomEventInterstitialTest {

    /**
     * The host loads the custom event by this name reflectively, so it must match the class
     * exactly.
     */
    private static final String CUSTOM_EVENT = "com.meldelix.sdk.mobileads.MeldelixMopubCustomEventInterstitial";
    /**
     * The link the stub page for slot "welcome" contains and that a tap should open.
     */
    private static final String LINK = "https://example.com/offer";

    private final StubServer server = new StubServer(Paths.get("stubs/www"));
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CustomEventInterstitialHost host = new CustomEventInterstitialHost(CUSTOM_EVENT);
    private final List<String> heard = new ArrayList<>();
    private final CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
        @Override
        public void onInterstitialLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onInterstitialFailed(MoPubErrorCode errorCode) {
            heard.add("failed " + errorCode);
        }

        @Override
        public void onInterstitialShown() {
            heard.add("shown");
        }

        @Override
        public void onInterstitialClicked() {
            heard.add("clicked");
        }

        @Override
        public void onInterstitialDismissed() {
            heard.add("dismissed");
        }
    };

    /**
     * Declares Exception because field initializers, such as the reflective host creation, can
     * throw checked exceptions.
     */
    public MeldelixMopubCustomEventInterstitialTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the ad request that runs in the background to be answered. */
    private void awaitHeard() throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round drains the main looper so
        // the task's result is delivered, and polling stops at the first event.
        for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void loadsShowsAndReportsAClickedInterstitial() throws Exception {
        AdTargetingParameters targeting = new AdTargetingParameters();
        targeting.addTargetingParameter("age", "30");
        // The space and "&" in this value show the encoding in the request checked below.
        targeting.addTargetingParameter("interest", "sports & games");

        host.load(activity, listener, Collections.<String, Object>singletonMap(
                MeldelixMopubCustomEventInterstitial.LOCAL_EXTRAS_KEY, new MoPubCustomEventExtras(targeting)),
                Collections.singletonMap("adSlotName", "welcome"));
        awaitHeard();
        // Targeting comes from the local extras and is sent in insertion order, encoded as
        // "sports+%26+games".
        assertEquals(Collections.singletonList("/welcome.html?age=30&interest=sports+%26+games"), server.requests);
        assertEquals(Collections.singletonList("loaded"), heard);

        host.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog places its content view inside android.R.id.content, so the WebView is that
        // frame's first child.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(LINK));

        // Calling the client directly simulates the page navigating to the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LINK);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());

        dialog.cancel();
        idle();
        // Cancelling closes the dialog, whose dismiss listener reports "dismissed" after the
        // earlier events.
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed"), heard);

        host.show();
        Dialog second = ShadowDialog.getLatestDialog();
        // Invalidating closes the second dialog, yet no "dismissed" event is appended after
        // "shown".
        host.invalidate();
        idle();
        assertFalse(second.isShowing());
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "dismissed", "shown"), heard);
    }

    @Test
    public void failsWithoutAnAdSlotName() {
        // With null local extras and no slot name, failure is reported synchronously and no
        // request reaches the server.
        host.load(activity, listener, null, Collections.<String, String>emptyMap());

        assertEquals(Collections.singletonList("failed INTERNAL_ERROR"), heard);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void failsWhenTheServerHasNoAdForTheSlot() throws Exception {
        // The stub server has no page for this slot, so the request is made but the load fails.
        host.load(activity, listener, null, Collections.singletonMap("adSlotName", "closed"));
        awaitHeard();
        assertEquals(Collections.singletonList("/closed.html"), server.requests);
        assertEquals(Collections.singletonList("failed INTERNAL_ERROR"), heard);

        // Nothing loaded, nothing to show.
        host.show();
        assertEquals(Arrays.asList("failed INTERNAL_ERROR", "failed INTERNAL_ERROR"), heard);
    }
}
