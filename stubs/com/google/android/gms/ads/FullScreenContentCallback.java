// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the full-screen ad callback.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
