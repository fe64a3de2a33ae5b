package com.ixdevan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.f;
import com.google.android.gms.ads.m;
import com.google.android.gms.ads.o;
import com.ixdevan.R;

public class AdManager {

    private static com.google.android.gms.ads.e0.a_2 interstitialAd = null;

    private static boolean isLoading;
    public static int adRequestCount;
    public static int closedCount;
    private static String logTag =  "IxdeVanRev -->>";


    private static void logDebug(final String text) {
        Log.d(logTag, text);
    }


    public static void loadInterstitialAd(final Context context) {
        if (!isLoading) {
            if (AppUtils.debugLogEnabled) {
                logDebug("Loading Interstitial Ads.");
            }

            isLoading = true;

            ConsentStatus consentStatus = ConsentInformation
                    .e(context)
                    .b();

            if (interstitialAd == null) {
                f adRequest;

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    f.a_2 builder = new f.a_2();
                    builder.b(AdMobAdapter.class, buildNonPersonalizedBundle());
                    adRequest = builder.d();
                } else {
                    adRequest = new f
                            .a_2()
                            .d();
                }

                com.google.android.gms.ads.e0.a_2.a(context, context.getString(R.string.admob_interstitial_id), adRequest,
                        new com.google.android.gms.ads.e0.b_2() {
                            @Override
                            public void a(o error) {
                                super.a(error);

                                isLoading = false;

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads failed to load.");
                                }
                            }

                            @Override
                            public void b(com.google.android.gms.ads.e0.a_2 loadedAd) {
                                super.b(AdManager.interstitialAd);
                                AdManager.interstitialAd = loadedAd;
                                isLoading = false;

                                AdManager.interstitialAd.b(new m() {
                                    @Override
                                    public void a() {
                                        super.a();
                                        // load the next ad once this one is done
                                        loadInterstitialAd(context);
                                    }

                                    @Override
                                    public void b(com.google.android.gms.ads.a_2 adError) {
                                        super.b(adError);
                                    }

                                    @Override
                                    public void c() {
                                        super.c();
                                    }

                                    @Override
                                    public void d() {
                                        super.d();
                                        closedCount++;
                                    }
                                });

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads loaded.");
                                }
                            }
                        });
            } else {
                f adRequest;

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    f.a_2 builder = new f.a_2();
                    builder.b(AdMobAdapter.class, buildNonPersonalizedBundle());
                    adRequest = builder.d();
                } else {
                    adRequest = new f
                            .a_2()
                            .d();
                }

                com.google.android.gms.ads.e0.a_2.a(context, context.getString(R.string.admob_interstitial_id), adRequest,
                        new com.google.android.gms.ads.e0.b_2() {
                            @Override
                            public void a(o error) {
                                super.a(error);

                                isLoading = false;

                                if (AppUtils.debugLogEnabled) {
                                    logDebug("Interstitial Ads failed to load.");
                                }
                            }

                            @Override
                            public void b(com.google.android.gms.ads.e0.a_2 loadedAd) {
                                super.b(interstitialAd);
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

    public static void releaseInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.b(null);
            interstitialAd = null;
        }
    }

    public static boolean showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.c(activity);

            if (AppUtils.debugLogEnabled) {
                logDebug("Interstitial Ads Shown.");
            }

            return true;
        }

        return false;
    }

    public static Bundle buildNonPersonalizedBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return extras;
    }
}
