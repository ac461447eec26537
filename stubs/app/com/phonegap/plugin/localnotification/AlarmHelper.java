/*
 * Stand-in for the local notification plugin's AlarmHelper, which no package registry serves:
 * written from FWTW's calls. It keeps one AlarmManager alarm per id; AlarmReceiver shows the
 * notification when the alarm fires.
 */
package com.phonegap.plugin.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmHelper {
    private final Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }

    /** Sets the alarm with this id for the given time, replacing one already set under it. */
    public void addRandomAlarm(String title, String subTitle, String ticker, String notificationId, String actID, Calendar cal) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(AlarmReceiver.TITLE, title)
                .putExtra(AlarmReceiver.SUBTITLE, subTitle)
                .putExtra(AlarmReceiver.TICKER, ticker)
                .putExtra(AlarmReceiver.NOTIFICATION_ID, notificationId)
                .putExtra("actID", actID);
        alarmManager().set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent(notificationId, intent));
    }

    /** Removes the alarm set under this id, if there is one. */
    public void cancelAlarm(String notificationId) {
        alarmManager().cancel(pendingIntent(notificationId, new Intent(context, AlarmReceiver.class)));
    }

    private PendingIntent pendingIntent(String notificationId, Intent intent) {
        return PendingIntent.getBroadcast(context, Integer.parseInt(notificationId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
