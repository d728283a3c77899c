// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
