/*
 * Runs the consent, ads and billing screens under AppHost. The first launch shows the consent
 * form, stores the choice and moves on to the splash and main screens. Later launches, purchasers
 * and launches with a personalised status but no network skip the form. Also checks that the
 * advanced settings consent link stores a new choice, that ads which never load leave the screens
 * usable, and that going pro without a billing service only shows a message.
 */
package com.ixdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import app.ads.BannerAdController;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ixdevan.activities.AdvancedSettingsActivity;
import com.ixdevan.activities.ConsentActivity;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.activities.MyRecordingsActivity;
import com.ixdevan.activities.SplashActivity;
import com.ixdevan.iab.BillerActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest {
    private Application app;

    @Before
    public void setUp() {
        // Every test starts from a freshly prepared application, with permissions, the media store
        // and the bound service in place.
        app = AppHost.setUp();
    }

    @Test
    public void firstLaunchAsksConsentStoresTheChoiceAndGoesOnToTheSplash() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        AppHost.idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The second item of the form gives non-personalised consent, as the next assertion
        // checks.
        shadowOf(form).clickOnItem(1);
        AppHost.idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(PreferenceHelper.getPreferences(app).getBoolean(AppUtils.consentCheckKey, false));
        assertTrue(consent.isFinishing());
        // The consent activity finishes and starts the splash screen, which in turn starts the
        // main screen.
        SplashActivity splash = AppHost.next(consent, SplashActivity.class);
        MainActivity main = AppHost.next(splash, MainActivity.class);
        assertTrue(AppHost.appFolder().isDirectory());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof app.recorder.RecorderFragment);
    }

    private ConsentActivity launch() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        AppHost.idle();
        return consent;
    }

    @Test
    public void laterLaunchesPurchasersAndFailedUpdatesGoStraightToTheSplash() {
        PreferenceHelper.getPreferences(app).edit().putBoolean(AppUtils.consentCheckKey, true).apply();
        AppHost.next(launch(), SplashActivity.class);
        // Clearing the preferences first means only the purchase flag sends this launch straight
        // to the splash.
        PreferenceHelper.getPreferences(app).edit().clear().putBoolean(AppUtils.purchaseFlagKey, true).apply();
        AppHost.next(launch(), SplashActivity.class);
        PreferenceHelper.getPreferences(app).edit().clear().apply();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        // With no active network, a stored personalised status leads to the splash without a form,
        // as the assertions below show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.next(launch(), SplashActivity.class);
        // This launch resets the stored status to unknown and leaves the consent flag unset.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        assertFalse(PreferenceHelper.getPreferences(app).getBoolean(AppUtils.consentCheckKey, false));
        // None of the three launches in this test showed a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void advancedSettingsConsentLinkStoresTheNewChoice() {
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        advanced.findViewById(R.id.adsConsentTV).performClick();
        AppHost.idle();
        // No idle() before the assertion, so picking the first item stores the personalised status
        // as part of the click.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
    }

    @Test
    public void adsThatNeverLoadLeaveTheScreensUsable() {
        // Clears the controller's state from earlier tests before setting it up again for this
        // app.
        BannerAdController.destroy();
        BannerAdController.init(app);
        BannerAdController.hide();
        // One earlier app opening is stored before the main screen is launched.
        PreferenceHelper.getPreferences(app).edit().putInt(AppUtils.totalOpenedForAdsKey, 1).apply();
        MainActivity main = AppHost.launchMain();
        // The banner area stays hidden when no ad loads, though ads are enabled.
        assertEquals(View.GONE, main.findViewById(R.id.adsLayout).getVisibility());
        assertTrue(PreferenceHelper.getPreferences(app).getBoolean(AppUtils.enableAdsKey, false));
        AppHost.nav(main, R.id.nav_recordings);
        MyRecordingsActivity recordings = AppHost.next(main, MyRecordingsActivity.class);
        AppHost.idle();
        assertEquals(View.GONE, recordings.findViewById(R.id.adsLayout).getVisibility());
        assertFalse(recordings.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void goProWithoutAStoreSaysSoAndLeavesAdsOn() {
        MainActivity main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_go_pro);
        BillerActivity biller = AppHost.next(main, BillerActivity.class);
        assertTrue(biller.isFinishing());
        // The purchase screen closes itself with a toast that billing is unavailable, and the
        // purchase flag stays unset.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));
        assertFalse(PreferenceHelper.getPreferences(app).getBoolean(AppUtils.purchaseFlagKey, false));
    }
}
