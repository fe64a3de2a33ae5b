package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter: the class that names its extras bundle.
 */
public class AdMobAdapter {
}
