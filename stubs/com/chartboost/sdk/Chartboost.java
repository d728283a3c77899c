// Stand-in for the Chartboost SDK: it never has an ad of its own open, so a back press is left
// to the activity.
package com.chartboost.sdk;

public class Chartboost {
    public static boolean onBackPressed() {
        return false;
    }
}
