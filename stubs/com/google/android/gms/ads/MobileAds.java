package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds. There is no ad server here, so there is
 * nothing to set up.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }
}
