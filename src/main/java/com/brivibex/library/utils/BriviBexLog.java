package com.brivibex.library.utils;

import android.util.Log;

import com.brivibex.library.BriviBexActivity;

/**
 * Debug output of the library, written only while BriviBexActivity.isDebug is true.
 */
public class BriviBexLog {
    private static final String TAG = "BriviBex";

    public static void Debug(String tag, String msg) {
        if (BriviBexActivity.isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void Debug(String msg) {
        Debug(TAG, msg);
    }
}
