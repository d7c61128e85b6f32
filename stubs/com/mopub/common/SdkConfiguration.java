/*
 * Stand-in for part of the MoPub SDK (an ad service, not rebuilt here), so that the Meldelix
 * mediation code compiles and runs under test. Left out of the packaged jar.
 */
package com.mopub.common;

public class SdkConfiguration {

    private final String mAdUnitId;

    private SdkConfiguration(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public static class Builder {

        private final String mAdUnitId;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(mAdUnitId);
        }
    }
}
