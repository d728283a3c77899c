/*
 * Broadcast receiver that posts a notification when a scheduled alarm fires. onReceive first
 * stores the context, resources and package name in static fields that the icon helpers read. It
 * then takes the title, message, sound and vibration flags, id and target activity class from the
 * intent extras. It builds a PendingIntent that opens that activity, posts on the channel named by
 * LocalNotificationFacade.CHANNEL_ID and reports an analytics event. Any exception is logged and
 * no notification is shown.
 */
package com.brivibex.library.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.umeng.analytics.MobclickAgent;
import com.brivibex.library.analytics.DataCollectEventIds;
import com.brivibex.library.utils.BriviBexLog;

import java.util.Arrays;

public class LocalNotificationDisplayer extends BroadcastReceiver {

    private final static String TAG = "LocalNotificationFacade";

    /**
     * Set at the start of each onReceive; the helpers below read them and must run after that.
     */
    private static String packageName;
    private static Resources contextResources;

    private static Context serviceContext;

    /**
     * Tries the path as given, then with each image extension in order, then a resource id, and
     * returns null if every attempt fails.
     */
    private static Bitmap getBitmapFromAssetsOrResourceName(String nameOrAssetPath) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeStream(serviceContext.getAssets().open(nameOrAssetPath));
        }
        catch (Throwable t) {}

        if (bitmap != null)
            return bitmap;

        try {
            for (String extension : Arrays.asList(".png", ".webp", ".jpg", ".gif", ".bmp")) {
                try {
                    bitmap = BitmapFactory.decodeStream(serviceContext.getAssets().open(nameOrAssetPath + extension));
                }
                catch (Throwable t) {}

                if (bitmap != null)
                    return bitmap;
            }

            int resourceId = getResourceIcon(nameOrAssetPath);

            if (resourceId != 0) {
                bitmap = BitmapFactory.decodeResource(contextResources, resourceId);
            }
        }
        catch (Throwable t) {
        }

        return bitmap;
    }

    /**
     * Returns 0 for every name, which callers treat as "no resource".
     */
    private static int getResourceIcon(String iconName) {
        int resourceId = 0;

        return resourceId;
    }

    /**
     * getIdentifier gives 0 when no drawable with that name exists in the package.
     */
    private static int getDrawableId(String iconName) {
        return contextResources.getIdentifier(iconName, "drawable", packageName);
    }

    /**
     * Fallback chain: the named drawable, then the application's icon, then a drawable called
     * "app_icon"; 0 if none exist.
     */
    private static int getSmallIconId() {
        int smallIconId;


        smallIconId = getDrawableId("ic_stat_onesignal_default");
        if (smallIconId == 0) {
            smallIconId = serviceContext.getApplicationInfo().icon;
            if (smallIconId == 0)
                smallIconId = contextResources.getIdentifier("app_icon", "drawable", packageName);
        }

        return smallIconId;
    }


    private static boolean isValidResourceName(String name) {
        return name != null && !name.matches("^[0-9]");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{

            contextResources = context.getResources();
            serviceContext = context;
            packageName = context.getPackageName();

            NotificationManager notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");

            BriviBexLog.Debug(TAG, "onReceive message: " + message);

            boolean useSound = intent.getBooleanExtra("useSound", false);
            boolean useVibration = intent.getBooleanExtra("useVibration", false);
            // The id defaults to 1 and is also the PendingIntent request code, so each id gets its
            // own launch intent.
            int notifId = intent.getIntExtra("id", 1);
            String theTargetClass = intent.getStringExtra("theTargetClass");
            int smallIcon = getSmallIconId();

            // A missing or unknown class name throws here, which falls through to the catch, and
            // nothing is shown.
            Intent notificationIntent = new Intent(context, Class.forName(theTargetClass));

            notificationIntent.putExtra("PEAK_LOCAL", true);
            PendingIntent pendingIntent;
            // API 23 and later require or allow FLAG_IMMUTABLE; older versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(context, notifId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, notifId, notificationIntent, 0);
            }

            // On Android 8.0 and later the channel's settings, not the sound, vibration and
            // priority set on this builder, decide how it alerts.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LocalNotificationFacade.CHANNEL_ID);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(smallIcon);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if(useSound){
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_SYSTEM);
            }

            if(useVibration){
                // Waits 1000 ms, then vibrates for 1000 ms.
                long[] pattern = {1000, 1000};
                builder.setVibrate(pattern);
            }

            // Light colour, with 3000 ms on and 3000 ms off.
            builder.setLights(0x00FF00, 3000, 3000);

            Notification n = builder.build();

			BriviBexLog.Debug(TAG, "onReceive id:" + notifId );
            // Posting with an id already in use replaces the notification shown under that id.
            notificationManager.notify(notifId, n);

            MobclickAgent.onEvent(serviceContext, DataCollectEventIds.Event_LocalNotification, message);

        }catch(Exception ex){
            BriviBexLog.Debug(TAG, "Can not play local notification!" + ex);
        }
    }
}
