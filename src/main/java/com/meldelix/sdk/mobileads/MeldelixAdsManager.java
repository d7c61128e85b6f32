package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

/**
 * Entry point of the Meldelix ads SDK.
 */
public final class MeldelixAdsManager {

    private static volatile boolean sInitialized;

    private MeldelixAdsManager() {
    }

    /**
     * Starts the SDK: MoPub mediation first, then the mediation settings that follow the privacy
     * consent.
     *
     * @param context Any context of the app; its application context is used.
     * @param mediatorId MoPub ad unit id used to initialize MoPub, or null for the default one.
     * @param delegate Hears when the mediated SDK has finished its initialization; may be null.
     */
    public static synchronized void initialize(Context context, String mediatorId, AdsDelegate delegate) {
        Context applicationContext = context.getApplicationContext();
        MeldelixMoPubMediator.getInstance().initialize(applicationContext, mediatorId, delegate);
        MeldelixMediationSettingsManager.getInstance().initialize(applicationContext);
        sInitialized = true;
    }

    static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Creates an interstitial ad for the given ad slot, shown over the given activity.
     */
    public static InterstitialAd createInterstitialAd(Activity activity, String adSlotName) {
        return new InterstitialAd(activity, adSlotName);
    }
}
