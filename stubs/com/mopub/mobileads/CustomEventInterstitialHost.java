/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.mobileads;

import android.app.Activity;

import java.util.Map;

/**
 * MoPub's part once its server has picked a custom event network: creates the custom event from
 * its class name and drives it.
 */
public class CustomEventInterstitialHost {

    private final CustomEventInterstitial mCustomEvent;

    public CustomEventInterstitialHost(String className) throws ReflectiveOperationException {
        mCustomEvent = (CustomEventInterstitial) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public void load(Activity activity, CustomEventInterstitial.CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mCustomEvent.loadInterstitial(activity, listener, localExtras, serverExtras);
    }

    public void show() {
        mCustomEvent.showInterstitial();
    }

    public void invalidate() {
        mCustomEvent.onInvalidate();
    }
}
