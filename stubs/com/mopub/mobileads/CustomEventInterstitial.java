/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/** Base of an interstitial custom event that MoPub creates by class name and drives. */
public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {

        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();

    protected abstract String getNetworkCreativeId();
}
