package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.AdTargetingParameters;

/**
 * Meldelix extras that an app passes to MoPub's local extras under
 * MeldelixMopubCustomEventInterstitial.LOCAL_EXTRAS_KEY.
 */
public class MoPubCustomEventExtras {

    private final AdTargetingParameters mMeldelixTargeting;

    public MoPubCustomEventExtras(AdTargetingParameters meldelixTargeting) {
        mMeldelixTargeting = meldelixTargeting;
    }

    public AdTargetingParameters getMeldelixTargeting() {
        return mMeldelixTargeting;
    }
}
