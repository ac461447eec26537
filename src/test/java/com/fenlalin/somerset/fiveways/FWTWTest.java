package com.fenlalin.somerset.fiveways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(FiveWaysTestRunner.class)
public class FWTWTest {
    private final List<ActivityController<FWTW>> started = new ArrayList<>();
    private PausedExecutorService uploads;

    @Before
    public void holdUploads() {
        uploads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(uploads);
    }

    @After
    public void destroyActivities() {
        for (ActivityController<FWTW> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private FWTW launch(Intent intent) {
        ActivityController<FWTW> controller = Robolectric.buildActivity(FWTW.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static Intent launchIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), FWTW.class);
    }

    private FWTW launch() {
        return launch(launchIntent());
    }

    // CordovaActivity gives its web view the id 100.
    private static WebView webView(FWTW activity) {
        return activity.findViewById(100);
    }

    private static String loadedUrl(FWTW activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void firstLaunchCopiesDatabaseAndShowsSplashThenLaterLaunchLoadsIndex() {
        FWTW first = launch();
        assertTrue(first.getDatabasePath("fiveways.db").exists());
        assertEquals("file:///android_asset/www/firstrun.html", loadedUrl(first));
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(splash.isShowing());

        assertEquals("file:///android_asset/www/index.html", loadedUrl(launch()));
    }

    @Test
    public void notificationExtrasOpenTheirScreens() {
        assertEquals("file:///android_asset/www/randomact.html?id=12",
                loadedUrl(launch(launchIntent().putExtra("actID", "12"))));
        String[] pages = {"reflectentry.html", "randomquote.html", "randomact.html", "survey.html"};
        for (int notID = 0; notID < pages.length; notID++) {
            assertEquals("file:///android_asset/www/" + pages[notID],
                    loadedUrl(launch(launchIntent().putExtra("notID", notID))));
        }
        assertEquals("file:///android_asset/www/notificationCallback.html?id=7",
                loadedUrl(launch(launchIntent().putExtra("notID", 7))));
    }

    @Test
    public void touchDownLeavesScrollWhereItWasAndReachesTheWebView() {
        FWTW activity = launch();
        WebView view = webView(activity);
        view.scrollTo(0, 40);
        List<Integer> scrolls = new ArrayList<>();
        view.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolls.add(y));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        activity.onTouchEvent(down);
        assertEquals(40, view.getScrollY());
        assertEquals(List.of(41, 40), scrolls);
    }

    @Test
    public void pauseSetsOneReminderThatResumeCancelsAndThatOpensItsActivity() throws Exception {
        ActivityController<FWTW> controller = Robolectric.buildActivity(FWTW.class, launchIntent()).setup();
        started.add(controller);
        FWTW activity = controller.get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

        controller.pause().resume().pause();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        Stat closed = null;
        for (Stat stat : new DatabaseHandler(activity).getAllStats()) {
            if (stat.getTitle().equals("appClosed")) {
                closed = stat;
            }
        }
        Calendar expected = Calendar.getInstance();
        expected.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0000'").parse(closed.getDate()));
        expected.add(Calendar.DATE, 5);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 0);
        assertEquals(expected.getTimeInMillis() / 1000, reminder.getTriggerAtMs() / 1000);

        controller.resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("You haven't used the app for a while", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        int actID = Integer.parseInt(tap.getStringExtra("actID"));
        assertTrue(actID >= 6 && actID <= 81);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).endsWith(activityTitle(activity, actID)));
        assertEquals("file:///android_asset/www/randomact.html?id=" + actID, loadedUrl(launch(tap)));
    }

    private static String activityTitle(FWTW activity, int id) {
        try (Cursor cursor = new DatabaseHandler(activity).getReadableDatabase()
                .rawQuery("SELECT title FROM activities WHERE id = ?", new String[] {String.valueOf(id)})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
