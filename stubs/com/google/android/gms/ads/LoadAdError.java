// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
