/*
 * WorkManager worker that does no real work: doWork only writes a debug log line and returns
 * success.
 */
package com.brivibex.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BriviBexWorker extends Worker {
    private static final String TAG = "BriviBexWorker";

    public BriviBexWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returning success marks the work as finished, so WorkManager does not retry this run.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");

        return Result.success();
    }
}
