// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: an ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
