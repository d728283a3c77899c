// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the initialization listener.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
