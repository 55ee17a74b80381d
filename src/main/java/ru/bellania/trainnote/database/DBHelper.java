/*
 * Owns the app's single SQLite file: it builds the current schema on a fresh install, carries
 * older files forward one version at a time, and rebuilds a fixed index, triggers and views
 * whenever the file is created, upgraded or opened. Callers reach one shared instance through
 * getInstance, then use small helpers that read and replace the single user_data row, count rows
 * and shift stored timestamps by a time zone. Each upgrade block sets oldVersion to its target so
 * the next block continues from there, which is why the blocks must stay in ascending order. Table
 * and view names are published as constants in Tables and Views.
 */
package ru.bellania.trainnote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.TrainNoteApplication;
import ru.bellania.trainnote.model.User;

/**
 * The framework drives the callbacks below on the first getWritableDatabase or getReadableDatabase
 * call. It runs onConfigure, then onCreate for a new file, or onUpgrade or onDowngrade when the
 * stored version differs from DATABASE_VERSION, and then onOpen. Nothing touches the file before
 * that first call.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Five table names grouped for outside callers. Arrays.asList returns a fixed-size list: add
     * or remove on it throws UnsupportedOperationException, while set still writes through to the
     * backing array.
     */
    public static final List<String> updatableTable = Arrays.asList(
            Tables.BRANCHES, Tables.DEPOT, Tables.TRAFFIC_TYPE, Tables.NORM_TIME, Tables.CURRENT_TIME);
    /**
     * Shared instance, built lazily by getInstance. It is volatile so that a thread reading it
     * outside the lock sees either null or a fully constructed helper, never one whose constructor
     * has not finished.
     */
    private static volatile DBHelper dbHelperInstance;

    /**
     * File names for the database and for companion copies. Only DATABASE_NAME is passed to
     * SQLiteOpenHelper here, so it is the file every callback below works on.
     */
    public static final String DATABASE_BAK_PREF = "trainbook_bak";
    public static final String DATABASE_NAME = "trainbook_database.db";
    public static final String DATABASE_NEW_NAME = "trainbook_database_new.db";
    public static final String DATABASE_BAK_NAME = "trainbook_database_bak.db";

    /**
     * Schema version written into the file after onCreate or onUpgrade succeeds. Raising it makes
     * every existing install run onUpgrade with its stored number. Each raise therefore needs a
     * new block in onUpgrade and the same change in onCreate, which alone builds the schema for
     * new installs.
     */
    private static final int DATABASE_VERSION = 43;

    private static final String REFERENCES = ") REFERENCES ";
    private static final String FOREIGN_KEY = " FOREIGN KEY (";
    private static final String INTEGER = " INTEGER";
    private static final String PRIMARY_KEY = " INTEGER PRIMARY KEY , ";
    private static final String PRIMARY_KEY_AI = " INTEGER PRIMARY KEY AUTOINCREMENT , ";
    private static final String DOT = ".";
    private static final String COMMA_SEP = ", ";
    private static final String TEXT = " TEXT";
    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String My_TAG = "MyTag";
    private static final String DEFAULT_0 = " DEFAULT 0";
    private static final String DEFAULT_1 = " DEFAULT 1";
    private static final String TEMPORARY_TABLE_NAME = "trip_table_tmp";
    private static final String DELETE_FROM_TRAIN_LIST = "delete_time_row";
    private static final String DELETE_FROM_IDLE_STATION_LIST = "delete_station_list";
    private static final String HISTORY_INDEX = "history_index";
    /**
     * Context from the constructor. In this class it serves only to load the strings logged by
     * onOpen and close.
     */
    private final Context mContext;

    /**
     * Returns the one shared helper. The context used is the application's own, from
     * TrainNoteApplication; only if that is null is the caller's context turned into its
     * application context. Whatever context is chosen on the first call is kept for the life of
     * the process, and later calls ignore their argument and return the same instance.
     */
    public static DBHelper getInstance(Context context) {
        Context appContext = TrainNoteApplication.getContext();
        // Both operands are plain null checks. With a null caller context, appContext keeps the
        // value it got from the application.
        if (context != null & appContext == null ) {
            appContext = getAppContext(context);
        }
        // Using double-checked locking to make a thread safe singleton
        if (dbHelperInstance == null) {
            // The lock on the class object plus the second null test mean two threads that both
            // saw null above still construct only one helper: the first to enter builds it and the
            // second finds it set.
            synchronized (DBHelper.class) {
                if (dbHelperInstance == null) {
                    dbHelperInstance = new DBHelper(appContext);
                }
            }
        }
        return dbHelperInstance;
    }

    /**
     * Using the application context keeps the long-lived singleton from holding on to an Activity
     * or other short-lived context.
     */
    private static Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * Public, so code can also build separate helpers outside getInstance; each such helper opens
     * its own connection to the same file. The super call only records the name and version, and
     * the file is opened later, on the first database request.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Reads the custom flag from user_data through a database handle passed in, which lets
     * onUpgrade call it; calling getWritableDatabase from inside onUpgrade would throw for a
     * recursive open. Every row is read and the last one wins. An empty table leaves custom at 0
     * and gives false, and only the value 1 gives true.
     */
    private boolean isUserCustom(SQLiteDatabase db) {
        Cursor c = db.query(Tables.USER_DATA, new String[]{"custom"}, null, null, null, null, null);
        int custom = 0;
        if (c != null) {
            while (c.moveToNext()) {
                // getColumnIndex returns -1 for an absent column and getInt(-1) then throws.
                // user_data must therefore already have the custom column, which holds from the
                // version-27 step onward.
                custom = c.getInt(c.getColumnIndex("custom"));
            }
            c.close();
        }
        return custom == 1;
    }

    /**
     * Opens the database, creating or upgrading it if needed, then delegates to the overload that
     * takes a handle.
     */
    public boolean isUserCustom() {
        SQLiteDatabase db = getWritableDatabase();
        return isUserCustom(db);
    }

    /**
     * Returns the traction value of the last user_data row, or 0 when the table is empty. The
     * traction column exists only after the 32-to-33 step, which has always run by the time
     * getWritableDatabase returns.
     */
    public int getTraction() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(Tables.USER_DATA, new String[]{"traction"}, null, null, null, null, null);
        int traction = 0;
        if (c != null) {
            while (c.moveToNext()) {
                traction = c.getInt(c.getColumnIndex("traction"));
            }
            c.close();
        }
        return traction;
    }

    /**
     * Builds a User from the user_data row together with its depot and branch. The CASE
     * expressions pick the depot and branches columns when custom is 0, and the custom_depot and
     * custom_branch columns when it is 1; any other custom value gives NULL for all five. Each
     * LEFT JOIN carries the custom test, so only one pair of tables can match, and the user row
     * survives even when its depot is missing. For example, custom = 1 and depot_id = 4 yield
     * custom_depot row 4 and the custom_branch row named by that row's branch_id.
     */
    public User getUserData(SQLiteDatabase db) {
        User user = new User();
        String query = "SELECT user_data.custom, user_data.depot_id, user_data.background_img, user_data.topic, user_data.traction, "
                + " CASE WHEN user_data.custom = 0 THEN depot.depot_code WHEN user_data.custom = 1 THEN custom_depot.depot_code END AS depot_code, "
                + " CASE WHEN user_data.custom = 0 THEN depot.depot_name WHEN user_data.custom = 1 THEN custom_depot.depot_name END AS depot_name, "
                + " CASE WHEN user_data.custom = 0 THEN depot.branch_id WHEN user_data.custom = 1 THEN custom_depot.branch_id END AS branch_id, "
                + " CASE WHEN user_data.custom = 0 THEN depot.time_zone WHEN user_data.custom = 1 THEN custom_depot.time_zone END AS time_zone, "
                + " CASE WHEN user_data.custom = 0 THEN branches.branch_name WHEN user_data.custom = 1 THEN custom_branch.branch_name END AS branch_name"
                + " FROM user_data"
                + " LEFT JOIN depot ON user_data.depot_id = depot._id AND user_data.custom = 0"
                + " LEFT JOIN custom_depot ON user_data.depot_id = custom_depot._id AND user_data.custom = 1"
                + " LEFT JOIN branches ON depot.branch_id=branches._id AND user_data.custom = 0"
                + " LEFT JOIN custom_branch ON custom_depot.branch_id=custom_branch._id AND user_data.custom = 1";
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() != 0) {
            // Each returned row is passed to setDataFromCursor in turn. With no rows, the User
            // comes back exactly as its constructor left it.
            while (c.moveToNext()) {
                user.setDataFromCursor(c);
            }
        }
        if (c != null) c.close();
        return user;
    }

    /**
     * Opens the database and reads the user through the overload above. On first use this can
     * trigger onCreate or onUpgrade.
     */
    public User getUserData() {
        SQLiteDatabase db = getWritableDatabase();
        return getUserData(db);
    }

    public void setUserData(User user) {
        SQLiteDatabase db = getWritableDatabase();
        setUserData(user, db);
    }

    /**
     * Writes the whole user record as row _id 1. CONFLICT_REPLACE deletes any existing row with
     * that id before inserting, so user_data keeps a single row. Columns not put here, such as
     * time_offset, fall back to their defaults rather than keeping their old values. A null user
     * writes nothing.
     */
    private void setUserData(User user, SQLiteDatabase db) {
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("_id", 1);
            values.put("depot_id", user.getDepotId());
            values.put("custom", user.isCustom());
            values.put("background_img", user.getResourceBackground());
            values.put("topic", user.getTopic());
            // During onUpgrade the file still reports its old version, because SQLiteOpenHelper
            // stores the new one only after onUpgrade returns. So when initUserData runs in the
            // 26-to-27 step, getVersion is 26 and traction is left out, which matters because that
            // column is added later. Any stored version of 34 or below skips it.
            if (db.getVersion() > 34) {
                values.put("traction", user.getTractionType());
            }
            db.insertWithOnConflict(Tables.USER_DATA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Seeds user_data during the 26-to-27 step from the first common_table row whose depot exists
     * in depot and whose branch exists in branches; the inner joins drop rows without both
     * matches. With no such row, user stays null and setUserData writes nothing, leaving user_data
     * empty.
     */
    private void initUserData(SQLiteDatabase db) {
        User user = null;
        String query = "SELECT common_table.depot_id, depot.depot_code, depot.depot_name, depot.branch_id, depot.time_zone, branches.branch_name"
                + " FROM common_table"
                + " JOIN depot ON common_table.depot_id = depot._id"
                + " JOIN branches ON depot.branch_id=branches._id"
                + " LIMIT 1";
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0) {
            // The cursor, still positioned before its first row, is handed to User.getUser to
            // build the record.
            user = User.getUser(c);
        }
        if (c != null) c.close();
        setUserData(user, db);
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries, which runs SELECT COUNT(*) on the named
     * table. The name goes into the SQL as given, so it must be an existing table or view.
     */
    public long getRowCount(String table) {
        SQLiteDatabase db = getWritableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Same count on a handle the caller already holds, for code running where getWritableDatabase
     * must not be called again, such as inside the open callbacks.
     */
    public long getRowCount(String table, SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version-43 schema in one go, so a new install never passes through
        // onUpgrade. Any column an upgrade step adds must also appear in these statements, or new
        // installs and upgraded installs will differ in layout.
        String query = "CREATE TABLE common_table (_id INTEGER PRIMARY KEY AUTOINCREMENT , uchastok_name TEXT, passenger INTEGER DEFAULT 0, reverse INTEGER DEFAULT 0, yavka_time_stamp INTEGER, sdacha_time_stamp INTEGER, day_separator_time_stamp INTEGER, work_time INTEGER, fuel_range INTEGER DEFAULT 0, depot_id INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, waybill_number INTEGER, fuel_range_fact INTEGER, fuel_start_a INTEGER DEFAULT 0, fuel_start_b INTEGER DEFAULT 0, fuel_start_c INTEGER DEFAULT 0, fuel_start_d INTEGER DEFAULT 0, fuel_end_a INTEGER DEFAULT 0, fuel_end_b INTEGER DEFAULT 0, fuel_end_c INTEGER DEFAULT 0, fuel_end_d INTEGER DEFAULT 0, plot_start INTEGER DEFAULT 0, plot_end INTEGER DEFAULT 0, fuel_equip_a INTEGER DEFAULT 0, fuel_equip_b INTEGER DEFAULT 0, fuel_equip_c INTEGER DEFAULT 0, fuel_equip_d INTEGER DEFAULT 0, plot_equip INTEGER DEFAULT 0, equip INTEGER DEFAULT 0, energy_start_1 INTEGER DEFAULT 0, energy_start_2 INTEGER DEFAULT 0, energy_start_3 INTEGER DEFAULT 0, energy_start_4 INTEGER DEFAULT 0, energy_start_recuperation_1 INTEGER DEFAULT 0, energy_start_recuperation_2 INTEGER DEFAULT 0, energy_start_recuperation_3 INTEGER DEFAULT 0, energy_start_recuperation_4 INTEGER DEFAULT 0, energy_end_1 INTEGER DEFAULT 0, energy_end_2 INTEGER DEFAULT 0, energy_end_3 INTEGER DEFAULT 0, energy_end_4 INTEGER DEFAULT 0, energy_end_recuperation_1 INTEGER DEFAULT 0, energy_end_recuperation_2 INTEGER DEFAULT 0, energy_end_recuperation_3 INTEGER DEFAULT 0, energy_end_recuperation_4 INTEGER DEFAULT 0, energy_error INTEGER DEFAULT 0, energy_heating_start INTEGER DEFAULT 0, energy_heating_end INTEGER DEFAULT 0, setcions_amount INTEGER DEFAULT 0, num_lok TEXT, img1 INTEGER DEFAULT 0, img2 INTEGER DEFAULT 0, img3 INTEGER DEFAULT 0, time_offset INTEGER DEFAULT 0, notes TEXT, transit INTEGER DEFAULT 0, error_state INTEGER DEFAULT 0, payment INTEGER DEFAULT 0);";
        db.execSQL(query);

        // train_list rows belong to a common_table row through common_id, which the
        // delete_time_row trigger and search_view rely on. search_view also joins uchastok against
        // hauls._id.
        query = "CREATE TABLE train_list (_id INTEGER PRIMARY KEY AUTOINCREMENT , yavka_time_stamp INTEGER, type INTEGER DEFAULT 0, line INTEGER DEFAULT 0, number INTEGER, num_lok INTEGER, uchastok INTEGER DEFAULT 0, weight INTEGER, os INTEGER, sum_vag INTEGER, percent INTEGER DEFAULT 0, fuel_fact INTEGER DEFAULT 0, fuel_norm INTEGER DEFAULT 0, progrev INTEGER DEFAULT 0, sum_lok INTEGER DEFAULT 0, seria_lok INTEGER DEFAULT 0, sum_tolk INTEGER DEFAULT 0, tolk_start INTEGER DEFAULT 0, tolk_end INTEGER DEFAULT 0, prostoi INTEGER DEFAULT 0, sum_stat INTEGER DEFAULT 0, nagon INTEGER DEFAULT 0, speed_fact INTEGER DEFAULT 0, speed_norm INTEGER DEFAULT 0, tps_begin INTEGER DEFAULT 0, departure INTEGER DEFAULT 0, arrival INTEGER DEFAULT 0, tps_end INTEGER DEFAULT 0, stations_time DEFAULT 0, manual_calc INTEGER DEFAULT 0, haul_length INTEGER DEFAULT 0, udr INTEGER DEFAULT 0, sum_stat_tolk INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, haul INTEGER DEFAULT 0, st_start TEXT, st_end TEXT, train_ud INTEGER DEFAULT 0, whole_uch INTEGER DEFAULT 0, common_id INTEGER DEFAULT 0, st_start_id INTEGER DEFAULT 0, st_end_id INTEGER DEFAULT 0, pass_in_loco INTEGER DEFAULT 0);";
        db.execSQL(query);

        // history_table gets a unique index on (year, month) in createViewsAndTriggers, so
        // inserting a second row for the same month fails.
        query = "CREATE TABLE history_table (_id INTEGER PRIMARY KEY AUTOINCREMENT , work_time TEXT DEFAULT 0, norm_time INTEGER, fuel_total INTEGER DEFAULT 0, month INTEGER, year INTEGER, void_count INTEGER DEFAULT 0, passenger_time INTEGER DEFAULT 0, night_time INTEGER DEFAULT 0, reserve_time INTEGER DEFAULT 0, heavy_and_long_train_time INTEGER DEFAULT 0, long_haul_time INTEGER DEFAULT 0, payment_month INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE branches(_id INTEGER PRIMARY KEY , branch_name TEXT, updated INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE depot(_id INTEGER PRIMARY KEY , depot_name TEXT, depot_code TEXT, branch_id INTEGER, updated INTEGER DEFAULT 0, time_zone INTEGER DEFAULT 0, name TEXT,  FOREIGN KEY (branch_id) REFERENCES branches(_id));";
        db.execSQL(query);

        // hauls uses AUTOINCREMENT, so a deleted _id is never handed out again. The 36-to-37 step
        // rebuilds older files into this same shape.
        query = "CREATE TABLE hauls(_id INTEGER PRIMARY KEY AUTOINCREMENT , haul TEXT, length_of_haul INTEGER, depot_id INTEGER, haul_type INTEGER, updated INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, weight_norm INTEGER, train_length_norm INTEGER, speed_norm INTEGER, st_from_id INTEGER, st_to_id INTEGER, shoulder_id INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE loco(_id INTEGER PRIMARY KEY , line TEXT, sections INTEGER, updated INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE norm_time(_id INTEGER PRIMARY KEY , year INTEGER, month1 INTEGER, month2 INTEGER, month3 INTEGER, month4 INTEGER, month5 INTEGER, month6 INTEGER, month7 INTEGER, month8 INTEGER, month9 INTEGER, month10 INTEGER, month11 INTEGER, month12 INTEGER, updated INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE traffic_type(_id INTEGER PRIMARY KEY , type TEXT, updated INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE stations(_id INTEGER PRIMARY KEY AUTOINCREMENT , station TEXT, updated INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE station_on_haul(_id INTEGER PRIMARY KEY AUTOINCREMENT , station_id INTEGER, haul_id INTEGER, km INTEGER, pusher_flag INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE haul_pusher(_id INTEGER PRIMARY KEY , haul_push TEXT, haul_id INTEGER, haul_length INTEGER, updated INTEGER);";
        db.execSQL(query);

        query = "CREATE TABLE udr_cargo(_id INTEGER PRIMARY KEY , haul_id INTEGER, loco_id INTEGER DEFAULT 0, col5 INTEGER DEFAULT 0, col6 INTEGER DEFAULT 0, col7 INTEGER DEFAULT 0, col8 INTEGER DEFAULT 0, col9 INTEGER DEFAULT 0, col10 INTEGER DEFAULT 0, col11 INTEGER DEFAULT 0, col12 INTEGER DEFAULT 0, col13 INTEGER DEFAULT 0, col14 INTEGER DEFAULT 0, col15 INTEGER DEFAULT 0, col16 INTEGER DEFAULT 0, col17 INTEGER DEFAULT 0, col18 INTEGER DEFAULT 0, col19 INTEGER DEFAULT 0, col20 INTEGER DEFAULT 0, col21 INTEGER DEFAULT 0, col22 INTEGER DEFAULT 0, col23 INTEGER DEFAULT 0, col24 INTEGER DEFAULT 0, col25 INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, idle INTEGER DEFAULT 0, shunting INTEGER DEFAULT 0, limitation INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE udr_pusher(_id INTEGER PRIMARY KEY , haulpush_id INTEGER, line INTEGER, udr INTEGER);";
        db.execSQL(query);

        query = "CREATE TABLE udr_reserve(_id INTEGER PRIMARY KEY , haul_id INTEGER, line INTEGER, udr_res INTEGER);";
        db.execSQL(query);

        query = "CREATE TABLE udr_pass(_id INTEGER PRIMARY KEY , haul_id INTEGER, loco_id INTEGER DEFAULT 0, col5 INTEGER DEFAULT 0, col6 INTEGER DEFAULT 0, col7 INTEGER DEFAULT 0, col8 INTEGER DEFAULT 0, col9 INTEGER DEFAULT 0, col10 INTEGER DEFAULT 0, col11 INTEGER DEFAULT 0, col12 INTEGER DEFAULT 0, col13 INTEGER DEFAULT 0, col14 INTEGER DEFAULT 0, col15 INTEGER DEFAULT 0, col16 INTEGER DEFAULT 0, col17 INTEGER DEFAULT 0, col18 INTEGER DEFAULT 0, col19 INTEGER DEFAULT 0, col20 INTEGER DEFAULT 0, col21 INTEGER DEFAULT 0, col22 INTEGER DEFAULT 0, col23 INTEGER DEFAULT 0, col24 INTEGER DEFAULT 0, col25 INTEGER DEFAULT 0, col26 INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, idle INTEGER DEFAULT 0, shunting INTEGER DEFAULT 0, limitation INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE udr_work(_id INTEGER PRIMARY KEY , haul_id INTEGER, loco_id INTEGER DEFAULT 0, col5 INTEGER DEFAULT 0, col6 INTEGER DEFAULT 0, col7 INTEGER DEFAULT 0, col8 INTEGER DEFAULT 0, col9 INTEGER DEFAULT 0, col10 INTEGER DEFAULT 0, col11 INTEGER DEFAULT 0, col12 INTEGER DEFAULT 0, col13 INTEGER DEFAULT 0, col14 INTEGER DEFAULT 0, col15 INTEGER DEFAULT 0, col16 INTEGER DEFAULT 0, col17 INTEGER DEFAULT 0, col18 INTEGER DEFAULT 0, col19 INTEGER DEFAULT 0, col20 INTEGER DEFAULT 0, col21 INTEGER DEFAULT 0, col22 INTEGER DEFAULT 0, col23 INTEGER DEFAULT 0, col24 INTEGER DEFAULT 0, col25 INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, idle INTEGER DEFAULT 0, shunting INTEGER DEFAULT 0, limitation INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE custom_branch(_id INTEGER PRIMARY KEY AUTOINCREMENT , branch_name TEXT, updated INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE custom_depot(_id INTEGER PRIMARY KEY AUTOINCREMENT , depot_name TEXT, depot_code TEXT, branch_id INTEGER, updated INTEGER DEFAULT 0, time_zone INTEGER DEFAULT 0, name TEXT,  FOREIGN KEY (branch_id) REFERENCES branches(_id));";
        db.execSQL(query);

        // user_data defaults _id to 1, and setUserData always writes _id 1, which keeps the table
        // to a single row.
        query = "CREATE TABLE user_data(_id INTEGER PRIMARY KEY  DEFAULT 1, depot_id INTEGER DEFAULT 0, custom INTEGER DEFAULT 0, background_img TEXT, topic TEXT, time_offset INTEGER DEFAULT 0, traction INTEGER DEFAULT 0);";
        db.execSQL(query);

        // One row per month, identified by year and a text month, with a column for each of up to
        // 31 days. cut_time_alt below has the identical layout.
        query = "CREATE TABLE cur_time(_id INTEGER PRIMARY KEY , year INTEGER DEFAULT 0, month TEXT, day1 INTEGER DEFAULT 0, day2 INTEGER DEFAULT 0, day3 INTEGER DEFAULT 0, day4 INTEGER DEFAULT 0, day5 INTEGER DEFAULT 0, day6 INTEGER DEFAULT 0, day7 INTEGER DEFAULT 0, day8 INTEGER DEFAULT 0, day9 INTEGER DEFAULT 0, day10 INTEGER DEFAULT 0, day11 INTEGER DEFAULT 0, day12 INTEGER DEFAULT 0, day13 INTEGER DEFAULT 0, day14 INTEGER DEFAULT 0, day15 INTEGER DEFAULT 0, day16 INTEGER DEFAULT 0, day17 INTEGER DEFAULT 0, day18 INTEGER DEFAULT 0, day19 INTEGER DEFAULT 0, day20 INTEGER DEFAULT 0, day21 INTEGER DEFAULT 0, day22 INTEGER DEFAULT 0, day23 INTEGER DEFAULT 0, day24 INTEGER DEFAULT 0, day25 INTEGER DEFAULT 0, day26 INTEGER DEFAULT 0, day27 INTEGER DEFAULT 0, day28 INTEGER DEFAULT 0, day29 INTEGER DEFAULT 0, day30 INTEGER DEFAULT 0, day31 INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE cut_time_alt(_id INTEGER PRIMARY KEY , year INTEGER DEFAULT 0, month TEXT, day1 INTEGER DEFAULT 0, day2 INTEGER DEFAULT 0, day3 INTEGER DEFAULT 0, day4 INTEGER DEFAULT 0, day5 INTEGER DEFAULT 0, day6 INTEGER DEFAULT 0, day7 INTEGER DEFAULT 0, day8 INTEGER DEFAULT 0, day9 INTEGER DEFAULT 0, day10 INTEGER DEFAULT 0, day11 INTEGER DEFAULT 0, day12 INTEGER DEFAULT 0, day13 INTEGER DEFAULT 0, day14 INTEGER DEFAULT 0, day15 INTEGER DEFAULT 0, day16 INTEGER DEFAULT 0, day17 INTEGER DEFAULT 0, day18 INTEGER DEFAULT 0, day19 INTEGER DEFAULT 0, day20 INTEGER DEFAULT 0, day21 INTEGER DEFAULT 0, day22 INTEGER DEFAULT 0, day23 INTEGER DEFAULT 0, day24 INTEGER DEFAULT 0, day25 INTEGER DEFAULT 0, day26 INTEGER DEFAULT 0, day27 INTEGER DEFAULT 0, day28 INTEGER DEFAULT 0, day29 INTEGER DEFAULT 0, day30 INTEGER DEFAULT 0, day31 INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE TABLE train_numbers(_id INTEGER PRIMARY KEY , begin_number INTEGER DEFAULT 0, end_number INTEGER DEFAULT 0, description TEXT);";
        db.execSQL(query);

        query = "CREATE TABLE loco_on_haul(_id INTEGER PRIMARY KEY , haul INTEGER, loco_id INTEGER DEFAULT 0, traffic_type INTEGER);";
        db.execSQL(query);

        // idle_stations rows belong to a train_list row through train_id, and the
        // delete_station_list trigger removes them with that row. on_station defaults to 1 for new
        // rows.
        query = "CREATE TABLE idle_stations(_id INTEGER PRIMARY KEY AUTOINCREMENT , train_id INTEGER, station_order INTEGER, station_name TEXT, time_departure INTEGER, time_arrival INTEGER, on_station INTEGER DEFAULT 1, station_id INTEGER DEFAULT 0);";

        db.execSQL(query);

        // Views and triggers come last because they name tables that must already exist.
        createViewsAndTriggers(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query;
        if (oldVersion == 20) {
            /**
             * Обновление базы до версии 21
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 21 version --- ");
            db.beginTransaction();
            try {
                // Dropping hauls discards all its rows; the table is recreated empty with that
                // version's columns.
                db.execSQL("DROP TABLE IF EXISTS hauls");
                query = "CREATE TABLE hauls(_id INTEGER PRIMARY KEY , haul TEXT, length_of_haul INTEGER, depot_id INTEGER, haul_type INTEGER, updated INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 21");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                // Rethrowing, rather than swallowing the exception, is what lets the enclosing
                // transaction roll back and keeps the file at its old version.
                throw e;
            } finally {
                db.endTransaction();
            }
            // Moving oldVersion forward is what makes the next block run; without it the chain
            // would stop here.
            oldVersion = 21;
        }
        if (oldVersion == 21) {
            /**
             * Обновление базы до версии 22
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 22 version --- ");
            db.beginTransaction();
            try {
                // ADD COLUMN with a DEFAULT fills every existing row with that default, so old
                // train_list rows read 0 in the new columns.
                query = "ALTER TABLE train_list ADD COLUMN manual_calc INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN haul_length INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN udr INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN sum_stat_tolk INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN gateaway INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 22");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 22;
        }
        if (oldVersion == 22) {
            /**
             * Обновление базы до версии 23
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 23 version --- ");
            db.beginTransaction();
            try {
                query = "CREATE TABLE udr_reserve(_id INTEGER PRIMARY KEY , haul_id INTEGER, line INTEGER, udr_res INTEGER);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 23");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 23;
        }
        if (oldVersion == 23) {
            /**
             * Обновление базы до версии 24
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 24 version --- ");
            db.beginTransaction();
            try {
                query = "ALTER TABLE depot ADD COLUMN time_zone INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE udr_cargo ADD COLUMN gateaway INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE udr_cargo ADD COLUMN idle INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE udr_cargo ADD COLUMN shunting INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE udr_cargo ADD COLUMN limitation INTEGER DEFAULT 0";
                db.execSQL(query);

                // DROP TABLE IF EXISTS does nothing when the table is absent, so this step works
                // whether or not the file ever had additional_op.
                db.execSQL("DROP TABLE IF EXISTS additional_op");

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 24");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 24;
        }
        if (oldVersion == 24) {
            /**
             * Обновление базы до версии 25
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 25 version --- ");
            db.beginTransaction();
            try {
                query = "CREATE TABLE udr_pass(_id INTEGER PRIMARY KEY , haul_id INTEGER, loco_id INTEGER DEFAULT 0, col5 INTEGER DEFAULT 0, col6 INTEGER DEFAULT 0, col7 INTEGER DEFAULT 0, col8 INTEGER DEFAULT 0, col9 INTEGER DEFAULT 0, col10 INTEGER DEFAULT 0, col11 INTEGER DEFAULT 0, col12 INTEGER DEFAULT 0, col13 INTEGER DEFAULT 0, col14 INTEGER DEFAULT 0, col15 INTEGER DEFAULT 0, col16 INTEGER DEFAULT 0, col17 INTEGER DEFAULT 0, col18 INTEGER DEFAULT 0, col19 INTEGER DEFAULT 0, col20 INTEGER DEFAULT 0, col21 INTEGER DEFAULT 0, col22 INTEGER DEFAULT 0, col23 INTEGER DEFAULT 0, col24 INTEGER DEFAULT 0, col25 INTEGER DEFAULT 0, col26 INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, idle INTEGER DEFAULT 0, shunting INTEGER DEFAULT 0, limitation INTEGER DEFAULT 0);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 25");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 25;
        }
        if (oldVersion == 25) {
            /**
             * Обновление базы до версии 26
             */

            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 26 version --- ");
            db.beginTransaction();
            try {

                query = "CREATE TABLE udr_work(_id INTEGER PRIMARY KEY , haul_id INTEGER, loco_id INTEGER DEFAULT 0, col5 INTEGER DEFAULT 0, col6 INTEGER DEFAULT 0, col7 INTEGER DEFAULT 0, col8 INTEGER DEFAULT 0, col9 INTEGER DEFAULT 0, col10 INTEGER DEFAULT 0, col11 INTEGER DEFAULT 0, col12 INTEGER DEFAULT 0, col13 INTEGER DEFAULT 0, col14 INTEGER DEFAULT 0, col15 INTEGER DEFAULT 0, col16 INTEGER DEFAULT 0, col17 INTEGER DEFAULT 0, col18 INTEGER DEFAULT 0, col19 INTEGER DEFAULT 0, col20 INTEGER DEFAULT 0, col21 INTEGER DEFAULT 0, col22 INTEGER DEFAULT 0, col23 INTEGER DEFAULT 0, col24 INTEGER DEFAULT 0, col25 INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, idle INTEGER DEFAULT 0, shunting INTEGER DEFAULT 0, limitation INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "CREATE TABLE custom_branch(_id INTEGER PRIMARY KEY AUTOINCREMENT , branch_name TEXT, updated INTEGER DEFAULT 0);";
                db.execSQL(query);

                // custom_depot is created here without the name column. The 34-to-35 step adds it,
                // and onCreate already includes it.
                query = "CREATE TABLE custom_depot(_id INTEGER PRIMARY KEY AUTOINCREMENT , depot_name TEXT, depot_code TEXT, branch_id INTEGER, updated INTEGER DEFAULT 0, time_zone INTEGER DEFAULT 0,  FOREIGN KEY (branch_id) REFERENCES branches(_id));";
                db.execSQL(query);

                query = "CREATE TABLE custom_hauls(_id INTEGER PRIMARY KEY AUTOINCREMENT , haul TEXT, length_of_haul INTEGER, depot_id INTEGER, haul_type INTEGER, updated INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "CREATE TABLE custom_loco(_id INTEGER PRIMARY KEY AUTOINCREMENT , line TEXT, sections INTEGER, updated INTEGER DEFAULT 0);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 26");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 26;
        }
        if (oldVersion == 26) {
            /**
             * Обновление базы до версии 27
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 27 version --- ");
            db.beginTransaction();
            try {

                // user_data starts without time_offset and traction. The 30-to-31 step adds
                // time_offset and the 32-to-33 step adds traction.
                query = "CREATE TABLE user_data(_id INTEGER PRIMARY KEY  DEFAULT 1, depot_id INTEGER DEFAULT 0, custom INTEGER DEFAULT 0, background_img TEXT, topic TEXT);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 27");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            // Runs after this block's own transaction has ended but still inside the outer upgrade
            // transaction. It needs user_data to exist, and a file with no usable common_table row
            // leaves user_data empty.
            initUserData(db);
            oldVersion = 27;
        }
        if (oldVersion == 27) {
            /**
             * Обновление базы до версии 28
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 28 version --- ");
            db.beginTransaction();
            try {
                query = "CREATE TABLE cur_time(_id INTEGER PRIMARY KEY , year INTEGER DEFAULT 0, month TEXT, day1 INTEGER DEFAULT 0, day2 INTEGER DEFAULT 0, day3 INTEGER DEFAULT 0, day4 INTEGER DEFAULT 0, day5 INTEGER DEFAULT 0, day6 INTEGER DEFAULT 0, day7 INTEGER DEFAULT 0, day8 INTEGER DEFAULT 0, day9 INTEGER DEFAULT 0, day10 INTEGER DEFAULT 0, day11 INTEGER DEFAULT 0, day12 INTEGER DEFAULT 0, day13 INTEGER DEFAULT 0, day14 INTEGER DEFAULT 0, day15 INTEGER DEFAULT 0, day16 INTEGER DEFAULT 0, day17 INTEGER DEFAULT 0, day18 INTEGER DEFAULT 0, day19 INTEGER DEFAULT 0, day20 INTEGER DEFAULT 0, day21 INTEGER DEFAULT 0, day22 INTEGER DEFAULT 0, day23 INTEGER DEFAULT 0, day24 INTEGER DEFAULT 0, day25 INTEGER DEFAULT 0, day26 INTEGER DEFAULT 0, day27 INTEGER DEFAULT 0, day28 INTEGER DEFAULT 0, day29 INTEGER DEFAULT 0, day30 INTEGER DEFAULT 0, day31 INTEGER DEFAULT 0);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 28");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 28;
        }
        if (oldVersion == 28) {
            /**
             * Обновление базы до версии 29
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 29 version --- ");
            db.beginTransaction();
            try {
                query = "CREATE TABLE train_numbers(_id INTEGER PRIMARY KEY , begin_number INTEGER DEFAULT 0, end_number INTEGER DEFAULT 0, description TEXT);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 29");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 29;
        }
        if (oldVersion == 29) {
            /**
             * Обновление базы до версии 30
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 30 version --- ");
            db.beginTransaction();
            try {
                // Once these columns exist, the rest of this step copies data into them. That
                // copying runs outside any block-level transaction but inside the one around
                // onUpgrade.
                query = "ALTER TABLE common_table ADD COLUMN img1 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN img2 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN img3 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN num_lok INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN haul INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN st_start TEXT";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN st_end TEXT";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN train_ud INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN whole_uch INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 30");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }

            ContentValues values = new ContentValues();

            // Copies num_lok from train_list onto common_table. For each common_table timestamp
            // that has a train_list row with num_lok above 0, one such row's num_lok is written to
            // the common_table row with the same timestamp. Rows are matched on yavka_time_stamp
            // because common_id does not exist until the next step. When several train_list rows
            // qualify, GROUP BY lets SQLite pick which one supplies the value.
            query = "SELECT common_table.yavka_time_stamp, train_list.num_lok"
                    + " FROM common_table, train_list"
                    + " WHERE common_table.yavka_time_stamp = train_list.yavka_time_stamp"
                    + " AND train_list.num_lok > 0 GROUP BY common_table.yavka_time_stamp";
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String num_lok = c.getString(c.getColumnIndex("num_lok"));
                    long yavka_time = c.getLong(c.getColumnIndex("yavka_time_stamp"));
                    values.put("num_lok", num_lok);
                    // The where clause is built by concatenating a long read from the database, so
                    // it contains only digits and possibly a minus sign.
                    db.update(Tables.COMMON_TABLE, values, "yavka_time_stamp = " + yavka_time, null);
                    values.clear();
                }
                c.close();
            }

            // Copies each common_table row's uchastok onto every train_list row with the same
            // yavka_time_stamp. If two common_table rows share a timestamp, the one read later
            // decides the value.
            query = "SELECT yavka_time_stamp, uchastok FROM common_table";
            c = db.rawQuery(query, null);
            if (c != null) {
                while (c.moveToNext()) {
                    long yavka_time = c.getLong(c.getColumnIndex("yavka_time_stamp"));
                    int uch = c.getInt(c.getColumnIndex("uchastok"));
                    values.put("uchastok", uch);
                    db.update(Tables.TRAIN_LIST, values, "yavka_time_stamp = " + yavka_time, null);
                    values.clear();
                }
                c.close();
            }

            // For each common_table row with passenger = 1, inserts a train_list row carrying type
            // 9 and that timestamp, with every other column taking its default. The step that
            // follows then sees this row like any other train_list row of that timestamp.
            query = "SELECT yavka_time_stamp FROM common_table WHERE passenger = 1";
            c = db.rawQuery(query, null);
            if (c != null) {
                while (c.moveToNext()) {
                    long yavka_time = c.getLong(c.getColumnIndex("yavka_time_stamp"));
                    values.put("type", 9);
                    values.put("yavka_time_stamp", yavka_time);
                    db.insert(Tables.TRAIN_LIST, null, values);
                    values.clear();
                }
                c.close();
            }

            // Fills img1 to img3 with up to three distinct train types per timestamp. ORDER BY
            // keeps all rows of one timestamp together. A new timestamp resets the map and writes
            // its type to img1; later rows add a type only if it is not yet in the map, writing to
            // img2 while the map holds one entry and to img3 while it holds two. For types 2, 2,
            // 5, 7, 8 on one timestamp: img1 = 2, the second 2 is skipped, img2 = 5, img3 = 7, and
            // 8 is ignored because the map is full.
            query = "SELECT common_table.yavka_time_stamp, train_list.type"
                    + " FROM common_table, train_list"
                    + " WHERE common_table.yavka_time_stamp = train_list.yavka_time_stamp"
                    + " ORDER BY common_table.yavka_time_stamp";
            c = db.rawQuery(query, null);
            if (c != null) {
                // Holds the types already written for the current timestamp; only its keys and
                // size are used, not the stored values.
                Map<Integer, Long> map = new HashMap<>();
                long curentTime, prevTime = 0;
                int type;
                while (c.moveToNext()) {
                    curentTime = c.getLong(c.getColumnIndex("yavka_time_stamp"));
                    type = c.getInt(c.getColumnIndex("type"));
                    Log.d(My_TAG, "onUpgrade: curentTime = " + curentTime);
                    Log.d(My_TAG, "onUpgrade: prevTime = " + prevTime);
                    Log.d(My_TAG, "onUpgrade: type = " + type);
                    Log.d(My_TAG, "onUpgrade: mapSize = " + map.size());
                    Log.d(My_TAG, "onUpgrade: map " + map.toString());
                    if (curentTime != prevTime) {
                        Log.d(My_TAG, "onUpgrade: -----------------clear---------------");
                        map.clear();
                        values.put("img1", type);
                        map.put(type, curentTime);
                        db.update(Tables.COMMON_TABLE, values, "yavka_time_stamp = " + curentTime, null);
                        prevTime = curentTime;
                    } else {
                        if (!map.containsKey(type)) {
                            if (map.size() < 2) {
                                values.put("img2", type);
                                map.put(type, curentTime);
                                db.update(Tables.COMMON_TABLE, values, "yavka_time_stamp = " + curentTime, null);
                            } else if (map.size() < 3) {
                                values.put("img3", type);
                                map.put(type, curentTime);
                                db.update(Tables.COMMON_TABLE, values, "yavka_time_stamp = " + curentTime, null);
                            }
                        }
                    }
                    // values is reused across rows, so clearing it after each row keeps a column
                    // set for one row from being written again in the next update.
                    values.clear();

                }
                c.close();
            }

            oldVersion = 30;
        }
        // Adds the id-based link columns and several norm and time columns, drops udr, and creates
        // the custom station tables and loco_on_haul. The data copy after this transaction then
        // fills common_id.
        if (oldVersion == 30) {
            /**
             * Обновление базы до версии 31
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 31 version --- ");
            db.beginTransaction();
            try {
                query = "ALTER TABLE train_list ADD COLUMN common_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN st_start_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN st_end_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE train_list ADD COLUMN pass_in_loco INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE user_data ADD COLUMN time_offset  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN time_offset  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN notes  TEXT";
                db.execSQL(query);

                query = "ALTER TABLE hauls ADD COLUMN weight_norm  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE hauls ADD COLUMN train_length_norm  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE hauls ADD COLUMN speed_norm  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE hauls ADD COLUMN st_from_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE hauls ADD COLUMN st_to_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE hauls ADD COLUMN shoulder_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE custom_hauls ADD COLUMN weight_norm  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE custom_hauls ADD COLUMN train_length_norm  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE custom_hauls ADD COLUMN speed_norm  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE custom_hauls ADD COLUMN st_from_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE custom_hauls ADD COLUMN st_to_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE custom_hauls ADD COLUMN shoulder_id  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE history_table ADD COLUMN night_time  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE history_table ADD COLUMN reserve_time  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE history_table ADD COLUMN heavy_and_long_train_time  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE history_table ADD COLUMN long_haul_time  INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE stations ADD COLUMN haul_flag  INTEGER DEFAULT 0";
                db.execSQL(query);

                db.execSQL("DROP TABLE IF EXISTS udr");

                query = "CREATE TABLE custom_stations(_id INTEGER PRIMARY KEY , haul_type INTEGER, station TEXT, pusher_flag INTEGER DEFAULT 0, km INTEGER, updated INTEGER DEFAULT 0, haul_flag INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "CREATE TABLE custom_stations_on_shoulder(_id INTEGER PRIMARY KEY AUTOINCREMENT , shoulder_id INTEGER, station_id INTEGER);";
                db.execSQL(query);

                query = "CREATE TABLE statons_on_shoulder(_id INTEGER PRIMARY KEY AUTOINCREMENT , shoulder_id INTEGER, station_id INTEGER);";
                db.execSQL(query);

                query = "CREATE TABLE loco_on_haul(_id INTEGER PRIMARY KEY , haul INTEGER, loco_id INTEGER DEFAULT 0, traffic_type INTEGER);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 31");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }

            //Заполняем таблицу train_list данными COMMON_ID обновляем внешний ключ для таблицы с составами,
            //что бы удалял данные из неё при удалении временной строки из общей таблицы
            query = "select common_table._id, common_table.yavka_time_stamp from common_table"
                    + " join train_list on common_table.yavka_time_stamp = train_list.yavka_time_stamp";
            // Backfills train_list.common_id. Each common_table row that shares a yavka_time_stamp
            // with train_list rows writes its _id into all of them; for example, common_table row
            // 12 with timestamp 1000 sets common_id 12 on every train_list row stamped 1000. If
            // two common_table rows share a timestamp, the last one processed decides the value.
            Cursor c = db.rawQuery(query, null);

            if (c != null) {
                Log.d(My_TAG, "onUpgrade: Cursor true");
                ContentValues values = new ContentValues();
                // The updates run in one nested transaction, so a failure partway rolls back this
                // backfill together with the whole upgrade.
                db.beginTransaction();
                try {
                    while (c.moveToNext()) {
                        long common_id = c.getLong(c.getColumnIndex("_id"));
                        long yavka_time = c.getLong(c.getColumnIndex("yavka_time_stamp"));
                        values.put("common_id", common_id);
                        db.update(Tables.TRAIN_LIST, values, "yavka_time_stamp = " + yavka_time, null);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.w(My_TAG, "onUdate data failed");
                    e.printStackTrace();
                    throw e;
                } finally {
                    db.endTransaction();
                }
                c.close();
            }

            oldVersion = 31;
        }
        if (oldVersion == 31) {
            /**
             * Обновление базы до версии 32
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 32 version --- ");

            // Rebuilds common_table without uchastok, uchastok_name, passenger, reverse and
            // day_separator_time_stamp. The rows are copied into a temporary table, and the
            // original is dropped, recreated with the reduced columns and refilled, because ALTER
            // TABLE on older SQLite versions cannot drop a column. _id values are copied
            // unchanged, so the common_id links in train_list stay valid.
            db.beginTransaction();
            try {
                /**
                 * Вспомогательная таблица
                 */
                query = "CREATE TEMPORARY TABLE trip_table_tmp (_id INTEGER PRIMARY KEY AUTOINCREMENT , uchastok INTEGER DEFAULT 0, uchastok_name TEXT, passenger INTEGER DEFAULT 0, reverse INTEGER DEFAULT 0, yavka_time_stamp INTEGER, sdacha_time_stamp INTEGER, day_separator_time_stamp INTEGER, work_time INTEGER, fuel_range INTEGER DEFAULT 0, depot_id INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, waybill_number INTEGER, fuel_range_fact INTEGER, fuel_start_a INTEGER DEFAULT 0, fuel_start_b INTEGER DEFAULT 0, fuel_start_c INTEGER DEFAULT 0, fuel_end_a INTEGER DEFAULT 0, fuel_end_b INTEGER DEFAULT 0, fuel_end_c INTEGER DEFAULT 0, plot_start INTEGER DEFAULT 0, plot_end INTEGER DEFAULT 0, num_lok TEXT, img1 INTEGER DEFAULT 0, img2 INTEGER DEFAULT 0, img3 INTEGER DEFAULT 0, time_offset INTEGER DEFAULT 0, notes TEXT);";
                db.execSQL(query);

                // INSERT ... SELECT copies by position, so the select list must follow the column
                // order of trip_table_tmp exactly.
                query = "INSERT INTO trip_table_tmp SELECT _id, uchastok, uchastok_name, passenger, reverse, yavka_time_stamp, sdacha_time_stamp, day_separator_time_stamp, work_time, fuel_range, depot_id, deleted, waybill_number, fuel_range_fact, fuel_start_a, fuel_start_b, fuel_start_c, fuel_end_a, fuel_end_b, fuel_end_c, plot_start, plot_end, num_lok, img1, img2, img3, time_offset, notes FROM common_table;";
                db.execSQL(query);

                //Удаляем таблицу, создаём новую и переносим в неё данные, удаляя вспомогательную
                db.execSQL("DROP TABLE common_table");

                query = "CREATE TABLE common_table (_id INTEGER PRIMARY KEY AUTOINCREMENT , yavka_time_stamp INTEGER, sdacha_time_stamp INTEGER, work_time INTEGER, fuel_range INTEGER DEFAULT 0, depot_id INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, waybill_number INTEGER, fuel_range_fact INTEGER, fuel_start_a INTEGER DEFAULT 0, fuel_start_b INTEGER DEFAULT 0, fuel_start_c INTEGER DEFAULT 0, fuel_end_a INTEGER DEFAULT 0, fuel_end_b INTEGER DEFAULT 0, fuel_end_c INTEGER DEFAULT 0, plot_start INTEGER DEFAULT 0, plot_end INTEGER DEFAULT 0, num_lok TEXT, img1 INTEGER DEFAULT 0, img2 INTEGER DEFAULT 0, img3 INTEGER DEFAULT 0, time_offset INTEGER DEFAULT 0, notes TEXT);";
                db.execSQL(query);

                // Again positional: the select list matches the new common_table's column order
                // and leaves out the five removed columns.
                query = "INSERT INTO common_table SELECT _id, yavka_time_stamp, sdacha_time_stamp, work_time, fuel_range, depot_id, deleted, waybill_number, fuel_range_fact, fuel_start_a, fuel_start_b, fuel_start_c, fuel_end_a, fuel_end_b, fuel_end_c, plot_start, plot_end, num_lok, img1, img2, img3, time_offset, notes FROM trip_table_tmp;";
                db.execSQL(query);

                query = "DROP TABLE trip_table_tmp;";
                db.execSQL(query);

                // transit is added after the refill, so every existing row takes its default of 0.
                query = "ALTER TABLE common_table ADD COLUMN transit INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(My_TAG, "onUpdate data failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 32;
        }
        // Shifts stored timestamps by the depot time zone, then adds fuel, energy and section
        // columns plus user_data.traction. The zone is read from depot or custom_depot according
        // to the user's custom flag, taking the last row the cursor returns from that whole table.
        // With no rows the zone stays 0 and correctTime changes nothing. Both reads happen before
        // this block's transaction opens.
        if (oldVersion == 32) {
            /**
             * Обновление базы до версии 33
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 33 version --- ");

            boolean isUserCustom = isUserCustom(db);
            String table = isUserCustom ? Tables.CUSTOM_DEPOT : Tables.DEPOT;

            Cursor c = db.query(table, new String[]{"time_zone"}, null, null, null, null, null);
            int time_zone = 0;
            if (c != null) {
                while (c.moveToNext()) {
                    time_zone = c.getInt(c.getColumnIndex("time_zone"));
                }
                c.close();
            }

            db.beginTransaction();
            try {
                correctTime(db, time_zone);

                query = "ALTER TABLE common_table ADD COLUMN fuel_start_d INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN fuel_end_d INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_1 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_2 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_3 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_4 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_recuperation_1 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_recuperation_2 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_recuperation_3 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_start_recuperation_4 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_1 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_2 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_3 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_4 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_recuperation_1 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_recuperation_2 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_recuperation_3 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_end_recuperation_4 INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_error INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_heating_start INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN energy_heating_end INTEGER DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE common_table ADD COLUMN setcions_amount INTEGER DEFAULT 0";
                db.execSQL(query);

                // Existing rows get 3 sections, while rows inserted later get the column default
                // of 0 unless the caller sets a value.
                query = "UPDATE common_table SET setcions_amount = 3";
                db.execSQL(query);

                query = "ALTER TABLE user_data ADD COLUMN traction INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(My_TAG, "onUpdate data failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 33;
        }
        if (oldVersion == 33) {
            /**
             * Обновление базы до версии 34
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 34 version --- ");

            db.beginTransaction();
            try {
                query = "ALTER TABLE common_table ADD COLUMN error_state INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(My_TAG, "onUpdate data failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 34;
        }
        // Reshapes the station data. station_on_haul is created, and stations is rebuilt with only
        // _id, station and updated, where the copy resets updated to 0. The custom flag read
        // beforehand then decides which tables survive. For a custom user, the custom station
        // links are copied into station_on_haul with pusher_flag 1, and custom_hauls and
        // custom_stations replace hauls and stations by rename. Otherwise the custom tables are
        // dropped. Both depot tables then gain the name column.
        if (oldVersion == 34) {
            /**
             * Обновление базы до версии 35
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 35 version --- ");

            boolean isUserCustom = isUserCustom(db);

            db.beginTransaction();
            try {

                /**
                 * Создаем таблицу для станций
                 */
                query = "CREATE TABLE station_on_haul (_id INTEGER PRIMARY KEY AUTOINCREMENT , station_id INTEGER, haul_id INTEGER, km INTEGER, pusher_flag INTEGER);";
                db.execSQL(query);

                db.execSQL("DROP TABLE IF EXISTS stations_on_shoulder");

                /**
                 * Создаем таблицу станций без участков
                 */
                db.execSQL("ALTER TABLE stations RENAME TO trip_table_tmp");
                query = "CREATE TABLE stations(_id  INTEGER PRIMARY KEY , station TEXT, updated INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "INSERT INTO stations SELECT _id, station, 0 FROM trip_table_tmp";
                db.execSQL(query);

                db.execSQL("DROP TABLE IF EXISTS trip_table_tmp");

                if (isUserCustom) {
                    Log.d(My_TAG, "onUpgrade: customchik");
                    // Each link row keeps its _id, shoulder_id becomes haul_id, and km comes from
                    // the joined custom station. Links whose station is missing from
                    // custom_stations are dropped by the join.
                    query = "INSERT INTO station_on_haul SELECT custom_stations_on_shoulder._id, station_id, shoulder_id, custom_stations.km, 1"
                            + " FROM custom_stations_on_shoulder"
                            + " JOIN custom_stations ON custom_stations_on_shoulder.station_id = custom_stations._id";
                    db.execSQL(query);

                    db.execSQL("DROP TABLE IF EXISTS custom_stations_on_shoulder");

                    db.execSQL("DROP TABLE IF EXISTS hauls");
                    db.execSQL("ALTER TABLE custom_hauls RENAME TO hauls");

                    // The stations table just rebuilt is discarded here, and custom_stations, with
                    // its own columns, takes its name. The 36-to-37 step later rebuilds it to the
                    // standard shape.
                    db.execSQL("DROP TABLE IF EXISTS stations");
                    db.execSQL("ALTER TABLE custom_stations RENAME TO stations");
                } else {
                    db.execSQL("DROP TABLE IF EXISTS custom_hauls");

                    db.execSQL("DROP TABLE IF EXISTS custom_stations");
                }

                query = "ALTER TABLE depot ADD COLUMN name  TEXT";
                db.execSQL(query);

                query = "ALTER TABLE custom_depot ADD COLUMN name TEXT";
                db.execSQL(query);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(My_TAG, "onUpdate data failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 35;
        }
        if (oldVersion == 35) {
            /**
             * Обновление базы до версии 36
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 36 version --- ");
            db.beginTransaction();
            try {
                query = "CREATE TABLE cut_time_alt(_id INTEGER PRIMARY KEY , year INTEGER DEFAULT 0, month TEXT, day1 INTEGER DEFAULT 0, day2 INTEGER DEFAULT 0, day3 INTEGER DEFAULT 0, day4 INTEGER DEFAULT 0, day5 INTEGER DEFAULT 0, day6 INTEGER DEFAULT 0, day7 INTEGER DEFAULT 0, day8 INTEGER DEFAULT 0, day9 INTEGER DEFAULT 0, day10 INTEGER DEFAULT 0, day11 INTEGER DEFAULT 0, day12 INTEGER DEFAULT 0, day13 INTEGER DEFAULT 0, day14 INTEGER DEFAULT 0, day15 INTEGER DEFAULT 0, day16 INTEGER DEFAULT 0, day17 INTEGER DEFAULT 0, day18 INTEGER DEFAULT 0, day19 INTEGER DEFAULT 0, day20 INTEGER DEFAULT 0, day21 INTEGER DEFAULT 0, day22 INTEGER DEFAULT 0, day23 INTEGER DEFAULT 0, day24 INTEGER DEFAULT 0, day25 INTEGER DEFAULT 0, day26 INTEGER DEFAULT 0, day27 INTEGER DEFAULT 0, day28 INTEGER DEFAULT 0, day29 INTEGER DEFAULT 0, day30 INTEGER DEFAULT 0, day31 INTEGER DEFAULT 0);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 36");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 36;
        }
        // Rebuilds hauls, stations and station_on_haul through trip_table_tmp into fixed
        // AUTOINCREMENT layouts, keeping _id values. Only the listed columns are copied, so extra
        // columns left by renamed custom tables are dropped. The reverse column, removed from
        // common_table by the 31-to-32 step, is added back only when isColumnExists reports it
        // absent; that check runs before the transaction.
        if (oldVersion == 36) {
            /**
             * Обновление базы до версии 37
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 37 version --- ");

            boolean isColumnExist = isColumnExists(db, Tables.COMMON_TABLE, "reverse");

            db.beginTransaction();
            try {
                // Each rebuild follows the same four steps: create trip_table_tmp in the target
                // shape, copy the rows, drop the original, and rename the copy. The name
                // trip_table_tmp is free again after each rename, which is why it can be used
                // three times here.
                query = "CREATE TABLE trip_table_tmp(_id INTEGER PRIMARY KEY AUTOINCREMENT , haul TEXT, length_of_haul INTEGER, depot_id INTEGER, haul_type INTEGER, updated INTEGER DEFAULT 0, gateaway INTEGER DEFAULT 0, weight_norm INTEGER, train_length_norm INTEGER, speed_norm INTEGER, st_from_id INTEGER, st_to_id INTEGER, shoulder_id INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "INSERT INTO trip_table_tmp SELECT _id, haul, length_of_haul, depot_id, haul_type, updated, gateaway, weight_norm, train_length_norm, speed_norm, st_from_id, st_to_id, shoulder_id FROM hauls";
                db.execSQL(query);

                query = "DROP TABLE hauls";
                db.execSQL(query);

                query = "ALTER TABLE trip_table_tmp RENAME TO hauls";
                db.execSQL(query);

                query = "CREATE TABLE trip_table_tmp(_id INTEGER PRIMARY KEY AUTOINCREMENT , station TEXT, updated INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "INSERT INTO trip_table_tmp SELECT _id, station, updated FROM stations";
                db.execSQL(query);

                query = "DROP TABLE stations";
                db.execSQL(query);

                query = "ALTER TABLE trip_table_tmp RENAME TO stations";
                db.execSQL(query);

                query = "CREATE TABLE trip_table_tmp(_id INTEGER PRIMARY KEY AUTOINCREMENT , station_id INTEGER, haul_id INTEGER, km INTEGER, pusher_flag INTEGER DEFAULT 0);";
                db.execSQL(query);

                query = "INSERT INTO trip_table_tmp SELECT _id, station_id, haul_id, km, pusher_flag FROM station_on_haul";
                db.execSQL(query);

                query = "DROP TABLE station_on_haul";
                db.execSQL(query);

                query = "ALTER TABLE trip_table_tmp RENAME TO station_on_haul";
                db.execSQL(query);

                // Adding a column that already exists would throw and roll back the whole upgrade,
                // so the earlier check decides whether this runs.
                if (!isColumnExist) {
                    query = "ALTER TABLE common_table ADD COLUMN reverse INTEGER DEFAULT 0";
                    db.execSQL(query);
                }

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 37");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }

            oldVersion = 37;
        }
        if (oldVersion == 37) {
            /**
             * Обновление базы до версии 38
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 38 version --- ");
            db.beginTransaction();
            try {
                query = "ALTER TABLE common_table ADD COLUMN payment INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 38");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 38;
        }
        if (oldVersion == 38) {
            /**
             * Обновление базы до версии 39
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 39 version --- ");
            db.beginTransaction();
            try {
                query = "ALTER TABLE history_table ADD COLUMN payment_month INTEGER DEFAULT 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 39");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 39;
        }
        if (oldVersion == 39) {
            /**
             * Обновление базы до версии 40
             */
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 40 version --- ");
            db.beginTransaction();
            try {
                // Created without on_station and station_id; the final step adds both columns.
                query = "CREATE TABLE idle_stations(_id INTEGER PRIMARY KEY AUTOINCREMENT , train_id INTEGER, station_order INTEGER, station_name TEXT, time_departure INTEGER, time_arrival INTEGER);";
                db.execSQL(query);

                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 41");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 40;
        }
        // Adds equipment fuel and plot columns to common_table. The explicit UPDATE leaves every
        // existing row with equip 0, the same as the column default.
        if (oldVersion == 40) {
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + " to 41 version --- ");

            db.beginTransaction();
            try {
                query = "ALTER TABLE common_table ADD COLUMN fuel_equip_a INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "ALTER TABLE common_table ADD COLUMN fuel_equip_b INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "ALTER TABLE common_table ADD COLUMN fuel_equip_c INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "ALTER TABLE common_table ADD COLUMN fuel_equip_d INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "ALTER TABLE common_table ADD COLUMN plot_equip INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "ALTER TABLE common_table ADD COLUMN equip INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "UPDATE common_table SET equip = 0";
                db.execSQL(query);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(My_TAG, "onUpdate data failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
            oldVersion = 41;
        }
        // Reached from 41 after the step above, or directly from a stored 41 or 42. The single |
        // evaluates both comparisons, which for two plain == tests gives the same result as ||.
        // oldVersion is not advanced afterwards because no later block follows.
        if (oldVersion == 41 | oldVersion == 42) {
            Log.d(My_TAG, " --- onUpgrade database from " + oldVersion + "to 43 version --- ");
            db.beginTransaction();
            try {
                query = "CREATE TABLE trip_table_tmp(_id INTEGER PRIMARY KEY AUTOINCREMENT , train_id INTEGER, station_order INTEGER, station_name TEXT, time_departure INTEGER, time_arrival INTEGER);";
                db.execSQL(query);

                // Arrival and departure values are swapped while copying
                query = "INSERT INTO trip_table_tmp SELECT _id, train_id, station_order, station_name, time_arrival, time_departure FROM idle_stations";
                db.execSQL(query);

                query = "DROP TABLE idle_stations";
                db.execSQL(query);

                // Renaming the copy restores the name held in Tables.IDLE_STATIONS. The rebuilt
                // table uses AUTOINCREMENT and keeps the old _id values.
                query = "ALTER TABLE trip_table_tmp RENAME TO idle_stations";
                db.execSQL(query);

                // Existing rows receive on_station 1 and station_id 0, first from the column
                // defaults and again from the explicit updates that follow.
                query = "ALTER TABLE idle_stations ADD COLUMN on_station INTEGER DEFAULT 1";
                db.execSQL(query);
                query = "UPDATE idle_stations SET on_station = 1";
                db.execSQL(query);
                query = "ALTER TABLE idle_stations ADD COLUMN station_id INTEGER DEFAULT 0";
                db.execSQL(query);
                query = "UPDATE idle_stations SET station_id = 0";
                db.execSQL(query);


                db.setTransactionSuccessful();
                Log.d(My_TAG, "База обновлена до версии 42");
            } catch (Exception e) {
                Log.w(My_TAG, "onUpgrade failed");
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
        }
        // Views and triggers are recreated last so they match the tables as they stand after every
        // step above. onOpen recreates them once more.
        createViewsAndTriggers(db);
    }

    /**
     * Adds time_zone hours, converted to milliseconds, to the stored timestamps of train_list and
     * common_table. Zero skips both updates, and a negative zone subtracts. For time_zone 3 the
     * offset is 3 × 60 × 60 × 1000 = 10,800,000 ms. The CASE expressions have no ELSE, so an
     * arrival or departure of 0 or less, or NULL, is stored as NULL, while the yavka and sdacha
     * stamps are shifted unconditionally.
     */
    private void correctTime(SQLiteDatabase db, long time_zone) {
        if (time_zone != 0) {
            String query;
            // time_zone is a long, so the product is computed in 64 bits. The same product in int
            // arithmetic would overflow past about 596 hours.
            long timeZoneInMilliseconds = time_zone * 60 * 60 * 1000;
            query = "UPDATE train_list SET yavka_time_stamp = yavka_time_stamp + " + timeZoneInMilliseconds
                    + ", arrival = CASE WHEN arrival > 0 THEN arrival + " + timeZoneInMilliseconds + " END "
                    + ",departure = CASE WHEN departure > 0 THEN departure + " + timeZoneInMilliseconds + " END ";
            db.execSQL(query);

            query = "UPDATE common_table SET yavka_time_stamp = yavka_time_stamp + " + timeZoneInMilliseconds
                    + ", sdacha_time_stamp = sdacha_time_stamp + " + timeZoneInMilliseconds;
            db.execSQL(query);
        }

    }

    /**
     * Public entry point that opens the database first. The two UPDATE statements are not wrapped
     * in a transaction here, so each one commits on its own.
     */
    public void correctTime(long time_zone) {
        SQLiteDatabase db = getWritableDatabase();
        correctTime(db, time_zone);
    }

    private static boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean isColumnExists = false;
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {

            // getColumnIndexOrThrow throws IllegalArgumentException if the result has no name
            // column, and the catch below then returns false. try-with-resources closes the cursor
            // either way.
            int index = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                if (c.getString(index).equals(columnName)) {
                    isColumnExists = true;
                }
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return isColumnExists;
    }

    /**
     * Recreates the history index, the two delete triggers and ten views. It runs from onCreate,
     * at the end of onUpgrade and on every onOpen. Each trigger and view is dropped and created
     * again, so the definitions written here always replace whatever the file held; the unique
     * index is only created when absent.
     */
    private void createViewsAndTriggers(SQLiteDatabase db) {
        // Creating the unique index fails if history_table already holds two rows with the same
        // year and month. Once the index exists, any insert or update that would create such a
        // pair fails. IF NOT EXISTS makes repeat runs do nothing.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS history_index ON history_table(year, month)");

        db.execSQL("DROP TRIGGER IF EXISTS delete_time_row;");
        // Deleting a common_table row deletes the train_list rows whose common_id equals its _id,
        // and those deletes in turn fire delete_station_list. For example, deleting row 7 removes
        // train_list rows 20 and 21, which carry common_id 7, and then every idle_stations row
        // with train_id 20 or 21.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_time_row AFTER DELETE ON common_table"
                + " FOR EACH ROW BEGIN "
                + " DELETE FROM train_list"
                + " WHERE common_id = OLD._id;"
                + " END");

        db.execSQL("DROP TRIGGER IF EXISTS delete_station_list;");
        // Removes a train_list row's idle_stations rows when that row goes, whether it is deleted
        // directly or through delete_time_row.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_station_list AFTER DELETE ON train_list"
                + " FOR EACH ROW BEGIN "
                + " DELETE FROM idle_stations"
                + " WHERE train_id = OLD._id;"
                + " END");

        db.execSQL("DROP VIEW IF EXISTS available_loco_cargo;");
        // Lists the distinct locomotives linked through loco_on_haul with traffic_type 1.
        // available_loco_push below is the same query for traffic_type 5.
        db.execSQL("CREATE VIEW IF NOT EXISTS available_loco_cargo"
                + " AS SELECT DISTINCT loco._id, loco.line"
                + " FROM loco"
                + " JOIN loco_on_haul ON loco._id = loco_on_haul.loco_id"
                + " WHERE loco_on_haul.traffic_type = 1;");

        db.execSQL("DROP VIEW IF EXISTS available_loco_pass;");
        // Locomotives that appear in udr_pass, one row per distinct loco and haul pair, with
        // loco_id renamed _id. The inner join leaves out udr_pass rows whose loco_id, 0 by
        // default, has no loco row. available_loc_work does the same over udr_work.
        db.execSQL("CREATE VIEW IF NOT EXISTS available_loco_pass"
                + " AS SELECT DISTINCT udr_pass.loco_id AS _id, loco.line, udr_pass.haul_id"
                + " FROM udr_pass"
                + " INNER JOIN loco ON udr_pass.loco_id = loco._id;");

        db.execSQL("DROP VIEW IF EXISTS available_loc_work;");
        db.execSQL("CREATE VIEW IF NOT EXISTS available_loc_work"
                + " AS SELECT DISTINCT udr_work.loco_id AS _id, loco.line, udr_work.haul_id"
                + " FROM udr_work"
                + " INNER JOIN loco ON udr_work.loco_id = loco._id;");

        db.execSQL("DROP VIEW IF EXISTS available_loco_push;");
        db.execSQL("CREATE VIEW IF NOT EXISTS available_loco_push"
                + " AS SELECT DISTINCT loco._id, loco.line"
                + " FROM loco"
                + " JOIN loco_on_haul ON loco._id = loco_on_haul.loco_id"
                + " WHERE loco_on_haul.traffic_type = 5;");

        db.execSQL("DROP VIEW IF EXISTS available_haul_pass;");
        // Hauls that have udr_pass rows with an existing loco, listed with the loco id and depot;
        // a haul appears once per distinct loco. The cargo variant below omits loco_id, so each of
        // its hauls appears once.
        db.execSQL("CREATE VIEW IF NOT EXISTS available_haul_pass"
                + " AS SELECT DISTINCT hauls._id, hauls.haul, udr_pass.loco_id, hauls.depot_id"
                + " FROM udr_pass"
                + " INNER JOIN hauls ON udr_pass.haul_id = hauls._id"
                + " INNER JOIN loco ON udr_pass.loco_id = loco._id;");

        db.execSQL("DROP VIEW IF EXISTS available_haul_cargo;");
        db.execSQL("CREATE VIEW IF NOT EXISTS available_haul_cargo"
                + " AS SELECT DISTINCT hauls._id, hauls.haul, hauls.depot_id"
                + " FROM udr_cargo"
                + " INNER JOIN hauls ON udr_cargo.haul_id = hauls._id"
                + " INNER JOIN loco ON udr_cargo.loco_id = loco._id;");

        db.execSQL("DROP VIEW IF EXISTS available_haul_work;");
        db.execSQL("CREATE VIEW IF NOT EXISTS available_haul_work"
                + " AS SELECT DISTINCT hauls._id, hauls.haul, udr_work.loco_id, hauls.depot_id"
                + " FROM udr_work"
                + " INNER JOIN hauls ON udr_work.haul_id = hauls._id"
                + " INNER JOIN loco ON udr_work.loco_id = loco._id;");

        db.execSQL("DROP VIEW IF EXISTS station_with_haul;");
        // Each station_on_haul row with its station and haul names. The inner joins drop links
        // whose station or haul no longer exists.
        db.execSQL("CREATE VIEW IF NOT EXISTS station_with_haul"
                + " AS SELECT station_on_haul.*, stations.station, hauls.haul"
                + " FROM station_on_haul"
                + " JOIN stations ON station_on_haul.station_id = stations._id"
                + " JOIN hauls ON station_on_haul.haul_id = hauls._id;");

        // One row per train_list row of each common_table entry, joined by common_id, with the
        // haul found through train_list.uchastok. A common_table row with three trains appears
        // three times. One with no trains, or whose trains have no matching haul, does not appear.
        // The unqualified columns resolve to common_table, the only joined table that has them.
        String query = "CREATE VIEW IF NOT EXISTS search_view"
                + " AS SELECT common_table._id, common_table.yavka_time_stamp, common_table.num_lok, deleted, sdacha_time_stamp, work_time, fuel_range, common_table.fuel_range_fact, common_table.payment, hauls.haul, hauls._id AS haul_id, train_list.type, train_list.weight"
                + " FROM common_table"
                + " JOIN train_list ON common_table._id = train_list.common_id"
                + " JOIN hauls ON train_list.uchastok = hauls._id"
                + ";";
        // The query string is only built above. The old view is dropped first so that CREATE VIEW
        // IF NOT EXISTS actually installs the new definition.
        db.execSQL("DROP VIEW IF EXISTS search_view;");
        db.execSQL(query);

        // Exposes a fixed subset of the hauls columns, leaving out updated, haul_type and
        // shoulder_id.
        query = "CREATE VIEW IF NOT EXISTS haul_view"
                + " AS SELECT hauls._id, hauls.haul, hauls.length_of_haul, hauls.depot_id, hauls.gateaway, hauls.weight_norm, hauls.train_length_norm, hauls.speed_norm, hauls.st_from_id, hauls.st_to_id"
                + " FROM hauls"
                + ";";
        db.execSQL("DROP VIEW IF EXISTS haul_view;");
        db.execSQL(query);
    }

    /**
     * Replaces the default onDowngrade, which throws, with a single Crashlytics log line. Opening
     * a file written by a newer schema therefore goes on, and SQLiteOpenHelper then records
     * version 43 in it while its tables keep the newer layout.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FirebaseCrashlytics.getInstance().log("downgrade database from old version " + oldVersion + " to new version " + newVersion);
    }

    /**
     * Runs before onCreate, onUpgrade and onOpen on each open. Turning write-ahead logging off
     * keeps the rollback journal, so committed data sits wholly in trainbook_database.db rather
     * than partly in a -wal side file.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.disableWriteAheadLogging();
        super.onConfigure(db);
    }

    /**
     * Runs after onCreate or onUpgrade when those run, so on such opens the views and triggers are
     * built twice; on ordinary opens this call is what refreshes them. The logged version is the
     * one now stored in the file.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        createViewsAndTriggers(db);
        super.onOpen(db);
        Log.d(My_TAG, mContext.getString(R.string.db_open));
        Log.d(My_TAG, "версия: " + db.getVersion());
    }

    /**
     * Logs after the superclass has closed the open database. mContext is only read here to load
     * the string.
     */
    @Override
    public void close() {
        super.close();
        Log.d(My_TAG, mContext.getString(R.string.db_close));
    }

    /**
     * Table name constants. Each must equal the literal name in the CREATE statements above, which
     * are written as plain strings. CURRENT_TIME_ALT holds cut_time_alt, the name the table is
     * actually created with.
     */
    public interface Tables {

        String COMMON_TABLE = "common_table";
        String TRAIN_LIST = "train_list";
        String HISTORY_TABLE = "history_table";
        String BRANCHES = "branches";
        String DEPOT = "depot";
        String HAULS = "hauls";
        String LOCO = "loco";
        String NORM_TIME = "norm_time";
        String TRAFFIC_TYPE = "traffic_type";
        String STATIONS = "stations";
        String STATION_ON_HAUL = "station_on_haul";
        String HAUL_PUSHER = "haul_pusher";
        String UDR_CARGO = "udr_cargo";
        String UDR_PUSHER = "udr_pusher";
        String UDR_RESERVE = "udr_reserve";
        String UDR_PASS = "udr_pass";
        String UDR_WORK = "udr_work";
        String CUSTOM_BRANCH = "custom_branch";
        String CUSTOM_DEPOT = "custom_depot";
        String USER_DATA = "user_data";
        String CURRENT_TIME = "cur_time";
        String CURRENT_TIME_ALT = "cut_time_alt";
        String TRAIN_NUMBERS = "train_numbers";
        String LOCO_ON_HAUL = "loco_on_haul";
        String IDLE_STATIONS = "idle_stations";
    }

    /**
     * View name constants matching the CREATE VIEW statements in createViewsAndTriggers.
     * AVAILABLE_LOCO_WORK holds available_loc_work, the name that view is created with.
     */
    public interface Views {

        String AVAILABLE_LOCO_CARGO = "available_loco_cargo";
        String AVAILABLE_LOCO_PASS = "available_loco_pass";
        String AVAILABLE_LOCO_WORK = "available_loc_work";
        String AVAILABLE_LOCO_PUSH = "available_loco_push";
        String AVAILABLE_HAUL_PASS = "available_haul_pass";
        String AVAILABLE_HAUL_CARGO = "available_haul_cargo";
        String AVAILABLE_HAUL_WORK = "available_haul_work";
        String STATION_WITH_HAUL = "station_with_haul";
        String SEARCH_VIEW = "search_view";
        String HAUL_VIEW = "haul_view";
    }

    /**
     * Returns the compiled schema version, not the number the open file stores. db.getVersion()
     * gives the stored number, which can differ during onUpgrade or after a downgrade.
     */
    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
