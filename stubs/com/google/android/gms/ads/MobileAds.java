// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: initialization
// completes at once, with no mediation adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> adapters = new HashMap<>();
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(adapters)));
    }
}
