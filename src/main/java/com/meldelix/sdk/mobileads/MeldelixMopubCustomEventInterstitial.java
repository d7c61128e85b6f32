/*
 * Adapts a Meldelix interstitial to MoPub's custom event contract. loadInterstitial runs the
 * shared initializer on the local and server extras and reports INTERNAL_ERROR at once if it
 * fails. Otherwise it takes the slot name, reads optional targeting from the local extras, creates
 * the ad only for an Activity context, copies the targeting onto it and starts precaching. An
 * inner delegate turns Meldelix ad callbacks into MoPub listener calls, reporting skip, display,
 * load and memory failures as INTERNAL_ERROR. showInterstitial and onInvalidate work on the ad
 * that the load step created.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.meldelix.sdk.mobileads.mopubintegration.MoPubCustomEventExtras;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * MoPub custom event that serves a Meldelix interstitial. MoPub drives it through loadInterstitial,
 * then showInterstitial, then onInvalidate.
 */
public class MeldelixMopubCustomEventInterstitial extends CustomEventInterstitial {

    /**
     * Key under which a host app puts a MoPubCustomEventExtras in the MoPub local extras; a value
     * of any other type under this key is ignored.
     */
    public static final String LOCAL_EXTRAS_KEY = "meldelixExtras";
    static final String AD_SLOT_NAME_KEY = "adSlotName";
    private static final String LOG_TAG = MeldelixMopubCustomEventInterstitial.class.getSimpleName();

    /**
     * Set only after the initializer succeeds and returned as the network creative id, so it stays
     * null when loading failed early.
     */
    private String adSlotName;
    private InterstitialAd interstitialAd;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        MoPubCustomEventInitializerResult result = MoPubCustomEventInitializer.initialize(context, localExtras, serverExtras);
        if (!result.isSuccess()) {
            log(result.getErrorMessage());
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        adSlotName = result.getAdSlotName();
        StringBuilder sb = new StringBuilder("request ");
        sb.append(adSlotName);

        AdTargetingParameters meldelixTargeting = null;

        if (localExtras != null) {
            Object obj = localExtras.get(LOCAL_EXTRAS_KEY);
            if (obj instanceof MoPubCustomEventExtras) {
                meldelixTargeting = ((MoPubCustomEventExtras) obj).getMeldelixTargeting();
                sb.append(" meldelixTargeting=").append(meldelixTargeting);
            }
        }

        log(sb.toString());


        // With a non-Activity context no ad is created and no listener callback fires, so
        // interstitialAd stays unset.
        if (context instanceof Activity) {
            interstitialAd = MeldelixAdsManager.createInterstitialAd((Activity) context, adSlotName);
            interstitialAd.setDelegate(new MeldelixInterstitialDelegate(customEventInterstitialListener));
            setMeldelixTargeting(interstitialAd, meldelixTargeting);
            interstitialAd.precache();
        }

    }

    @Override
    protected void showInterstitial() {
        // Precondition: loadInterstitial must already have created the ad, which requires an
        // Activity context.
        interstitialAd.show();
    }

    @Override
    protected void onInvalidate() {
        // The null check covers loads that failed in the initializer or ran without an Activity.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    protected String getNetworkCreativeId() {
        return adSlotName;
    }

    private void log(String msg) {
        AdLog.i(LOG_TAG, msg);
    }

    private void setMeldelixTargeting(InterstitialAd interstitialAd, AdTargetingParameters meldelixTargeting) {
        if (meldelixTargeting != null) {
            // Targeting is applied before precache is called, so every key and its value are set
            // on the ad before the request starts.
            for (String key : meldelixTargeting.keys()) {
                interstitialAd.addTargetingParameter(key, meldelixTargeting.getTargetingValue(key));
            }
        }
    }

    private class MeldelixInterstitialDelegate implements InterstitialAdDelegate {

        private CustomEventInterstitialListener customEventInterstitialListener;

        private MeldelixInterstitialDelegate(CustomEventInterstitialListener customEventInterstitialListener) {

            this.customEventInterstitialListener = customEventInterstitialListener;
        }

        @Override
        public void onDisplayedAd(String adSlotName) {
            log("onDisplayedAd " + adSlotName);
            customEventInterstitialListener.onInterstitialShown();
        }

        @Override
        public void onSkippedAd(String adSlotName) {
            log("onSkippedAd " + adSlotName);
            // A skipped ad is reported to MoPub as a failure, not as a dismissal.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public void onFailedToDisplayAd(String adSlotName, boolean loading) {
            log("onFailedToDisplayAd" + adSlotName);
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public void onDismissedAd(String adSlotName, boolean clicked) {
            log("onDismissedAd" + adSlotName);
            customEventInterstitialListener.onInterstitialDismissed();
        }

        @Override
        public void onClickedAd(String adSlotName) {
            customEventInterstitialListener.onInterstitialClicked();
        }

        @Override
        public void onFailedMemoryThreshold(String adSlotName, String message) {
            // The threshold message is only dropped here; MoPub receives the same INTERNAL_ERROR
            // as for the other failures.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public void onLoadedAd(String adSlotName) {
            log("onLoadedAd " + adSlotName);
            customEventInterstitialListener.onInterstitialLoaded();
        }

        @Override
        public void onFailedToLoadAd(String adSlotName) {
            log("onFailedToLoadAd" + adSlotName);
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public float getVolumeForAd(String adSlotName) {
            // Every slot plays at full volume, whatever slot name is passed.
            return 1f;
        }

    }

}
