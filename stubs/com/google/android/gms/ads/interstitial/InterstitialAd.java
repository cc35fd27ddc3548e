// Stand-in for the AdMob SDK (not served here): a full-screen ad; every load answers "no fill" unless a test turned fill on.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static volatile boolean testFill;

    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    /** Only tests call this: true makes every later load deliver an ad; false (the default) is "no fill". */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Answers on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        boolean fill = testFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shown once: showed now, then dismissed (posted, the user closing it); a second show fails. */
    public void show(Activity activity) {
        FullScreenContentCallback cb = callback;
        if (shown) {
            if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            return;
        }
        shown = true;
        if (cb == null) return;
        cb.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(cb::onAdDismissedFullScreenContent);
    }
}
