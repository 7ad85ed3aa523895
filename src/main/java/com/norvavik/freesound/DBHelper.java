/*
 * Stores the app's data in one SQLite database with three tables: saved filters (a name and a data
 * string under an autoincrement id), cached sound data under a sound id, and search queries under
 * a sha string with the day of year and minute of day they were saved. Most public methods take
 * the writable database from the helper, run their statements and close the helper again, so mDb
 * only holds the handle for the current call. Search-query rows expire two hours after saving:
 * loadSearchQuery returns a fresh row or deletes a stale one, and clearSearchQueries sweeps out
 * every stale row.
 */
package com.norvavik.freesound;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvavik.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade the next time an older database file
     * is opened.
     */
    private static final int VERSION = 2;

    public static final String DB = "freesoundDB";
    public static final String TABLE_FILTER = "filter";
    public static final String FIELD_FILTER_NAME = "name";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_ID = "id";
    public static final String TABLE_SOUND = "sound";
    public static final String FIELD_SOUND_ID = "sound_id";
    public static final String FIELD_SOUND_DATA = "sound_data";
    public static final String TABLE_SEARCH_QUERIES = "search_queries";
    public static final String FIELD_SHA = "sha";
    public static final String FIELD_DAY = "day";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_SEARCH_QUERY = "search_query";

    private SQLiteDatabase mDb;

    public DBHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    /**
     * The framework calls this from the first getWritableDatabase when no database file exists; IF
     * NOT EXISTS lets onUpgrade run it again on an existing file without failing on tables already
     * present.
     */
    public void onCreate(SQLiteDatabase db) {
        mDb = db;
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FILTER + " (" + FIELD_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_FILTER_NAME + " TEXT, "
                + FIELD_DATA + " TEXT);");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SOUND + " (" + FIELD_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_SOUND_ID + " INTEGER, " + FIELD_SOUND_DATA +
                " TEXT);");
        // The sha is the primary key, so at most one saved query exists per sha; day holds the day
        // of year and time the minutes since midnight, as written by saveSearchQuery.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH_QUERIES + " (" + FIELD_SHA
                + " TEXT PRIMARY KEY, " + FIELD_DAY + " INTEGER, " + FIELD_TIME + " INTEGER, " +
                FIELD_SEARCH_QUERY + " TEXT);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("-- onUpgrade: ", oldVersion, " ", newVersion);
        // Upgrading only adds tables that are missing; existing tables and their rows are left as
        // they are.
        onCreate(db);
    }

    /*
    * Functions for filter
    */
    public int insertFilter(String fname, String data) {
        mDb = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_FILTER_NAME, fname);
        cv.put(FIELD_DATA, data);
        // The new row id is cast to int; SQLiteDatabase.insert returns -1 when the row could not
        // be inserted.
        int id = (int) mDb.insert(TABLE_FILTER, null, cv);

        close();
        return id;
    }

    public void editFilter(int id, String fname, String data) {
        mDb = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_FILTER_NAME, fname);
        cv.put(FIELD_DATA, data);
        // The id is concatenated into the where clause; an id with no matching row updates
        // nothing.
        mDb.update(TABLE_FILTER, cv, FIELD_ID + " = " + String.valueOf(id), null);

        close();
    }

    public void removeFilter(int id) {
        mDb = getWritableDatabase();
        mDb.delete(TABLE_FILTER, FIELD_ID + " = '" + id + "'", null);
    }

    /**
     * Returns the filter ids in the order the query yields them; FilterFragment pairs this list by
     * index with the names from getFilters, so both queries have to return rows in the same order.
     */
    public ArrayList<Integer> getFiltersIDs() {
        mDb = getWritableDatabase();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        Cursor c = mDb.query(TABLE_FILTER, new String[]{FIELD_ID}, null, null, null,
                null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    ids.add(Integer.parseInt(c.getString(0)));
                } while (c.moveToNext());
            }
            c.close();
        }

        Log.d("IDs " + ids.toString());

        close();
        return ids;
    }

    public ArrayList<String> getFilters() {
        mDb = getWritableDatabase();
        ArrayList<String> names = new ArrayList<String>();

        Cursor c = mDb.query(TABLE_FILTER, new String[]{FIELD_FILTER_NAME}, null, null, null,
                null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    names.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
        }

        close();
        return names;
    }

    /**
     * Returns the stored data string for a filter id, or an empty string when no row has that id.
     */
    public String getData(int id) {
        mDb = getWritableDatabase();
        String data = "";

        Cursor c = mDb.query(TABLE_FILTER, new String[]{FIELD_DATA}, FIELD_ID + " = " + id,
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                data = c.getString(0);
            }
            c.close();
        }

        Log.d("getData " + data);

        close();
        return data;
    }

    /*
    * Functions for sound
    * */
    public void addSound(int id, String data) {
        mDb = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_SOUND_ID, id);
        cv.put(FIELD_SOUND_DATA, data);
        // sound_id has no unique constraint, so adding the same id twice stores two rows.
        mDb.insert(TABLE_SOUND, null, cv);

        Log.d("DB add sound  " + id);

        close();
    }

    /**
     * Returns the cached data for a sound id, or null when none is stored; with duplicate rows for
     * one id, the first row the cursor yields is used.
     */
    public String getSound(int id) {
        mDb = getWritableDatabase();
        String data = null;

        Cursor c = mDb.query(TABLE_SOUND, new String[]{FIELD_SOUND_DATA}, FIELD_SOUND_ID + " = " + id,
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                data = c.getString(0);
            }
            c.close();
        }

        close();
        return data;
    }

    /*
    * Functions for search queries
    * */
    public void saveSearchQuery(String sha, String query) {
        mDb = getWritableDatabase();
        ContentValues cv = new ContentValues();
        Calendar currentDate = GregorianCalendar.getInstance();

        cv.put(FIELD_SHA, sha);
        cv.put(FIELD_DAY, currentDate.get(Calendar.DAY_OF_YEAR));
        // Day of year runs from 1 to 366 and time is minutes since midnight, 0 to 1439; a save at
        // 14:05 stores time 845.
        cv.put(FIELD_TIME, currentDate.get(Calendar.HOUR_OF_DAY) * 60 + currentDate.get(Calendar.MINUTE));
        cv.put(FIELD_SEARCH_QUERY, query);
        // Because sha is the primary key, inserting a sha that is already stored fails and insert
        // returns -1 without throwing, so the earlier row and its timestamp stay.
        mDb.insert(TABLE_SEARCH_QUERIES, null, cv);

        close();
    }

    // Loads a saved query and deletes it if it is older than 2 hours
    public String loadSearchQuery(String sha) {
        mDb = getWritableDatabase();
        // An empty result means either that no row matched or that the matching row was too old
        // and has just been deleted.
        String result = "";

        Cursor c = mDb.query(TABLE_SEARCH_QUERIES, new String[]{FIELD_DAY, FIELD_TIME, FIELD_SEARCH_QUERY},
                FIELD_SHA + " = ?", new String[]{sha}, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                Calendar currentDate = GregorianCalendar.getInstance();
                int day = Integer.parseInt(c.getString(0));
                int time = Integer.parseInt(c.getString(1));
                int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
                int currentTime = currentDate.get(Calendar.HOUR_OF_DAY) * 60 + currentDate.get(Calendar.MINUTE);

                // A row saved today or yesterday is returned only if less than 120 minutes old.
                // For example, saved at 23:30 (1410) and read at 00:45 (45): 1440+45-1410 = 75, so
                // it is kept. Any other row is deleted.
                if (day != currentDay) {
                    // Only a row from exactly the previous day of the year gets the wrap-around
                    // check; any other earlier or later day is deleted.
                    if (1 == currentDay - day) {
                        if (1440 + currentTime - time < 120) {
                            result = c.getString(2);
                        } else {
                            mDb.delete(TABLE_SEARCH_QUERIES, FIELD_SHA + " = ?", new String[]{sha});
                        }
                    } else {
                        mDb.delete(TABLE_SEARCH_QUERIES, FIELD_SHA + " = ?", new String[]{sha});
                    }
                } else if (currentTime - time < 120) {
                    result = c.getString(2);
                } else {
                    mDb.delete(TABLE_SEARCH_QUERIES, FIELD_SHA + " = ?", new String[]{sha});
                }
            }
            c.close();
        }

        close();
        return result;
    }

    // Deletes all the old queries
    public void clearSearchQueries() {
        mDb = getWritableDatabase();

        Cursor c = mDb.query(TABLE_SEARCH_QUERIES, new String[]{FIELD_DAY, FIELD_TIME, FIELD_SHA},
                null, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // The current moment is taken once before the loop, so every row is judged against
                // the same time.
                Calendar currentDate = GregorianCalendar.getInstance();
                int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
                int currentTime = currentDate.get(Calendar.HOUR_OF_DAY) * 60 + currentDate.get(Calendar.MINUTE);

                // Rows are deleted by sha while the cursor is still iterating over the query
                // result; the cursor works on the rows it has already read.
                do {
                    int day = Integer.parseInt(c.getString(0));
                    int time = Integer.parseInt(c.getString(1));
                    String sha = c.getString(2);

                    // Uses the same age rule as loadSearchQuery but only deletes.
                    if (day != currentDay) {
                        if (1 == currentDay - day) {
                            if (1440 + currentTime - time >= 120) {
                                mDb.delete(TABLE_SEARCH_QUERIES, FIELD_SHA + " = ?", new String[]{sha});
                            }
                        } else {
                            mDb.delete(TABLE_SEARCH_QUERIES, FIELD_SHA + " = ?", new String[]{sha});
                        }
                    } else if (currentTime - time >= 120) {
                        mDb.delete(TABLE_SEARCH_QUERIES, FIELD_SHA + " = ?", new String[]{sha});
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        close();
    }
}
