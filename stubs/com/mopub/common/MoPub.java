/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

/** Keeps the configuration it was initialized with and reports the initialization as finished. */
public class MoPub {

    private static final PersonalInfoManager PERSONAL_INFO_MANAGER = new PersonalInfoManager();
    private static SdkConfiguration sSdkConfiguration;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
            SdkInitializationListener listener) {
        sSdkConfiguration = sdkConfiguration;
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static SdkConfiguration getSdkConfiguration() {
        return sSdkConfiguration;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return PERSONAL_INFO_MANAGER;
    }
}
