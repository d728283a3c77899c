// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: what an ad load answered with.
package com.google.android.gms.ads;

public class ResponseInfo {
    public static final ResponseInfo STAND_IN = new ResponseInfo();

    public String getMediationAdapterClassName() {
        return "StandInAdapter";
    }
}
