/*
 * Reads and writes an app's SQLite file "fiveways.db": it collects reflection and app open or
 * close rows from the stats table, reads the uploadAllowed row from settings, picks one random row
 * from activities, and lists user activity rows. Each method opens its own readable or writable
 * handle from the helper, runs one query, maps cursor columns onto Stat, Setting, Activity or UA
 * objects and returns them. The open and close loggers add timestamped stats rows that getAllStats
 * later returns. The helper's create and upgrade callbacks are empty, so every query relies on
 * tables already present in the file.
 */
package com.fenlalin.somerset.fiveways;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DatabaseHandler extends SQLiteOpenHelper {


    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade only when the stored one is lower.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "fiveways.db";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }


    //Return reflection stats
    public List<Stat> getAllStats() {
        List<Stat> statsList = new ArrayList<Stat>();
        // Only these seven titles are returned. SQL keywords ignore case, so the lowercase "or"
        // joins the conditions like the others.
        String selectQuery = "SELECT title, value, date FROM stats WHERE" +
                " title = 'reflection_connect' OR" +
                " title = 'reflection_active' OR" +
                " title = 'reflection_notice' OR" +
                " title = 'reflection_learning' OR" +
                " title = 'reflection_give' or" +
                " title = 'appOpened' OR" +
                " title = 'appClosed'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Stat stat = new Stat();
                // A NULL column leaves that Stat field at its default. The open and close rows
                // written below never set value, so their value stays unset.
                if (!cursor.isNull(cursor.getColumnIndex("title"))) {
                    stat.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("value"))) {
                    // The value is read as text and parsed, so a non-numeric string throws
                    // NumberFormatException.
                    stat.setValue(Integer.parseInt(cursor.getString(cursor.getColumnIndex("value"))));
                }

                if (!cursor.isNull(cursor.getColumnIndex("date"))) {
                    stat.setDate(cursor.getString(cursor.getColumnIndex("date")));
                }
                statsList.add(stat);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return statsList;
    }

    //Return the uploadAllowed setting
    public Setting getuploadAllowed() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM settings WHERE name = 'uploadAllowed'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // The result of moveToFirst is ignored. If no settings row matches, the cursor has no
        // current row and the getString calls below throw.
        if (cursor != null)
            cursor.moveToFirst();

        // Only the first matching row is used; any further rows named uploadAllowed are ignored.
        Setting s = new Setting(
                Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("day")),
                cursor.getString(cursor.getColumnIndex("time")),
                cursor.getString(cursor.getColumnIndex("frequency")),
                cursor.getString(cursor.getColumnIndex("value")));

        cursor.close();
        db.close();
        return s;
    }

    public Activity getRandomActivity() {

        SQLiteDatabase db = this.getReadableDatabase();
        Random rand = new Random();
        // id range 6..81
        int min = 6, max = 82;

        // nextInt(76) yields 0 to 75, so the id runs from 6 to 81. For example, 0 gives 6 and 75
        // gives 81. If that id has no row, the reads below throw.
        int randomNumber = rand.nextInt(max-min) + min;

        String selectQuery = "SELECT * FROM activities WHERE id = " + randomNumber;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null)
            cursor.moveToFirst();

        Activity act = new Activity(
                Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();
        db.close();

        return act;
    }

    public List<UA> getAllUserActivities() {


        List<UA> UAList = new ArrayList<UA>();
        // "IS NOT 1" drops the row with id 1 but, unlike "!=", keeps rows whose id is NULL.
        String selectQuery = "SELECT title, scheduled, completed, scheduledDate, completedDate, disabled FROM userActivities WHERE id IS NOT 1";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                UA ua = new UA();
                if (!cursor.isNull(cursor.getColumnIndex("title"))) {
                    ua.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("scheduled"))) {
                    ua.setScheduled(Integer.parseInt(cursor.getString(cursor.getColumnIndex("scheduled"))));
                }

                if (!cursor.isNull(cursor.getColumnIndex("completed"))) {
                    ua.setCompleted(Integer.parseInt(cursor.getString(cursor.getColumnIndex("completed"))));
                }

                if (!cursor.isNull(cursor.getColumnIndex("disabled"))) {
                    ua.setDisabled(Integer.parseInt(cursor.getString(cursor.getColumnIndex("disabled"))));
                }

                if (!cursor.isNull(cursor.getColumnIndex("scheduledDate"))) {
                    ua.setScheduledDate(cursor.getString(cursor.getColumnIndex("scheduledDate")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("completedDate"))) {
                    ua.setCompletedDate(cursor.getString(cursor.getColumnIndex("completedDate")));
                }
                UAList.add(ua);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return UAList;
    }

    //Logs app open date
    public void addAppOpened() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "appOpened");
        Date today = new Date();
        // The quoted +0000 is copied into the text as written. The time itself is formatted in the
        // device's default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0000'");
        values.put("date", formatter.format(today.getTime()));
        // Only title and date are set, so the row's other columns take their table defaults.
        db.insert("stats", null, values);
        db.close();
    }

    //Logs app closed date
    public void addAppClosed() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "appClosed");
        Date today = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0000'");
        values.put("date", formatter.format(today.getTime()));
        db.insert("stats", null, values);
        db.close();
    }

    public int updateUploadAllowed(){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        Date today = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0000'");
        // updating row
        values.put("day", formatter.format(today.getTime()));
        // Returns how many rows matched the name, which is 0 if the setting row is absent.
        return db.update("settings", values, "name = 'uploadAllowed'", null);
    }
}
