package com.meldelix.sdk.mobileads;

/**
 * Implemented by the app to hear about the ads SDK start.
 */
public interface AdsDelegate {

    /**
     * A mediated SDK has finished its initialization.
     *
     * @param mediator Name of the mediated SDK, for example "mopub".
     * @param message Human readable description.
     */
    void mediatorSdkInitializationFinished(String mediator, String message);
}
