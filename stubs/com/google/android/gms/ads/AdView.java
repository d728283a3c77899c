// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: a banner is a blank view. A load with an empty ad
// unit id fails; any other fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                adListener.onAdFailedToLoad(new LoadAdError("No ad unit id"));
            } else {
                adListener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
