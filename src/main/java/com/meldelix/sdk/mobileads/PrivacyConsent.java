package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The user's privacy consent as set by the app. Every change is broadcast locally, so that the
 * mediated SDKs follow it.
 */
public final class PrivacyConsent {

    public enum Status { Unknown, Yes, No }

    private static final PrivacyConsent INSTANCE = new PrivacyConsent();

    private volatile Status mStatus = Status.Unknown;

    private PrivacyConsent() {
    }

    public static PrivacyConsent getInstance() {
        return INSTANCE;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Stores the status and sends the local broadcast "com.meldelix.ads.consent.changed".
     */
    public void setStatus(Context context, Status status) {
        mStatus = status;
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("com.meldelix.ads.consent.changed"));
    }
}
