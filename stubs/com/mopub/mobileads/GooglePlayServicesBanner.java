/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.mobileads;

/** The AdMob banner adapter, reduced to its mediation settings (the same as the interstitial's). */
public class GooglePlayServicesBanner {

    public static class GooglePlayServicesMediationSettings
            extends GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings {
    }
}
