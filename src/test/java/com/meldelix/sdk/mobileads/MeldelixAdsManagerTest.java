/*
 * Robolectric tests that MeldelixAdsManager.initialize starts the stub MoPub SDK with the given or
 * default ad unit. They also check that PrivacyConsent changes reach both MoPub's consent and the
 * "npa" value of the interstitial and banner mediation settings. PrivacyConsent, MoPub and the
 * mediator are process-wide singletons, so each test first sets the consent it relies on.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesBanner;
import com.mopub.mobileads.GooglePlayServicesInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeldelixAdsManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PersonalInfoManager moPubConsent = MoPub.getPersonalInformationManager();

    /**
     * Reads the "npa" string from the npa bundle of the settings the mediator holds for the given
     * settings class.
     */
    private static String npa(Class<?> adapterSettings) {
        return ((GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings) MeldelixMoPubMediator
                .getInstance().getMediationSettings(adapterSettings)).getNpaBundle().getString("npa");
    }

    private static void assertNpa(String expected) {
        assertEquals(expected, npa(GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings.class));
        assertEquals(expected, npa(GooglePlayServicesBanner.GooglePlayServicesMediationSettings.class));
    }

    /**
     * The consent change is sent as a local broadcast, so the main looper is drained for the
     * receivers to apply it.
     */
    private void setConsent(PrivacyConsent.Status status) {
        PrivacyConsent.getInstance().setStatus(app, status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeStartsMoPubAndAppliesUnknownConsent() {
        setConsent(PrivacyConsent.Status.Unknown);
        // MoPub is made to grant consent first, so the assertions below show that initialize
        // overwrites it from the Unknown status.
        moPubConsent.grantConsent();
        final List<String> mediators = new ArrayList<>();

        MeldelixAdsManager.initialize(app, "unit-1", new AdsDelegate() {
            @Override
            public void mediatorSdkInitializationFinished(String mediator, String message) {
                mediators.add(mediator);
            }
        });

        // The stub MoPub reports completion at once, so the delegate has heard "mopub" exactly
        // once when initialize returns.
        assertEquals(Collections.singletonList("mopub"), mediators);
        assertEquals("unit-1", MoPub.getSdkConfiguration().getAdUnitId());
        assertFalse(moPubConsent.isConsentGranted());
        // Unknown therefore leaves MoPub consent ungranted but "npa" at "0".
        assertNpa("0");
    }

    @Test
    public void consentChangesReachMoPubAndTheAdMobSettings() {
        setConsent(PrivacyConsent.Status.No);
        MeldelixAdsManager.initialize(app, null, null);
        assertEquals("YOUR_MOPUB_AD_UNIT_ID", MoPub.getSdkConfiguration().getAdUnitId());
        // A null mediatorId selects the default ad unit, and consent No yields "npa" "1"; Yes
        // below flips both.
        assertNpa("1");

        setConsent(PrivacyConsent.Status.Yes);
        assertTrue(moPubConsent.isConsentGranted());
        assertNpa("0");

        setConsent(PrivacyConsent.Status.No);
        assertFalse(moPubConsent.isConsentGranted());
        assertNpa("1");
    }
}
