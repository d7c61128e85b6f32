/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.common.privacy;

/** Holds whether the user has granted consent to personal data use. */
public class PersonalInfoManager {

    private volatile boolean mConsentGranted;

    public void grantConsent() {
        mConsentGranted = true;
    }

    public void revokeConsent() {
        mConsentGranted = false;
    }

    public boolean isConsentGranted() {
        return mConsentGranted;
    }
}
