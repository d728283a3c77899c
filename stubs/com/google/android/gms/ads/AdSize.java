// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the banner size.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
