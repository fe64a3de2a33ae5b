package com.ixdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ixdevan.activities.ConsentActivity;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.activities.SplashActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest {
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.setUp();
    }

    @Test
    public void firstLaunchAsksConsentStoresTheChoiceAndGoesOnToTheSplash() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        AppHost.idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        shadowOf(form).clickOnItem(1);
        AppHost.idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(PreferenceHelper.getPreferences(app).getBoolean(AppUtils.consentCheckKey, false));
        assertTrue(consent.isFinishing());
        SplashActivity splash = AppHost.next(consent, SplashActivity.class);
        MainActivity main = AppHost.next(splash, MainActivity.class);
        assertTrue(AppHost.appFolder().isDirectory());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof app.recorder.RecorderFragment);
    }
}
