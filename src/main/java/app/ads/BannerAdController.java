/*
 * Keeps one banner AdView in a static instance and moves it between container views. init builds
 * the view, sizes it, builds the ad request with non-personalized extras when consent calls for
 * them, and starts the first load. attachTo adds the view to a container (calling init when there
 * is no instance) and reloads when no load is running and the last one did not succeed. hide
 * pauses the view and hides its container, and destroy releases it. The load state and request are
 * static and shared, and the listener shows or hides the current container after each load unless
 * hide has been called.
 */
package app.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixdevan.R;
import com.ixdevan.utils.AdManager;
import com.ixdevan.utils.AppUtils;

public class BannerAdController {

    private AdView adView;
    private static BannerAdController instance;
    /**
     * loading is true from a loadAd call until the listener reports success or failure; adState
     * keeps that last result.
     */
    private static boolean loading;
    private static final int adStateNone = 0;
    private static final int adStateLoaded = 1;
    private static final int adStateFailed = 2;
    private static int adState = adStateNone;
    private static AdRequest adRequest;

    private static String logTag = "AdController -->>";
    /**
     * False after hide, so later load callbacks leave the container hidden; attachTo sets it back
     * to true.
     */
    private boolean showBanner = true;

    static void log(String s) {
        logDebug(s);
    }

    /**
     * Detaching the listener stops callbacks from a dropped view from touching container
     * visibility, and the view is destroyed. The static loading, adState and adRequest values are
     * left as they are.
     */
    private static void release() {
        // Reset
        if (instance != null) {
            if (instance.adView != null) {
                instance.adView.setAdListener(null);
                instance.adView.destroy();
            }
            instance.adView = null;
            instance = null;
        }
    }

    private BannerAdController(final Context context) {
        adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.admob_banner_id));
        AdSize adSize = computeAdSize(context);
        // A computed size equal to AdSize.INVALID is swapped for AdSize.BANNER; any other computed size is
        // used unchanged.
        if (adSize == AdSize.INVALID) {
            adView.setAdSize(AdSize.BANNER);
        } else {
            adView.setAdSize(adSize);
        }

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // Non-personalized extras are added only for that consent status; other statuses send the
        // request without them.
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, AdManager.buildNonPersonalizedBundle());
        }

        // The request is kept statically so attachTo can reload with the same request later.
        adRequest = adBuilder.build();
        loading = true;
        adView.loadAd(adRequest);

        AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (AppUtils.debugLogEnabled)
                    log("Banner Ads failed to load.");
                loading = false;
                adState = adStateFailed;
                // The container is hidden on failure only when the view has a parent and the
                // banner has not been hidden.
                if (adView != null && adView.getParent() != null && showBanner) {
                    ((ViewGroup) adView.getParent()).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (AppUtils.debugLogEnabled)
                    log("Banner Ads loaded.");
                loading = false;
                adState = adStateLoaded;
                if (adView != null && adView.getParent() != null && showBanner) {
                    ((ViewGroup) adView.getParent()).setVisibility(View.VISIBLE);
                }
            }
        };

        adView.setAdListener(listener);
    }

    /**
     * Converts the screen width to dp for an adaptive anchored size: 1080 px at density 3.0 gives
     * 360 dp.
     */
    private AdSize computeAdSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float adWidthPixels = displayMetrics.widthPixels;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (adWidthPixels / displayMetrics.density));
    }

    /**
     * An existing instance that still holds its view is kept; one whose view is null is released
     * and rebuilt.
     */
    public static void init(Context context) {
        if (instance != null) {
            if (instance.adView == null) {
                release();
                instance = new BannerAdController(context);
            } else if (AppUtils.debugLogEnabled) {
                logDebug("init() : Instance is not null and having banner ready.");
            }
        } else {
            if (AppUtils.debugLogEnabled)
                logDebug("init() : Instance is null.");
            instance = new BannerAdController(context);
        }
    }

    private static void logDebug(String msg) {
        Log.d(logTag, msg);
    }

    public static void destroy() {
        release();
    }

    /**
     * Does nothing without a live view; otherwise it marks the banner hidden, pauses it and hides
     * its parent.
     */
    public static void hide() {
        if (instance != null && instance.adView != null) {
            instance.showBanner = false;
            instance.adView.pause();
            if (instance.adView.getParent() != null) {
                ((ViewGroup) instance.adView.getParent()).setVisibility(View.GONE);
            }
        }
    }

    public static void attachTo(ViewGroup container) {
        if (instance == null) {
            init(container.getContext());
        }
        instance.showBanner = true;

        // The view is detached from its previous parent first, because a view can belong to only
        // one parent.
        if (instance.adView.getParent() != null) {
            ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
            container.addView(instance.adView);
        } else {
            container.addView(instance.adView);
        }
        container.setVisibility(View.VISIBLE);
        instance.adView.resume();
        // A reload starts only when no load is running and the last result was not a success:
        // after a failure (adState 2) attaching loads again with the stored request.
        if (!loading && adState != adStateLoaded) {
            if (AppUtils.debugLogEnabled) logDebug("onResume() : Loading banner ads again.");
            loading = true;
            instance.adView.loadAd(adRequest);
        }
    }
}
