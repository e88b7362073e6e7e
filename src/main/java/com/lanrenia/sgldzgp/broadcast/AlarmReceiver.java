/*
 * Handles the boot broadcast and the alarm broadcasts that drive local notifications. On boot it
 * asks LocalNotificationManager to update its stored dates, and the repeating action only logs. On
 * the one-shot action it reads the stored message for the alarm id from the "LocalNotification"
 * preferences and posts a notification that opens MainActivity, but only when the app's process is
 * not in the foreground. In both of those cases it then calls removeNotifiDate for that id.
 */
package com.lanrenia.sgldzgp.broadcast;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanrenia.sgldzgp.MainActivity;
import com.lanrenia.sgldzgp.R;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checked once up front, because the result decides whether a one-shot alarm is shown or
        // only cleared.
        boolean isAppOnForeg = isAppOnForeground(context);
        Log.e("alarm_receiver", "isAppOnForeg=====" + isAppOnForeg);

        // Actions are matched by exact string, and any other action does nothing.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            //开机广播
            LocalNotificationManager.getInstance().updateNotifiDate(context);

        } else if (intent.getAction().equals("com.e_eduspace.TIMER_ACTION_REPEATING")) {
            Log.e("alarm_receiver", "周期闹钟");

        } else if (intent.getAction().equals("com.e_eduspace.TIMER_ACTION1")) {
            // A missing extra gives -1, which then becomes both the preference key "message_-1"
            // and the request code.
            int id = intent.getIntExtra("id", -1);
            if (!isAppOnForeg) {


                Log.e("alarm_receiver", "定时闹钟" + id);

                SharedPreferences sharedPreferences = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
                // Stored values have the form "title,text", split at the first comma only, so the
                // text keeps its own commas. Element 0 is used as the title and ticker, element 1
                // as the body. The default applies when nothing is stored for this id.
                String str = sharedPreferences.getString("message_" + id, "XXXX,通知");
                String[] strArr = str.split(",", 2);
                Intent jumpIntent = new Intent(context, MainActivity.class);
                // Using the alarm id as the request code gives each id its own PendingIntent, and
                // FLAG_ONE_SHOT lets that intent be sent only once.
                PendingIntent pi = PendingIntent.getActivity(context, id, jumpIntent, PendingIntent.FLAG_ONE_SHOT);
                // The small icon is the app's declared icon from ApplicationInfo. It falls back to
                // R.drawable.icon when the lookup throws or the icon id is 0.
                int iconRes = 0;
                ApplicationInfo appInfo = null;
                try {
                    appInfo = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(),
                                    PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (appInfo != null) {
                    iconRes = appInfo.icon;
                }

                if (iconRes == 0) {
                    iconRes = R.drawable.icon;
                }

                // The large icon is decoded from the same resource, and it is recycled after
                // notify has been called.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconRes);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification mNotification;
                // From API 26 a notification needs a channel. Each alarm id gets its own channel,
                // named after the title, so id 3 uses channel "3".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(id + "", strArr[0], NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                    mNotification = new Notification.Builder(context)
                            .setChannelId(id + "")
                            .setSmallIcon(iconRes)
                            .setLargeIcon(bitmap)
                            .setTicker(strArr[0])
                            .setContentTitle(strArr[0])
                            .setContentText(strArr[1])
                            .setContentIntent(pi)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setAutoCancel(true)
                            .build();
                } else {
                    // Older platforms build through the compat builder, which needs no channel.
                    mNotification = new NotificationCompat.Builder(context)
                            .setSmallIcon(iconRes)
                            .setLargeIcon(bitmap)
                            .setTicker(strArr[0])
                            .setContentTitle(strArr[0])
                            .setContentText(strArr[1])
                            .setContentIntent(pi)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setAutoCancel(true)
                            .build();
                }

                // The notification id is always 1, so a new alarm replaces any earlier one still
                // shown.
                notificationManager.notify(1, mNotification);
                bitmap.recycle();
                LocalNotificationManager.getInstance().removeNotifiDate(id, context);
            } else {
                LocalNotificationManager.getInstance().removeNotifiDate(id, context);
            }
        }

    }

    /**
     * Returns true only if some running process has exactly the package name and foreground
     * importance. A process whose name differs from the package name does not count.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list is treated as background, so the notification is posted.
        if (appProcesses == null) return false;
        for (RunningAppProcessInfo appProcess : appProcesses) {
            String packageName = context.getPackageName();
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }
}
