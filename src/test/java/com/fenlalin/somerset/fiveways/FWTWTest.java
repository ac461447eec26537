/*
 * Robolectric tests that drive the FWTW launch activity through its lifecycle with
 * ActivityController. They check which page the web view loads, the splash timing, the touch
 * scroll nudge, the idle reminder alarm, and the JSON of stats uploaded to a local StatsServer.
 * Each test gets a fresh server, whose free-port address goes into the fiveways.statsUrl property.
 * AsyncTask work is parked in a PausedExecutorService, so an upload happens only when runUploads
 * is called. Rows are seeded with raw SQL through DatabaseHandler, and every controller added to
 * started is paused, stopped and destroyed after the test.
 */
package com.fenlalin.somerset.fiveways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import statsserver.StatsServer;

@RunWith(FiveWaysTestRunner.class)
public class FWTWTest {
    /**
     * Controllers that destroyActivities tears down. A test that tears one down itself must clear
     * this list first, as the offline test does.
     */
    private final List<ActivityController<FWTW>> started = new ArrayList<>();
    private PausedExecutorService uploads;
    private StatsServer server;

    @Before
    public void holdUploadsForTheStatsServer() throws Exception {
        // The executor override has to be in place before any activity is built, because setup's
        // resume already queues an upload.
        holdUploads();
        server = new StatsServer();
        // This is set per test because each server binds a different free port.
        System.setProperty("fiveways.statsUrl", server.url());
    }

    @After
    public void destroyActivities() {
        for (ActivityController<FWTW> controller : started) {
            controller.pause().stop().destroy();
        }
        // The server is stopped only after the activities are gone.
        server.stop();
    }

    // Upload tasks wait in a fresh executor until runUploads.
    private void holdUploads() {
        // A new executor leaves anything queued in the previous one unrun. The offline test uses
        // this to drop the upload queued by the first launch.
        uploads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(uploads);
    }

    private void runUploads() {
        uploads.runAll();
        // runAll runs the background half of each task; idling the main looper then delivers its
        // results to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<FWTW> start(Intent intent) {
        // setup runs create through resume, so by the time it returns the page load and any upload
        // are already queued.
        ActivityController<FWTW> controller = Robolectric.buildActivity(FWTW.class, intent).setup();
        started.add(controller);
        return controller;
    }

    private FWTW launch(Intent intent) {
        return start(intent).get();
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
        // Idles first so that a URL load posted to the main looper has happened before the shadow
        // is read.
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
        // The splash stays up for exactly 2000 ms: it is still showing at 1999 ms and gone one
        // millisecond later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(splash.isShowing());

        // The second launch sees the database copied by the first, so it skips the first-run page.
        assertEquals("file:///android_asset/www/index.html", loadedUrl(launch()));
    }

    @Test
    public void notificationExtrasOpenTheirScreens() {
        // actID is passed as a String extra and is appended to randomact.html as its id.
        assertEquals("file:///android_asset/www/randomact.html?id=12",
                loadedUrl(launch(launchIntent().putExtra("actID", "12"))));
        String[] pages = {"reflectentry.html", "randomquote.html", "randomact.html", "survey.html"};
        // notID is an int extra: 0 to 3 pick the pages in this array in order, and any other
        // value, like 7, goes to notificationCallback.html with that id.
        for (int notID = 0; notID < pages.length; notID++) {
            assertEquals("file:///android_asset/www/" + pages[notID],
                    loadedUrl(launch(launchIntent().putExtra("notID", notID))));
        }
        assertEquals("file:///android_asset/www/notificationCallback.html?id=7",
                loadedUrl(launch(launchIntent().putExtra("notID", 7))));
    }

    @Test
    public void touchDownNudgesTheWebViewScrollOnePixelAndPutsItBack() {
        FWTW activity = launch();
        WebView view = webView(activity);
        view.scrollTo(0, 40);
        List<Integer> scrolls = new ArrayList<>();
        // The listener is added after the scroll to 40, so it records only the nudge made by the
        // touch.
        view.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolls.add(y));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(40, view.getScrollY());
        // A down event scrolls one pixel further and then back, so the recorded steps are 41 then
        // 40 and the view ends where it was.
        assertEquals(List.of(41, 40), scrolls);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 9, 0));
        // A move event adds no scrolls.
        assertEquals(List.of(41, 40), scrolls);
    }

    @Test
    public void pauseSetsOneReminderThatResumeCancelsAndThatOpensItsActivity() throws Exception {
        ActivityController<FWTW> controller = start(launchIntent());
        FWTW activity = controller.get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

        // The resume cancels the first reminder and the second pause sets a new one, so exactly
        // one alarm remains.
        controller.pause().resume().pause();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        Stat closed = null;
        // Keeps the last appClosed stat in the order getAllStats returns them.
        for (Stat stat : new DatabaseHandler(activity).getAllStats()) {
            if (stat.getTitle().equals("appClosed")) {
                closed = stat;
            }
        }
        Calendar expected = Calendar.getInstance();
        // '+0000' is matched as literal text, so the date is read in the default zone, the same
        // zone as this Calendar. For example, 2026-03-04 10:05:30 becomes 2026-03-09 10:00:30,
        // because the seconds are not reset.
        expected.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0000'").parse(closed.getDate()));
        expected.add(Calendar.DATE, 5);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 0);
        // Comparing whole seconds ignores any millisecond part of the trigger time.
        assertEquals(expected.getTimeInMillis() / 1000, reminder.getTriggerAtMs() / 1000);

        controller.resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The reminder was captured before the cancel, and sending it still delivers the
        // broadcast, so the receiver can post the notification.
        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("You haven't used the app for a while", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        int actID = Integer.parseInt(tap.getStringExtra("actID"));
        // The test expects the chosen activity id to lie between 6 and 81 inclusive.
        assertTrue(actID >= 6 && actID <= 81);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).endsWith(activityTitle(activity, actID)));
        assertEquals("file:///android_asset/www/randomact.html?id=" + actID, loadedUrl(launch(tap)));
    }

    private static String activityTitle(FWTW activity, int id) {
        // Assumes the id has a row; the cursor is closed by try-with-resources.
        try (Cursor cursor = new DatabaseHandler(activity).getReadableDatabase()
                .rawQuery("SELECT title FROM activities WHERE id = ?", new String[] {String.valueOf(id)})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static void stat(SQLiteDatabase db, String title, String value, String date) {
        // value is a String or null, so stats without a value can be seeded.
        db.execSQL("INSERT INTO stats (title, value, date) VALUES (?, ?, ?)", new Object[] {title, value, date});
    }

    private static void userActivity(SQLiteDatabase db, int id, int completed, String scheduledDate, String completedDate) {
        // Every seeded activity has the same title, is marked scheduled and is not disabled.
        db.execSQL("INSERT INTO userActivities (id, title, scheduled, completed, scheduledDate, completedDate, disabled)"
                + " VALUES (?, 'Go for a swim', 1, ?, ?, ?, 0)", new Object[] {id, completed, scheduledDate, completedDate});
    }

    private JsonObject theOneUpload() {
        // Runs the uploads held so far and requires exactly one POST. Its body is a JSON object
        // keyed by day as yyyyMMdd.
        runUploads();
        assertEquals(1, server.bodies().size());
        return JsonParser.parseString(server.bodies().get(0)).getAsJsonObject();
    }

    @Test
    public void resumeUploadsStatsByDayAndStampsTheSetting() {
        FWTW activity = launch();
        SQLiteDatabase db = new DatabaseHandler(activity).getWritableDatabase();
        stat(db, "appOpened", null, "2026-03-04 10:00:00 +0000");
        stat(db, "appClosed", null, "2026-03-04 10:05:30 +0000");
        stat(db, "reflection_connect", "3", "2026-03-04 12:00:00 +0000");
        stat(db, "reflection_active", "4", "2026-03-04 12:00:00 +0000");
        stat(db, "reflection_notice", "2", "2026-03-04 12:00:00 +0000");
        stat(db, "reflection_learning", "5", "2026-03-04 12:00:00 +0000");
        stat(db, "reflection_give", "1", "2026-03-04 12:00:00 +0000");
        userActivity(db, 2, 1, "2026-03-04 09:00:00 +0000", "2026-03-06 18:00:00 +0000");
        // The upload queued by launch's resume is still held, so it reads these rows when it
        // finally runs.
        db.close();
        // Before any upload, the uploadAllowed setting has no day stamp.
        assertNull(new DatabaseHandler(activity).getuploadAllowed().getDay());

        JsonObject days = theOneUpload();
        // Usage is the gap from appOpened to appClosed in seconds: 10:05:30 minus 10:00:00 is 330.
        // The five reflections share one time, so they fall under one HHmmss key, 120000.
        // activitiesSet counts on the scheduled day and activitiesCompleted on the completed day.
        assertEquals(JsonParser.parseString("{timesUsed: 1, usage: 330, timesReflected: 1, activitiesSet: 1,"
                + " reflectValues: {'120000': {connect: 3, active: 4, notice: 2, learning: 5, give: 1}}}"), days.get("20260304"));
        assertEquals(JsonParser.parseString("{activitiesCompleted: 1}"), days.get("20260306"));
        assertTrue(new DatabaseHandler(activity).getuploadAllowed().getDay()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\+0000"));
    }

    @Test
    public void dayWithoutConnectReflectionAndUncompletedActivityAreUploadedWithTheRest() {
        FWTW activity = launch();
        SQLiteDatabase db = new DatabaseHandler(activity).getWritableDatabase();
        stat(db, "reflection_active", "4", "2026-03-05 08:00:00 +0000");
        stat(db, "reflection_connect", "2", "2026-03-05 09:00:00 +0000");
        stat(db, "reflection_notice", "3", "2026-03-07 08:00:00 +0000");
        stat(db, "reflection_learning", "5", "2026-03-08 08:00:00 +0000");
        stat(db, "reflection_give", "1", "2026-03-09 08:00:00 +0000");
        userActivity(db, 2, 0, "2026-03-05 10:00:00 +0000", null);
        userActivity(db, 3, 1, "2026-03-10 10:00:00 +0000", "2026-03-10 19:00:00 +0000");
        db.close();

        JsonObject days = theOneUpload();
        // Only the day with a connect reflection gets timesReflected. Reflections at different
        // times of one day get separate keys, 080000 and 090000. An activity that was never
        // completed still counts toward activitiesSet.
        assertEquals(JsonParser.parseString("{timesReflected: 1, activitiesSet: 1,"
                + " reflectValues: {'080000': {active: 4}, '090000': {connect: 2}}}"), days.get("20260305"));
        assertEquals(JsonParser.parseString("{reflectValues: {'080000': {notice: 3}}}"), days.get("20260307"));
        assertEquals(JsonParser.parseString("{reflectValues: {'080000': {learning: 5}}}"), days.get("20260308"));
        assertEquals(JsonParser.parseString("{reflectValues: {'080000': {give: 1}}}"), days.get("20260309"));
        // An activity scheduled and completed on the same day counts in both fields of that day.
        assertEquals(JsonParser.parseString("{activitiesSet: 1, activitiesCompleted: 1}"), days.get("20260310"));
    }

    @Test
    public void nothingIsUploadedWhenNotAllowedOrOffline() {
        ActivityController<FWTW> allowedNot = start(launchIntent());
        SQLiteDatabase db = new DatabaseHandler(allowedNot.get()).getWritableDatabase();
        db.execSQL("UPDATE settings SET value = ? WHERE name = ?", new Object[] {"false", "uploadAllowed"});
        db.close();
        // Discards the upload queued by the launch, so only the one from this pause and resume
        // could reach the server.
        holdUploads();
        allowedNot.pause().resume();
        runUploads();
        assertTrue(server.bodies().isEmpty());

        allowedNot.pause().stop().destroy();
        // This controller was torn down by hand, so it is removed from the list that the After
        // method destroys.
        started.clear();
        // Deleting the database makes the next launch start from a fresh copy with its default
        // settings.
        allowedNot.get().deleteDatabase("fiveways.db");
        ActivityController<FWTW> offline = Robolectric.buildActivity(FWTW.class, launchIntent());
        // No network must be set before setup, because the checks run during create and resume.
        shadowOf(offline.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        started.add(offline.setup());
        runUploads();
        assertTrue(server.bodies().isEmpty());
        // An offline launch records no appOpened stat.
        for (Stat stat : new DatabaseHandler(offline.get()).getAllStats()) {
            assertNotEquals("appOpened", stat.getTitle());
        }
    }
}
