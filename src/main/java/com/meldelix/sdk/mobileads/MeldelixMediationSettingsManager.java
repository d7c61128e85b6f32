package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Manages mediation third party ad network MoPub settings.
 */
class MeldelixMediationSettingsManager {

    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();

    private static final MeldelixMediationSettingsManager INSTANCE = new MeldelixMediationSettingsManager();

    /**
     * Get MeldelixMediationSettingsManager singleton instance.
     *
     * @return instance of this class.
     */
    static MeldelixMediationSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Installs gathered mediation settings and instantiate action/intent listener to pass changes
     * into mediation settings.
     *
     * @param context Application context.
     */
    void initialize(final Context context) {
        // Settings are applied once now and again on every consent-change broadcast, so the "npa"
        // value always follows the current PrivacyConsent status.
        commitGlobalMediationSettings();
        // register action/intent listener to pass changes into mediation settings
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commitGlobalMediationSettings();
            }
        };
        // This is the same action string that MeldelixMoPubMediator listens for, so one broadcast
        // updates both the npa bundles and MoPub consent.
        IntentFilter filter = new IntentFilter("com.meldelix.ads.consent.changed");
        // LocalBroadcastManager delivers only in-process broadcasts. Using the application context
        // keeps the registration from being tied to a shorter-lived context.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.registerReceiver(receiver, filter);
    }

    /**
     * Commits gathered global mediation settings into MoPub SDK. Failures are only logged.
     */
    private void commitGlobalMediationSettings() {
        commitMoPubGoogleAdMobMediationSettings();
    }

    private void commitMoPubGoogleAdMobMediationSettings() {
        Class moPubClass = MeldelixMoPubMediator.getMoPubClass();
        // Without the MoPub core class on the classpath there is nothing to configure.
        if (moPubClass == null) {
            return;
        }

        ReflectiveOperationException ex;
        try {
            Class googlePlayServicesInterstitialClass = Class.forName(
                    "com.mopub.mobileads.GooglePlayServicesInterstitial$GooglePlayServicesMediationSettings");
            // This is null until MeldelixMoPubMediator.initialize has built its settings array, or
            // when the adapter instance could not be created. In either case nothing is applied.
            Object googlePlayServicesInterstitial = MeldelixMoPubMediator.getInstance().getMediationSettings(
                    googlePlayServicesInterstitialClass);
            if (googlePlayServicesInterstitial != null) {
                PrivacyConsent privacyConsent = PrivacyConsent.getInstance();
                Bundle bundle = new Bundle();
                // Only Status.No sends "1"; every other status sends "0".
                bundle.putString("npa", privacyConsent.getStatus() == PrivacyConsent.Status.No ? "1" : "0");
                // We shall use reflective invocation since we have no direct compile dependency to
                // the interstitial class in the project configuration
                Method setNpaBundleMethod =
                        googlePlayServicesInterstitialClass.getMethod("setNpaBundle", Bundle.class);
                setNpaBundleMethod.invoke(googlePlayServicesInterstitial, bundle);
            }
            // Every path assigns ex, so the check below always sees only this block's outcome.
            ex = null;
        }
        catch (ClassNotFoundException cnfe) {
            // interstitial adapter is not present, go on with the banner settings
            ex = null;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ex = e;
        }
        if (AdLog.isEnabled() && ex != null) {
            AdLog.e(LOG_TAG, "Failed to initialize GoogleAdMob interstitial mediation settings: " + ex.getMessage());
        }

        try {
            Class googlePlayServicesBannerClass = Class.forName(
                    "com.mopub.mobileads.GooglePlayServicesBanner$GooglePlayServicesMediationSettings");
            Object googlePlayServicesBanner = MeldelixMoPubMediator.getInstance().getMediationSettings(
                    googlePlayServicesBannerClass);
            if (googlePlayServicesBanner != null) {
                PrivacyConsent privacyConsent = PrivacyConsent.getInstance();
                Bundle bundle = new Bundle();
                bundle.putString("npa", privacyConsent.getStatus() == PrivacyConsent.Status.No ? "1" : "0");
                // We shall use reflective invocation since we have no direct compile dependency to
                // the banner class in the project configuration
                Method setNpaBundleMethod = googlePlayServicesBannerClass.getMethod("setNpaBundle", Bundle.class);
                setNpaBundleMethod.invoke(googlePlayServicesBanner, bundle);
            }
            ex = null;
        }
        catch (ClassNotFoundException cnfe) {
            // A missing banner adapter ends the method without logging.
            return;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ex = e;
        }
        if (AdLog.isEnabled() && ex != null) {
            AdLog.e(LOG_TAG, "Failed to initialize GoogleAdMob banner mediation settings: " + ex.getMessage());
        }
    }

}
