/*
 * Holds one AdMob interstitial ad in static state shared across the process. loadInterstitialAd
 * builds a request, non-personalized when the stored consent status says so, and stores the loaded
 * ad. isLoading blocks overlapping loads. showInterstitialAd shows the held ad and clears the
 * slot. When an ad that was loaded into an empty slot is dismissed, its content callback starts
 * the next load, which keeps a fresh ad ready. releaseInterstitialAd detaches that callback and
 * drops the ad.
 */
package com.ixdevan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixdevan.R;

public class AdManager {

    /**
     * Null means no ad is ready to show.
     */
    private static InterstitialAd interstitialAd = null;

    /**
     * Set when a load starts and cleared in both load callbacks, success or failure.
     */
    private static boolean isLoading;
    public static int adRequestCount;
    /**
     * Incremented whenever an ad with the content callback below reports that it was shown.
     */
    public static int closedCount;
    private static String logTag =  "IxdeVanRev -->>";


    private static void logDebug(final String text) {
        Log.d(logTag, text);
    }


    public static void loadInterstitialAd(final Context context) {
        // A call made while a load is pending returns without doing anything.
        if (!isLoading) {
            if (AppUtils.debugLogEnabled) {
                logDebug("Loading Interstitial Ads.");
            }

            isLoading = true;

            ConsentStatus consentStatus = ConsentInformation
                    .getInstance(context)
                    .getConsentStatus();

            // With an empty slot, the loaded ad gets a content callback that reloads after
            // dismissal. With an ad already held, the else branch replaces it with a new ad that
            // has no such callback.
            if (interstitialAd == null) {
                AdRequest adRequest;

                // NON_PERSONALIZED adds the non-personalized extras bundle for the AdMob adapter.
                // Every other consent status gets a plain request.
                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, buildNonPersonalizedBundle());
                    adRequest = builder.build();
                } else {
                    adRequest = new AdRequest
                            .Builder()
                            .build();
                }

                InterstitialAd.load(context, context.getString(R.string.admob_interstitial_id), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                super.onAdFailedToLoad(error);

                                isLoading = false;

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads failed to load.");
                                }
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd loadedAd) {
                                super.onAdLoaded(AdManager.interstitialAd);
                                AdManager.interstitialAd = loadedAd;
                                isLoading = false;

                                // The reload on dismissal reuses the context captured by this
                                // load.
                                AdManager.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        // load the next ad once this one is done
                                        loadInterstitialAd(context);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        super.onAdImpression();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();
                                        closedCount++;
                                    }
                                });

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads loaded.");
                                }
                            }
                        });
            } else {
                // Same request building as above. The replacement ad below gets no content
                // callback, so its dismissal does not trigger a reload.
                AdRequest adRequest;

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, buildNonPersonalizedBundle());
                    adRequest = builder.build();
                } else {
                    adRequest = new AdRequest
                            .Builder()
                            .build();
                }

                InterstitialAd.load(context, context.getString(R.string.admob_interstitial_id), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                super.onAdFailedToLoad(error);

                                isLoading = false;

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads failed to load.");
                                }
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd loadedAd) {
                                super.onAdLoaded(interstitialAd);
                                interstitialAd = loadedAd;
                                isLoading = false;

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads loaded.");
                                }
                            }
                        });
            }
        }
    }

    /**
     * Removing the callback stops a later dismissal from starting a reload. After this,
     * showInterstitialAd returns false until a new load completes.
     */
    public static void releaseInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    /**
     * Returns true if an ad was handed to show(), and false when none is ready, so the caller can
     * carry on without one.
     */
    public static boolean showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            // An interstitial shows once; the next load, started when this one is dismissed,
            // brings a fresh one with its own content callback.
            interstitialAd = null;

            if (AppUtils.debugLogEnabled) {
                logDebug("Interstitial Ads Shown.");
            }

            return true;
        }

        return false;
    }

    /**
     * "npa" set to "1" is AdMob's extra for asking for non-personalized ads.
     */
    public static Bundle buildNonPersonalizedBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return extras;
    }
}
