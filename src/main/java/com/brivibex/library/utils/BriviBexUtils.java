package com.brivibex.library.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.Random;

public class BriviBexUtils {
    private static final Random random = new Random();

    /**
     * The current time as milliseconds since the epoch, as text.
     */
    public static String GetCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Picks one key at random, each with a chance in proportion to its weight. Returns "" when
     * there is nothing to pick.
     */
    public static String GetHouseAd(Map<String, Integer> ads) {
        int total = 0;
        for (int weight : ads.values()) {
            total += Math.max(weight, 0);
        }
        if (total <= 0) {
            return "";
        }
        int pick = random.nextInt(total);
        for (Map.Entry<String, Integer> entry : ads.entrySet()) {
            pick -= Math.max(entry.getValue(), 0);
            if (pick < 0) {
                return entry.getKey();
            }
        }
        return "";
    }

    public static boolean CheckAppInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
