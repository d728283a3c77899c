// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the reward listener.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
