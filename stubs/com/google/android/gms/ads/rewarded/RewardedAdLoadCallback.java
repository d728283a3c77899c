// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the rewarded ad load callback.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
