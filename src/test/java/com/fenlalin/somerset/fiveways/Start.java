/*
 * Launches the app once under Robolectric and prints what happens, without asserting anything. It
 * starts a StatsServer and points fiveways.statsUrl at it, holds AsyncTask work in a
 * PausedExecutorService, and builds the launch intent from the actID and notID system properties.
 * It then waits out the splash, prints the loaded URL, releases the held upload, and pauses the
 * activity so that the reminder alarm it sets can be printed.
 */
package com.fenlalin.somerset.fiveways;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import statsserver.StatsServer;

/**
 * Starts the app under Robolectric as Android would (see README): mvn -q test -Dtest=Start,
 * with -DactID=N or -DnotID=N for a launch from a notification. The stats server's stand-in
 * prints each upload it receives.
 */
@RunWith(FiveWaysTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StatsServer server = new StatsServer();
        System.setProperty("fiveways.statsUrl", server.url());
        PausedExecutorService upload = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(upload);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FWTW.class);
        // actID is passed as a String and notID as an int, the same extra types the tests use.
        if (System.getProperty("actID") != null) {
            intent.putExtra("actID", System.getProperty("actID"));
        }
        if (System.getProperty("notID") != null) {
            intent.putExtra("notID", Integer.parseInt(System.getProperty("notID")));
        }
        ActivityController<FWTW> app = Robolectric.buildActivity(FWTW.class, intent).setup();
        // 2000 ms is long enough for the splash to close and for the page load to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        WebView webView = app.get().findViewById(100);
        System.out.println("web view loads: " + shadowOf(webView).getLastLoadedUrl());

        // Sends the upload queued during setup; the server prints the body it receives.
        upload.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        app.pause();
        // Pausing sets the reminder, and its saved intent carries the extras that AlarmHelper put
        // on it.
        ScheduledAlarm reminder = shadowOf(app.get().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Intent alarm = shadowOf(reminder.operation).getSavedIntent();
        System.out.println("reminder set for " + new Date(reminder.getTriggerAtMs()) + ": "
                + alarm.getStringExtra("subTitle") + " (actID " + alarm.getStringExtra("actID") + ")");
        // This controller is kept in no list, so it is torn down here, and the server is stopped
        // last.
        app.stop().destroy();
        server.stop();
    }
}
