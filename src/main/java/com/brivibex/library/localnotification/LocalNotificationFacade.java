/*
 * Static entry points that pack notification requests into intent extras and queue them to
 * LocalNotificationService, plus init, which sets up the notification channel. init derives
 * CHANNEL_ID and GROUP_NAME from the current Unity activity's package name. The displayer reads
 * CHANNEL_ID when it builds a notification, so init should run before any notification fires.
 */
package com.brivibex.library.localnotification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;
import com.brivibex.library.utils.BriviBexLog;

public class LocalNotificationFacade{
    private final static String TAG = "LocalNotificationFacade";
    public static String CHANNEL_ID = "com.brivibex.library.notification";
    public static String GROUP_NAME = "com.brivibex.library.group";

    /**
     * The intent carries only isCancel; the service then cancels alarms for ids 0 to 49.
     */
    public static void cancelNotifications(Context cntx) {
        try {
            Intent theIntent = new Intent();
            theIntent.putExtra("isCancel", true);

            LocalNotificationService.enqueueWork(cntx, theIntent);
        } catch (Exception ex) {
            BriviBexLog.Debug(TAG, "Can not cancel all local notification " + ex);
        }
    }

    /**
     * interval is a delay in seconds counted from when the service handles the request, and tid
     * becomes both the alarm and notification id. Returning true means the request was queued, not
     * that an alarm is already set.
     */
    public static boolean createLocalNotification(Context cntx, String theTargetClass, int interval, String title, boolean hasSound, boolean hasVibration, String message, int tid){

        BriviBexLog.Debug(TAG, "Create notif for id: " + tid);

        try{
            Intent theIntent = new Intent();
            // Stored under "targetClass"; the service copies it to "theTargetClass" for the
            // displayer.
            theIntent.putExtra("targetClass",theTargetClass);
            theIntent.putExtra("title",title);
            theIntent.putExtra("message",message);
            theIntent.putExtra("useVibration",hasVibration);
            theIntent.putExtra("useSound",hasSound);
            theIntent.putExtra("delay",interval);
            theIntent.putExtra("id",tid);

            LocalNotificationService.enqueueWork(cntx, theIntent);
            return true;

        } catch (Exception ex) {
            BriviBexLog.Debug(TAG, "Can not set local notification " + ex);
            return false;
        }
    }

    public static void init(Context context, String name){

        // Reads UnityPlayer.currentActivity rather than the context argument, so it throws if no
        // activity is current; nothing here catches that.
        CHANNEL_ID = UnityPlayer.currentActivity.getPackageName()+".notification";
        GROUP_NAME = UnityPlayer.currentActivity.getPackageName()+".group";

        BriviBexLog.Debug(TAG,"CHANNEL_ID "+CHANNEL_ID);
        BriviBexLog.Debug(TAG,"GROUP_NAME "+GROUP_NAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(GROUP_NAME, "Device"));
            channel.setGroup(GROUP_NAME);
            // The channel itself plays no sound and does not vibrate.
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Uses the same CHANNEL_ID and importance as the block above, so it targets that channel
        // rather than adding a second one, and leaves its importance as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);

        }
    }
}
