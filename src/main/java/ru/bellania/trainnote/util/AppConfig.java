/*
 * Holds app-wide constants (activity request codes, intent action strings, preference keys, log
 * tags and the database file type) plus static helpers that share no state. isNetworkAvailable
 * reads the system connectivity state and also records it as Crashlytics custom keys.
 * checkActiveInternetConnection confirms the connection with a real HTTP request. The remaining
 * helpers dump a Cursor to the log and read the time zones and traction type from the default
 * shared preferences, falling back to fixed defaults.
 */
package ru.bellania.trainnote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

/**
 * Класс хранения конфигурационных данных приложения
 */

public class AppConfig {

    public static final boolean DEBUG = true;

    /**
     * The request codes in this class (2, 3 and 5 to 17) are all distinct, so onActivityResult can
     * tell the callers apart; a new code must not reuse one of them.
     */
    public final static int HELP_REQUEST_CODE = 6;

    public final static int SETTINGS_REQUEST_CODE = 5;

    public final static String UPDATE_TIME = "update_time";

    public static final String UPDATE_PREFERENCES = "update_settings";

    /**
     * The action strings share the package prefix and differ only in their suffix, so each intent
     * action is unique.
     */
    public static final String ACTION_NEW = "ru.bellania.trainnote.action.ACTIONNEW";
    public static final String ACTION_EDIT = "ru.bellania.trainnote.action.ACTIONEDIT";
    public static final String ACTION_EDIT_HAUL = "ru.bellania.trainnote.action.ACTIONEDITHAUL";
    public static final String ACTION_GO = "ru.bellania.trainnote.action.ACTIONGO";
    public static final String ACTION_FUEL = "ru.bellania.trainnote.action.ACTIONFUEL";
    public static final String ACTION_SPRAVKA = "ru.bellania.trainnote.action.ACTIONSPRAVKA";

    public final static int TRIP_EDIT_REQUEST_CODE = 2;

    public static final String ACTION_EDIT_STATION = "ru.bellania.trainnote.action.ACTIONEDITSTATION";

    public static final String ACTION_NEW_STATION = "ru.bellania.trainnote.action.ACTIONNEWSTATION";

    public static final String ACTION_EK_PICK = "ru.bellania.trainnote.action.ACTIONEKPICK";

    public final static int CUSTOM_HAUL_EDIT_REQUEST_CODE = 3;

    public final static String MY_TAG = "MyTag";

    public final static int FUEL_FACT_REQUEST = 9;

    public final static int FUEL_REQUEST = 11;

    public final static int SPEED_REQUEST = 10;

    public final static int CUSTOM_BRANCH_REQUEST = 7;

    public final static int BRANCH_SELECT_REQUEST_CODE = 8;

    public static final String DB_MIME_TYPE = "application/vnd.sqlite3";

    public static final String DB_FILE_EXTENSION = ".db";

    public static final String EMAP_FOLDER_NAME = "emap";

    public final static int FILE_PICK_REQUEST = 12;

    public static final String ACTION_FILE_PICK = "ru.bellania.trainnote.action.ACTIONFILEPICK";

    public final static int DIR_PICK_REQUEST = 13;

    public static final String ACTION_DIR_PICK = "ru.bellania.trainnote.action.ACTIONDIRPICK";

    public final static int IDLE_TIME_REQUEST = 14;

    public final static int NEW_STATION_REQUEST = 15;

    public final static int GO_TRACK_REQUEST_CODE = 16;

    public final static int EK_PICK_REQUEST = 17;

    public static final String S_TAG = "STag" ;

    /**
     * Null ConnectivityManager returns false. Both API paths write the same "sdk version" keys, so
     * a later crash report shows which path ran and what it saw.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        NetworkInfo networkObject;
        ConnectivityManager cm =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            firebaseCrashlytics.setCustomKey("connect manager is null", true);
            firebaseCrashlytics.setCustomKey("sdk version ", Build.VERSION.SDK_INT);
            firebaseCrashlytics.setCustomKey("sdk version by version code M", Build.VERSION_CODES.M);
            return false;
        }
        // Below API 23 the code uses the older NetworkInfo call, which counts a network that is
        // still connecting as available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            networkObject = cm.getActiveNetworkInfo();
            final boolean networkObjectBoolean = networkObject != null;
            firebaseCrashlytics.setCustomKey("networkObject not null " , networkObjectBoolean);
            firebaseCrashlytics.setCustomKey("sdk version " , Build.VERSION.SDK_INT);
            firebaseCrashlytics.setCustomKey("sdk version by version code M" , Build.VERSION_CODES.M);
            if ((networkObjectBoolean)) {
                firebaseCrashlytics.setCustomKey("network type", networkObject.getTypeName());
            }

            return networkObject != null && networkObject.isConnectedOrConnecting();
        }
        // From API 23 only the transport decides the result: Wi-Fi or cellular returns true even
        // when NET_CAPABILITY_INTERNET is absent, since that flag is only logged. An Ethernet-only
        // network returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network currentNetwork = cm.getActiveNetwork();
            // With no active network, currentNetwork is null and the capabilities come back null,
            // which leads to false below.
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(currentNetwork);
            final boolean networkObjectBoolean = networkCapabilities != null;
            firebaseCrashlytics.setCustomKey("networkObject not null " , networkObjectBoolean);
            firebaseCrashlytics.setCustomKey("sdk version " , Build.VERSION.SDK_INT);
            firebaseCrashlytics.setCustomKey("sdk version by version code M" , Build.VERSION_CODES.M);
            if ((networkObjectBoolean)) {
                firebaseCrashlytics.setCustomKey("wifi net", networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                firebaseCrashlytics.setCustomKey("cel net", networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                firebaseCrashlytics.setCustomKey("net capability", networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }
            if (networkCapabilities != null) {
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) |
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            else return false;
        }
        firebaseCrashlytics.setCustomKey("networkObject not null ", false);
        firebaseCrashlytics.setCustomKey("sdk version " , Build.VERSION.SDK_INT);
        firebaseCrashlytics.setCustomKey("sdk version by version code M" , Build.VERSION_CODES.M);
        return false;


    }

    /**
     * Makes a blocking HTTP GET, so on Android it must run off the main thread. The result is true
     * only for status 200; any other status or an IOException (timeout, DNS failure) gives false.
     * The connection is wrapped for Firebase Performance monitoring.
     */
    public static boolean checkActiveInternetConnection() {
        boolean responseFlag = false;
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                    (new URL("http://www.google.com")).openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            // The 1.5 s limit covers only opening the connection; no read timeout is set here.
            urlc.setConnectTimeout(1500);
            urlc.connect();
            responseFlag = (urlc.getResponseCode() == 200);
        } catch (IOException e) {
            // no connection: report as unavailable
        } finally {
            // Runs on success and on failure, so the connection is released on both paths.
            if (urlc != null) urlc.disconnect();
        }
        return responseFlag;
    }

    /**
     * Writes each row at debug level as "column = value; " pairs, e.g. "_id = 3; name = Tula; ".
     * It moves the cursor and leaves it past the last row, so callers must reposition it before
     * reading again. An empty cursor logs only "Start logging".
     */
    public static void logCursor(Cursor cursor) {
        String logTag = "LogCursor";
        Log.d(logTag, "Start logging");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String[] columnNames = cursor.getColumnNames();
                    String currentString = "";
                    for (String cn : columnNames) {
                        currentString = currentString
                                .concat(cn + " = " + cursor.getString(cursor.getColumnIndex(cn)) + "; ");
                    }
                    Log.d(logTag, currentString);
                } while (cursor.moveToNext());
            }
        } else Log.d(logTag, "Cursor is null");
    }

    /**
     * Until the time-zone screen stores a zone, these give the zones it starts with (Moscow and
     * the device zone); an unrecognised value makes TimeZone.getTimeZone return GMT.
     */
    public static TimeZone getCapitalTimeZone (Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timeZoneString = sharedPreferences.getString("capitalTimeZoneSettings", "Europe/Moscow");
        return TimeZone.getTimeZone(timeZoneString);
    }

    public static TimeZone getLocalTimeZone (Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The device's default zone ID is read again on each call, so it follows the current
        // device setting until the user stores a zone.
        String timeZoneString = sharedPreferences.getString("localTimeZoneSettings", TimeZone.getDefault().getID());
        return TimeZone.getTimeZone(timeZoneString);
    }

    /**
     * Reads traction as a stored int with default 0; a value saved under this key with another
     * type makes getInt throw ClassCastException.
     */
    public static int getTractionType(Context context) {
        SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("traction", 0);
    }

    public static final String DEVELOP_MODE = "developMode";


}
