/*
 * Stand-in for the local notification plugin's receiver: when an alarm set by AlarmHelper fires,
 * it posts a notification whose tap starts the app's launch activity with the alarm's actID.
 */
package com.phonegap.plugin.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    static final String TITLE = "title";
    static final String SUBTITLE = "subTitle";
    static final String TICKER = "ticker";
    static final String NOTIFICATION_ID = "notificationId";
    private static final String CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent alarm) {
        int id = Integer.parseInt(alarm.getStringExtra(NOTIFICATION_ID));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("actID", alarm.getStringExtra("actID"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(alarm.getStringExtra(TITLE))
                .setContentText(alarm.getStringExtra(SUBTITLE))
                .setTicker(alarm.getStringExtra(TICKER))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(id, notification);
    }
}
