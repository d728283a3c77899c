// Stand-in for the AdMob SDK (Google Mobile Ads), which is not to be had here: the adapters' states after initialization.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {
    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapterStatusMap;
    }
}
