// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the banner's listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
