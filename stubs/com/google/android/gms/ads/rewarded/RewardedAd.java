// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: a rewarded ad. A load with an empty ad unit id
// fails; any other fills with a blank ad, which reports itself shown, gives its reward, then is
// dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                loadCallback.onAdFailedToLoad(new LoadAdError("No ad unit id"));
            } else {
                loadCallback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return ResponseInfo.STAND_IN;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
