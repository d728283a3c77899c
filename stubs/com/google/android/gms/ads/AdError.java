// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: an ad error.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
