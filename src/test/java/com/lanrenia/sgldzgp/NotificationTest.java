/*
 * Checks the local notification path end to end under Robolectric. Page calls schedule and delete
 * alarms through LocalNotificationManager. AlarmReceiver posts the kept message only when the app
 * is in the background, and a boot broadcast re-arms the stored alarms. The tests read the same
 * "LocalNotification" preferences the manager writes and inspect alarms through
 * ShadowAlarmManager.
 */
package com.lanrenia.sgldzgp;

import static com.lanrenia.sgldzgp.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanrenia.sgldzgp.broadcast.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file and mode as the manager, so entries written here are the ones
     * AlarmReceiver reads.
     */
    private final SharedPreferences stored = app.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static String alarm(String id, int afterSeconds) {
        return "{\"id\":" + id + ",\"afterSeconds\":" + afterSeconds + ",\"title\":\"Energy\",\"content\":\"Full\"}";
    }

    @Test
    public void pageSetsAndDeletesAlarms() throws Exception {
        MainActivity activity = openGame();
        long before = System.currentTimeMillis();
        engine(activity).callFromPage("setAlarmNotif", alarm("5", 60));
        // Without content this call schedules nothing, as the single alarm asserted next shows.
        engine(activity).callFromPage("setAlarmNotif", "{\"id\":6,\"afterSeconds\":60,\"title\":\"No content\"}");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The two bounds bracket the call: the due time is taken after before and ahead of the
        // later currentTimeMillis, each plus 60 s.
        assertTrue(scheduled.get(0).triggerAtTime >= before + 60000);
        assertTrue(scheduled.get(0).triggerAtTime <= System.currentTimeMillis() + 60000);
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals("com.e_eduspace.TIMER_ACTION1", fired.getAction());
        assertEquals(5, fired.getIntExtra("id", -1));
        assertEquals("Energy,Full", stored.getString("message_5", null));

        engine(activity).callFromPage("setAlarmNotif", alarm("7", 30));
        engine(activity).callFromPage("delAlarmNotif", "{\"id\":5}");
        // Setting 7 and then deleting 5 leaves one alarm, the one for 7.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertFalse(stored.contains("message_5"));
        engine(activity).callFromPage("delAllAlarmNotif", "");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(stored.contains("message_7"));
    }

    private Notification receive(int id, boolean background) {
        if (background) {
            // An empty process list makes the receiver see the app as not in the foreground;
            // without it the receiver sees the app as in the foreground, as the assertNull below
            // shows.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        }
        new AlarmReceiver().onReceive(app, new Intent("com.e_eduspace.TIMER_ACTION1").putExtra("id", id));
        // The posted notification is looked up under id 1 whatever the alarm id is.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void alarmPostsTheKeptMessageOnlyInTheBackground() {
        stored.edit().putString("message_3", "Energy,Full").commit();
        // In the foreground nothing is posted, yet the kept message is still removed.
        assertNull(receive(3, false));
        assertFalse(stored.contains("message_3"));

        stored.edit().putString("message_4", "Energy,Full, come back").commit();
        Notification notification = receive(4, true);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        // The kept text splits at its first comma, so "Energy,Full, come back" gives the title
        // "Energy" and the text "Full, come back".
        assertEquals("Full, come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(stored.contains("message_4"));
    }

    @Test
    public void bootSetsTheKeptAlarmsAgain() {
        long due = System.currentTimeMillis() + 90000;
        stored.edit().putString("message_9", "Energy,Full").putLong("time_9", due).commit();
        new AlarmReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm is re-armed at the exact stored time, not recomputed from now.
        assertEquals(due, scheduled.get(0).triggerAtTime);
        assertEquals(9, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", -1));
    }
}
