/*
 * Carries either an error message or an ad slot name, built only through success() or failure().
 * isSuccess() is decided by the error message alone, so callers should read getAdSlotName() only
 * after it returns true and getErrorMessage() otherwise.
 */
package com.meldelix.sdk.mobileads;

/**
 * Outcome of {@link MoPubCustomEventInitializer#initialize}.
 */
final class MoPubCustomEventInitializerResult {

    private final String mErrorMessage;
    private final String mAdSlotName;

    private MoPubCustomEventInitializerResult(String errorMessage, String adSlotName) {
        mErrorMessage = errorMessage;
        mAdSlotName = adSlotName;
    }

    static MoPubCustomEventInitializerResult success(String adSlotName) {
        return new MoPubCustomEventInitializerResult(null, adSlotName);
    }

    static MoPubCustomEventInitializerResult failure(String errorMessage) {
        return new MoPubCustomEventInitializerResult(errorMessage, null);
    }

    boolean isSuccess() {
        return mErrorMessage == null;
    }

    String getErrorMessage() {
        return mErrorMessage;
    }

    String getAdSlotName() {
        return mAdSlotName;
    }
}
