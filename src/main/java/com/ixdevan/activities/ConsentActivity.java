/*
 * Decides whether the ad consent flow must run before handing off to SplashActivity. onCreate
 * skips the flow when the purchase flag or the stored consent-check flag is set; otherwise
 * requestConsentInfo asks the consent SDK for the current status. A personalized or
 * non-personalized status is recorded in ConsentInformation and the consent-check flag is saved,
 * so later launches skip the request. An unknown status in the EEA or an unknown location leads to
 * loading and showing a consent form, whose close callback records the user's choice. Every
 * branch, errors included, ends in startSplash, which initializes ads, opens the splash and
 * finishes this activity.
 */
package com.ixdevan.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.ixdevan.R;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentActivity extends AppCompatActivity {
    /**
     * Built by showConsentForm and null until then; showBuiltConsentForm uses the null check to
     * decide whether there is anything to show.
     */
    private ConsentForm consentForm;

    /**
     * The status arrives asynchronously in the listener, so this method returns before any
     * navigation happens.
     */
    private void requestConsentInfo() {
        ConsentInformation.getInstance(ConsentActivity.this).requestConsentInfoUpdate(new String[] {"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        // Saving the consent-check flag makes onCreate go straight to the splash
                        // on later launches without asking again.
                        PreferenceHelper.getPreferences(ConsentActivity.this).edit().putBoolean(AppUtils.consentCheckKey, true).apply();
                        setStatusPersonalized();
                        startSplash();
                        break;
                    case NON_PERSONALIZED:
                        PreferenceHelper.getPreferences(ConsentActivity.this).edit().putBoolean(AppUtils.consentCheckKey, true).apply();
                        setStatusNonPersonalized();
                        startSplash();
                        break;
                    case UNKNOWN:
                        // isRequestLocationInEeaOrUnknown(): whether the consent form has to be shown for this request location
                        if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            // Outside that region an unknown status is treated as personalized
                            // consent and saved like a real answer.
                            PreferenceHelper.getPreferences(ConsentActivity.this).edit().putBoolean(AppUtils.consentCheckKey, true).apply();
                            setStatusPersonalized();
                            startSplash();
                        }
                        break;
                    // Any status not matched above is stored as unknown without the consent-check
                    // flag, so the request runs again on the next launch.
                    default:
                        setStatusUnknown();
                        startSplash();
                        break;
                }
            }


            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                setStatusUnknown();
                startSplash();
            }
        });
    }

    /**
     * MobileAds is initialized only here, after the consent status has been written, and finish()
     * drops this screen so Back from the splash does not return to it.
     */
    private void startSplash() {
        MobileAds.initialize(this);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /**
     * Builds the form with a privacy policy link and loads it; showing is deferred to
     * onConsentFormLoaded.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(
                    "http://policies.example/IxdeVan/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(ConsentActivity.this, privacyUrl);
        builder.withListener(new ConsentFormListener() {

            @Override
            public void onConsentFormLoaded() {
                // If no form has been built yet there is nothing to show, so the flow goes on
                // to the splash with an unknown status.
                boolean isShown = showBuiltConsentForm();
                if (!isShown) {
                    setStatusUnknown();
                    startSplash();
                }
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // When userPrefersAdFree is true no status is stored, but the splash still starts
                // below.
                if (!userPrefersAdFree) {
                    // A personalized or non-personalized choice saves the consent-check flag; an
                    // unknown result is recorded without it, so the form can appear again next
                    // launch.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            PreferenceHelper.getPreferences(ConsentActivity.this).edit().putBoolean(AppUtils.consentCheckKey, true).apply();
                            setStatusPersonalized();

                            break;
                        case NON_PERSONALIZED:
                            PreferenceHelper.getPreferences(ConsentActivity.this).edit().putBoolean(AppUtils.consentCheckKey, true).apply();
                            setStatusNonPersonalized();

                            break;
                        case UNKNOWN:
                            setStatusUnknown();

                            break;
                    }
                }
                // Runs for every close outcome, including the ad-free preference.
                startSplash();
            }

            @Override
            public void onConsentFormError(String s) {
                // Form errors are handled like failed requests: unknown status, no saved flag,
                // continue to the splash.
                setStatusUnknown();
                startSplash();
            }

            @Override
            public void onConsentFormOpened() {
            }
        });
        // Enabling both options lets the form offer the user either kind of ad.
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        // The field is assigned before load(), so it is non-null by the time onConsentFormLoaded
        // calls showBuiltConsentForm.
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * These setStatus helpers write into the SDK's shared ConsentInformation instance, not into
     * app preferences; only the callers save the consent-check flag.
     */
    private void setStatusUnknown() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    private boolean showBuiltConsentForm() {
        // Returns false only when no form exists. It returns true even when show() is skipped because
        // the activity is finishing.
        if (consentForm == null) {
            return false;
        }
        // Skipping show() avoids opening a dialog over an activity that is already going away.
        if (!isFinishing()) {
            consentForm.show();
        }
        return true;
    }

    private void setStatusNonPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setStatusPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_screen);
        // A set purchase flag bypasses consent entirely; otherwise the consent-check flag chooses
        // between requesting consent and going straight to the splash. Both flags default to false
        // when absent.
        if (!PreferenceHelper.getPreferences(ConsentActivity.this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            if (!PreferenceHelper.getPreferences(ConsentActivity.this).getBoolean(AppUtils.consentCheckKey, false)) {
                requestConsentInfo();
            } else {
                startSplash();
            }
        } else {
            startSplash();
        }
    }

}
