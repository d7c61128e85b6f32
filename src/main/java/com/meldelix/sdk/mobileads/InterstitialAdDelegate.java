package com.meldelix.sdk.mobileads;

/**
 * Hears the events of an {@link InterstitialAd}. Each method gets the ad slot name.
 */
public interface InterstitialAdDelegate {

    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    /** @param loading Whether the ad is still being loaded. */
    void onFailedToDisplayAd(String adSlotName, boolean loading);

    void onClickedAd(String adSlotName);

    /** @param clicked Whether the ad was clicked while it was shown. */
    void onDismissedAd(String adSlotName, boolean clicked);

    void onSkippedAd(String adSlotName);

    void onFailedMemoryThreshold(String adSlotName, String message);

    float getVolumeForAd(String adSlotName);
}
