/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.mobileads;

import android.os.Bundle;

/** The AdMob interstitial adapter, reduced to its mediation settings. */
public class GooglePlayServicesInterstitial {

    public static class GooglePlayServicesMediationSettings {

        private Bundle mNpaBundle;

        public void setNpaBundle(Bundle npaBundle) {
            mNpaBundle = npaBundle;
        }

        public Bundle getNpaBundle() {
            return mNpaBundle;
        }
    }
}
