// Stand-in for the AdMob SDK (not served here): loads native ads; every load answers "no fill" unless a test set an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private static volatile NativeAd testAd;

    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private volatile boolean loading;

    private AdLoader(Builder builder) {
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    /** Only tests call this: every later load delivers this ad; null (the default) restores "no fill". */
    public static void setTestAd(NativeAd ad) {
        testAd = ad;
    }

    /** True from loadAd until its answer is delivered. */
    public boolean isLoading() {
        return loading;
    }

    /** Answers on the main thread: the test ad to the forNativeAd listener, else "no fill" to the AdListener. */
    public void loadAd(AdRequest request) {
        NativeAd ad = testAd;
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (ad != null && nativeListener != null) {
                nativeListener.onNativeAdLoaded(ad);
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
