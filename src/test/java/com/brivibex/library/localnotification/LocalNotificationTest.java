/*
 * Tests local notifications: CreateLocalNotification enqueues work for a JobIntentService, which
 * QueuedWork captures and runAll hands to LocalNotificationService. The service sets an alarm
 * whose PendingIntent request code is the notification id, and firing that alarm posts the
 * notification under the same id.
 */
package com.brivibex.library.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

public class LocalNotificationTest extends GameTest {

    /**
     * Request codes of all scheduled alarms, sorted; these are the notification ids.
     */
    private static List<Integer> alarmIds(ShadowAlarmManager alarms) {
        return alarms.getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getRequestCode()).sorted().collect(Collectors.toList());
    }

    @Test
    public void notificationIsQueuedSetAsAnAlarmAndPostedWhenItFires() {
        BriviBexActivity game = start();
        // Read before scheduling, so a 60 second delay puts the trigger at least 60000 ms later;
        // the 5 s upper margin covers time spent in the test.
        long now = System.currentTimeMillis();
        game.CreateLocalNotification(60, "Come back", false, false, "Your reward is ready", 7);
        // Only queued so far; no alarm exists until runAll.
        assertEquals(1, QueuedWork.intents.size());
        QueuedWork.runAll();
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(List.of(7), alarmIds(alarms));
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime - now >= 60000 && alarm.triggerAtTime - now < 65000);
        alarms.fireAlarm(alarm);
        idle();
        Notification posted = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LocalNotificationFacade.CHANNEL_ID, posted.getChannelId());
    }

    @Test
    public void cancelClearsPendingAlarmsWithIdsUpTo49() {
        BriviBexActivity game = start();
        game.CreateLocalNotification(60, "a", false, false, "a", 3);
        game.CreateLocalNotification(60, "b", false, false, "b", 49);
        game.CreateLocalNotification(60, "c", false, false, "c", 50);
        QueuedWork.runAll();
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        assertEquals(List.of(3, 49, 50), alarmIds(alarms));
        // Ids 3 and 49 are cancelled but 50 stays, so cancelling covers ids up to 49 only.
        game.CancelNotifications();
        QueuedWork.runAll();
        assertEquals(List.of(50), alarmIds(alarms));
    }
}
