package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * MoPub mediator that handles communication with MoPub ad SDK.
 */
class MeldelixMoPubMediator {

    private static final String LOG_TAG = MeldelixMoPubMediator.class.getSimpleName();

    /*
     * MoPub requires ad unit id during SDK initialization. This one is used when no mediator id
     * is given.
     */
    private static final String DEFAULT_INIT_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

    /**
     * This is an eager singleton. The settings array and delegate live in instance fields shared
     * by all callers.
     */
    private static final MeldelixMoPubMediator INSTANCE = new MeldelixMoPubMediator();

    static MeldelixMoPubMediator getInstance() {
        return INSTANCE;
    }

    private AdsDelegate mDelegate;

    private Object mSdkInitializationListenerProxy;
    private Object[] mGlobalMediationSettings;

    /**
     * Initialize MoPub SDK usage by Meldelix ads SDK.
     *
     * @param applicationContext Application context.
     * @param mediatorId MoPub mediator ID for initialization of MoPub SDK or null to use the default ad unit id.
     * @param delegate Initialization delegate.
     */
    void initialize(Context applicationContext, String mediatorId, final AdsDelegate delegate) {
        final Class moPubClass = getMoPubClass();
        if (moPubClass == null) {
            return;
        }

        // Retrieve global mediation settings.
        mGlobalMediationSettings = getGlobalMediationSettings();

        // Initialize MoPub SDK.
        if (mediatorId == null) {
            mediatorId = DEFAULT_INIT_AD_UNIT_ID;
        }
        try {
            Class sdkConfigurationBuilderClass = Class.forName("com.mopub.common.SdkConfiguration$Builder");
            Constructor sdkConfigurationBuilderConstructor =
                    sdkConfigurationBuilderClass.getConstructor(String.class);
            Object sdkConfigurationBuilder = sdkConfigurationBuilderConstructor.newInstance(mediatorId);
            Method sdkBuilderBuildMethod = sdkConfigurationBuilderClass.getMethod("build");
            Object sdkConfiguration = sdkBuilderBuildMethod.invoke(sdkConfigurationBuilder);

            // Stored in a field so the proxy callback uses the delegate from the latest initialize
            // call.
            mDelegate = delegate;
            Class sdkInitializationListenerInterface = Class.forName("com.mopub.common.SdkInitializationListener");
            // SdkInitializationListener is implemented as a dynamic proxy because its interface is
            // only reachable by reflection. Only onInitializationFinished is handled, and every
            // other method returns null.
            mSdkInitializationListenerProxy = Proxy.newProxyInstance(
                    sdkInitializationListenerInterface.getClassLoader(),
                    new Class[]{ sdkInitializationListenerInterface },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onInitializationFinished")) {
                                // Consent is pushed as soon as MoPub reports it is ready, before
                                // the delegate is notified.
                                updateConsent();
                                if (mDelegate != null) {
                                    mDelegate.mediatorSdkInitializationFinished("mopub", "Initialization has been finished!");
                                }
                                AdLog.i(LOG_TAG, "MoPub SDK initialized.");
                            }
                            return null;
                        }
                    }
            );

            // The parameter type is taken from the built object's runtime class, while the
            // listener parameter uses the interface type.
            Method initializeMethod = moPubClass.getMethod("initializeSdk",
                    Context.class, sdkConfiguration.getClass(), sdkInitializationListenerInterface);
            // initializeSdk is static, so the receiver argument is ignored by reflection.
            initializeMethod.invoke(moPubClass, applicationContext, sdkConfiguration, mSdkInitializationListenerProxy);

        } catch (ClassNotFoundException cnfe) {
            // Missing MoPub configuration or listener classes stop initialization before the
            // consent receiver is registered.
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Other reflective failures are only logged, and the consent receiver below is still
            // registered.
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
            }
        }

        // register action/intent listener to pass changes into mediator SDK
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConsent();
            }
        };
        IntentFilter filter = new IntentFilter("com.meldelix.ads.consent.changed");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(applicationContext.getApplicationContext());
        // Each call to initialize registers one more receiver for the consent action.
        manager.registerReceiver(receiver, filter);
    }

    /**
     * Retrieve global mediation settings.
     *
     * @param mediationClass Class that is used to identify mediation settings.
     * @return The global mediation settings of the given class or null.
     */
    Object getMediationSettings(Class mediationClass) {
        // This stays null until initialize runs past the MoPub class check.
        if (mGlobalMediationSettings == null) {
            return null;
        }

        for (Object settings : mGlobalMediationSettings) {
            // The match is by exact class, so instances of subclasses of mediationClass are not
            // returned.
            if (settings.getClass() == mediationClass) {
                return settings;
            }
        }

        return null;
    }

    /**
     * Get MoPub ad SDK class. Utilizes reflective API usage to provide direct MoPub SDK class but without
     * any direct dependency (API methods cannot be called at compile time but may be used on runtime at any time).
     *
     * @return MoPub ad SDK class or null.
     */
    static Class getMoPubClass() {
        try {
            // Callers treat null as "MoPub not bundled" and skip all MoPub work.
            return Class.forName("com.mopub.common.MoPub");
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
    }

    /**
     * Retrieve global mediation third party ad network MoPub settings.
     *
     * @return The global mediation settings.
     */
    private Object[] getGlobalMediationSettings() {
        List<Object> settings = new ArrayList<>();
        ReflectiveOperationException ex;
        try {
            Class googlePlayServicesInterstitialClass = Class.forName(
                    "com.mopub.mobileads.GooglePlayServicesInterstitial$GooglePlayServicesMediationSettings");
            // Class.newInstance needs an accessible no-arg constructor; otherwise it throws one of
            // the exceptions caught below.
            settings.add(googlePlayServicesInterstitialClass.newInstance());
            ex = null;
        }
        catch (ClassNotFoundException cnfe) {
            // interstitial adapter is not present, go on with the banner settings
            ex = null;
        }
        catch (IllegalAccessException | InstantiationException e) {
            ex = e;
        }
        if (AdLog.isEnabled() && ex != null) {
            AdLog.e(LOG_TAG, "Failed to create GooglePlayServicesInterstitial$GooglePlayServicesMediationSettings: " +
                    ex.getMessage());
        }

        try {
            Class googlePlayServicesBannerClass = Class.forName(
                    "com.mopub.mobileads.GooglePlayServicesBanner$GooglePlayServicesMediationSettings");
            settings.add(googlePlayServicesBannerClass.newInstance());
            ex = null;
        }
        catch (ClassNotFoundException cnfe) {
            // Without the banner adapter, whatever was collected is returned. The result may be an
            // empty array but is never null.
            return settings.toArray();
        }
        catch (IllegalAccessException | InstantiationException e) {
            ex = e;
        }
        if (AdLog.isEnabled() && ex != null) {
            AdLog.e(LOG_TAG, "Failed to create GooglePlayServicesBanner$GooglePlayServicesMediationSettings: " +
                    ex.getMessage());
        }

        // Holds zero to two entries, with the interstitial settings before the banner settings.
        return settings.toArray();
    }

    /**
     * Pass the privacy consent status into MoPub consent management API.
     */
    private void updateConsent() {
        Class moPubClass = getMoPubClass();
        if (moPubClass == null) {
            return;
        }

        try {
            Method getPersonalInformationManagerMethod = moPubClass.getMethod("getPersonalInformationManager");
            Class personalInfoManagerClass = Class.forName("com.mopub.common.privacy.PersonalInfoManager");
            // getPersonalInformationManager is static, so the receiver argument is ignored.
            Object personalInfoManager = getPersonalInformationManagerMethod.invoke(moPubClass);
            Method grantOrRevokeMethod;
            PrivacyConsent privacyConsent = PrivacyConsent.getInstance();
            // Only Status.Yes grants consent; any other status revokes it.
            if (privacyConsent.getStatus() == PrivacyConsent.Status.Yes) {
                grantOrRevokeMethod = personalInfoManagerClass.getMethod("grantConsent");
            }
            else {
                grantOrRevokeMethod = personalInfoManagerClass.getMethod("revokeConsent");
            }
            grantOrRevokeMethod.invoke(personalInfoManager);
        } catch (NoSuchMethodException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get method: " + e.getMessage());
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to executed method: " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to get class: " + e.getMessage());
            }
        }
    }

}
