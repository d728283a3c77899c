/*
 * JobIntentService that turns queued requests into alarms or cancels them. onHandleWork reads the
 * extras. With isCancel it cancels pending broadcasts for request codes 0 to 49; otherwise it sets
 * a one-time RTC alarm that broadcasts the request's values to LocalNotificationDisplayer. The
 * AlarmManager is fetched lazily into am, which both paths use.
 */
package com.brivibex.library.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.brivibex.library.utils.BriviBexLog;

import java.util.Calendar;

public class LocalNotificationService extends JobIntentService{

    private final String TAG = "LocalNotificationService";

    /**
     * cancelNotifications and setOneTimeAlarm use this without a null check, so they depend on
     * onHandleWork having filled it.
     */
    AlarmManager am = null;

    /**
     * All requests share this job id, and JobIntentService handles its work one item at a time in
     * queue order.
     */
    static final int JOB_ID = 10111;

    public static void enqueueWork(Context context, Intent theIntent) {
        enqueueWork(context, LocalNotificationService.class, JOB_ID, theIntent);
    }


    @Override
    protected void onHandleWork(Intent theIntent) {
        try {
            if (am == null) {
                am = ((AlarmManager) this.getSystemService(Context.ALARM_SERVICE));
            }

            if(theIntent.getExtras().getBoolean("isCancel")){
                cancelNotifications();
            }else{
                String theTargetClass = theIntent.getStringExtra("targetClass");
                String title = theIntent.getStringExtra("title");
                String message = theIntent.getStringExtra("message");
                boolean useVibration = theIntent.getBooleanExtra("useVibration", false);
                boolean useSound = theIntent.getBooleanExtra("useSound", false);
                int delay = theIntent.getIntExtra("delay", 0);
                // Defaults match the displayer's: id 1, no sound or vibration.
                int id = theIntent.getIntExtra("id",1);

                setOneTimeAlarm(theTargetClass, id, title, message, delay, useSound, useVibration);
            }
        } catch (Exception ex) {
            BriviBexLog.Debug(TAG, "Can not handle local notification request: " + ex);
        }
    }


    public void cancelNotifications() {
        // Rebuilds PendingIntents that match those made in setOneTimeAlarm (same receiver and
        // request code; extras are ignored in the match). FLAG_CANCEL_CURRENT drops the existing
        // one and am.cancel removes its alarm. Ids outside 0 to 49 are not touched.
        for (int i = 0; i <= 49; i++) {

            PendingIntent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                intent = PendingIntent.getBroadcast(LocalNotificationService.this, i,
                        new Intent(LocalNotificationService.this, LocalNotificationDisplayer.class),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                intent = PendingIntent.getBroadcast(LocalNotificationService.this, i,
                        new Intent(LocalNotificationService.this, LocalNotificationDisplayer.class),
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }
            am.cancel(intent);
        }
    }


    public boolean setOneTimeAlarm(String theTargetClass, int id, String title, String message, int secondsDelay, boolean useSound, boolean useVibration) {

        try{

            Calendar calendar = Calendar.getInstance();
            // Example: 3600 schedules one hour from now. Zero or a negative value gives a time
            // already past, and such an alarm fires right away.
            calendar.add(Calendar.SECOND, secondsDelay); // target date

            BriviBexLog.Debug(TAG, "Target date:" + calendar.toString() + " with id " + id);

            Intent theIntent = new Intent(LocalNotificationService.this, LocalNotificationDisplayer.class);
            theIntent.putExtra("theTargetClass", theTargetClass);
            theIntent.putExtra("title", title);
            theIntent.putExtra("message", message);
            theIntent.putExtra("useVibration", useVibration);
            theIntent.putExtra("useSound", useSound);
            theIntent.putExtra("id", id);

            PendingIntent intentForeground;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Using the id as request code with FLAG_CANCEL_CURRENT means scheduling an id
                // again replaces its earlier pending alarm.
                intentForeground = PendingIntent.getBroadcast(LocalNotificationService.this, id, theIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                intentForeground = PendingIntent.getBroadcast(LocalNotificationService.this, id, theIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            BriviBexLog.Debug(TAG, "Setting Notification with mess: " + message);
            // RTC does not wake a sleeping device, and on API 19 and later set() may deliver the
            // alarm later than requested.
            am.set(AlarmManager.RTC, calendar.getTimeInMillis(), intentForeground);

            return true;
        } catch (Exception ex) {
            BriviBexLog.Debug(TAG, "Can not set local notification!:" + ex);
        }

        return false;
    }

}
