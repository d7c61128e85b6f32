package com.meldelix.sdk.mobileads;

import android.content.Context;

import java.util.Map;

/**
 * Prepares a MoPub custom event: reads the ad slot name from the server extras and starts the
 * SDK when the app has not.
 */
final class MoPubCustomEventInitializer {

    private MoPubCustomEventInitializer() {
    }

    static MoPubCustomEventInitializerResult initialize(Context context, Map<String, Object> localExtras,
            Map<String, String> serverExtras) {
        String adSlotName = serverExtras == null ? null
                : serverExtras.get(MeldelixMopubCustomEventInterstitial.AD_SLOT_NAME_KEY);
        if (adSlotName == null || adSlotName.isEmpty()) {
            return MoPubCustomEventInitializerResult.failure("No \""
                    + MeldelixMopubCustomEventInterstitial.AD_SLOT_NAME_KEY + "\" in the server extras");
        }
        if (!MeldelixAdsManager.isInitialized()) {
            MeldelixAdsManager.initialize(context.getApplicationContext(), null, null);
        }
        return MoPubCustomEventInitializerResult.success(adSlotName);
    }
}
