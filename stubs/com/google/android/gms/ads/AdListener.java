// Stand-in for the AdMob SDK (not served here): native ad events; override what you need.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
