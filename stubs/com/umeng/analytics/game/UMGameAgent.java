// Stand-in for Umeng's game analytics module (not in Umeng common): each call is logged with its
// values.
package com.umeng.analytics.game;

import android.util.Log;

/**
 * Nothing here is stored or sent, unlike Umeng's real game agent, which records these calls as
 * analytics events for reporting.
 */
public class UMGameAgent {
    private static final String TAG = "UMGameAgent";

    public static void startLevel(String level) {
        Log.d(TAG, "startLevel " + level);
    }

    public static void finishLevel(String level) {
        Log.d(TAG, "finishLevel " + level);
    }

    public static void failLevel(String level) {
        Log.d(TAG, "failLevel " + level);
    }

    public static void pay(double money, double coin, int source) {
        Log.d(TAG, "pay money=" + money + " coin=" + coin + " source=" + source);
    }

    public static void pay(double money, String item, int number, double price, int source) {
        Log.d(TAG, "pay money=" + money + " item=" + item + " number=" + number + " price=" + price + " source=" + source);
    }

    public static void use(String item, int number, double price) {
        Log.d(TAG, "use item=" + item + " number=" + number + " price=" + price);
    }

    public static void bonus(double coin, int source) {
        Log.d(TAG, "bonus coin=" + coin + " source=" + source);
    }

    public static void bonus(String item, int number, double price, int source) {
        Log.d(TAG, "bonus item=" + item + " number=" + number + " price=" + price + " source=" + source);
    }

    public static void buy(String item, int number, double price) {
        Log.d(TAG, "buy item=" + item + " number=" + number + " price=" + price);
    }
}
