/*
 * Schedules, re-arms and cancels local notifications by integer id, keeping the stored entries and
 * the alarms in step. Setting an alarm writes the entry before the alarm, and cancelling drops the
 * alarm and then the entry. After a reboot, updateNotifiDate sets the alarms again from the kept
 * entries alone. Both cancelling and re-arming rely on getPendingIntent building an equal
 * PendingIntent for the same id.
 */
package com.lanrenia.sgldzgp.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps each local notification in the SharedPreferences "LocalNotification" ("message_<id>" as
 * "title,content", "time_<id>" as its due time) and sets a one-shot alarm for it, which
 * AlarmReceiver turns into the notification.
 */
public class LocalNotificationManager {

    private static final String MESSAGE = "message_";
    private static final String TIME = "time_";
    private static LocalNotificationManager instance;

    public static synchronized LocalNotificationManager getInstance() {
        if (instance == null) {
            instance = new LocalNotificationManager();
        }
        return instance;
    }

    public void SetAlarmNotification(int id, int afterSeconds, String title, String content, Context context) {
        // Long multiplication matters here: 3,000,000 seconds is 3,000,000,000 ms, which is past
        // int range.
        long time = System.currentTimeMillis() + afterSeconds * 1000L;
        getPreferences(context).edit()
                .putString(MESSAGE + id, title + "," + content)
                .putLong(TIME + id, time)
                .apply();
        // Setting the same id twice overwrites its entry, and because the PendingIntent is equal,
        // AlarmManager replaces the earlier alarm, so each id has at most one alarm.
        setAlarm(id, time, context);
    }

    public void CancelLocalNotification(int id, Context context) {
        // The alarm is matched by an equal PendingIntent; cancelling an id with no alarm does
        // nothing to AlarmManager, and its entry is still removed.
        getAlarmManager(context).cancel(getPendingIntent(id, context));
        removeNotifiDate(id, context);
    }

    public void CancelAllLocalNotification(Context context) {
        for (String key : getPreferences(context).getAll().keySet()) {
            if (key.startsWith(MESSAGE)) {
                // Each id comes from its key, so "message_12" gives 12; only keys this class wrote
                // with an int id are expected under the prefix.
                CancelLocalNotification(Integer.parseInt(key.substring(MESSAGE.length())), context);
            }
        }
    }

    public void removeNotifiDate(int id, Context context) {
        getPreferences(context).edit().remove(MESSAGE + id).remove(TIME + id).apply();
    }

    /**
     * A reboot clears every alarm: each kept entry gets its alarm again, at its own due time.
     */
    public void updateNotifiDate(Context context) {
        SharedPreferences preferences = getPreferences(context);
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(MESSAGE)) {
                int id = Integer.parseInt(key.substring(MESSAGE.length()));
                // A missing time entry falls back to now, and an alarm set in the past fires at
                // once.
                setAlarm(id, preferences.getLong(TIME + id, System.currentTimeMillis()), context);
            }
        }
    }

    private void setAlarm(int id, long time, Context context) {
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(id, context));
    }

    // The id is the request code, so each id has an alarm of its own.
    private PendingIntent getPendingIntent(int id, Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.e_eduspace.TIMER_ACTION1");
        intent.putExtra("id", id);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the id extra
        // stays current.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
    }
}
