package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's LoadAdError. With no ad server here, every load ends
 * in a "no fill" error, reported on the main thread as a finished request would be.
 */
public class LoadAdError extends AdError {
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /**
     * Posts the "no fill" answer of a load to the main thread.
     */
    public static void postNoFill(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(new LoadAdError(ERROR_CODE_NO_FILL, "No ad server: no ad to fill the request."));
            }
        });
    }

    public interface Callback {
        void onFailed(LoadAdError error);
    }
}
