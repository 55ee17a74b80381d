/*
 * Collects static helpers that turn text fields, strings, ContentValues and preferences into
 * numbers or text. On bad or null input they print the stack trace and return 0, 0.0 or "" instead
 * of throwing. It also builds a Drive client pointed at the root URL stored in preferences and
 * converts dp to pixels.
 */
package ru.bellania.trainnote.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Editable;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;
import java.util.Objects;

import ru.bellania.trainnote.stub.LocalAccountCredential;

/**
 * Класс для хранения часто используемых статичных методов
 */

public class AppUtils {
    public static final String DRIVE_ROOT_URL = "drive_root_url";

    /**
     * Integer.parseInt does not trim, so " 5" gives 0. "12a" and overflowing input such as
     * "3000000000" also give 0, so a real 0 and bad input look the same.
     */
    public static int getIntFromString (String value) {
        int result;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    public static double getDoubleValueFromTextField (Editable value) {
        double result;
        try {
            result = Double.parseDouble(value.toString());
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            result = 0.0;
        }
        return result;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts exponents, so " 1e3" gives
     * 1000.0; "1,5" gives 0.0.
     */
    public static double getDoubleValueFromString (String value) {
        double result;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            result = 0.0;
        }
        return result;
    }

    public static int getIntValueFromTextField (Editable value) {
        int result;
        try {
            result = Integer.parseInt(value.toString());
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Only 1 maps to true; 0, 2 or -1 all give false.
     */
    public static boolean getBooleanFromInt (int value) {
        boolean result = false;
        if (value == 1) result = true;
        return result;
    }

    public static int getIntFromBoolean (boolean value) {
        int result = 0;
        if (value) result = 1;
        return result;
    }

    public static String getTextFromEditable (Editable editable) {
        String result;
        try {
            result = editable.toString().trim();
        } catch (NullPointerException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static long getLongFromText (String value) {
        long result;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            result = 0L;
        }
        return result;
    }

    /**
     * A missing key gives 0, so callers cannot tell an absent value from a stored 0.
     */
    public static long getLongFromContentValues (ContentValues contentValues, String key) {
        long aLong;
        if (contentValues.containsKey(key)) {
            aLong = contentValues.getAsLong(key);
        }
        else aLong = 0L;
        return aLong;
    }

    public static int getIntFromContentValues (ContentValues contentValues, String key) {
        int aInt;
        if (contentValues.containsKey(key)) {
            aInt = contentValues.getAsInteger(key);
        }
        else aInt = 0;
        return aInt;
    }

    /**
     * A missing key gives an empty string rather than null.
     */
    public static String getStringFromContentValues (ContentValues contentValues, String key) {
        String aString;
        if (contentValues.containsKey(key)) {
            aString = contentValues.getAsString(key);
        }
        else aString = "";
        return aString;
    }



    /**
     * The preference is stored as a string and parsed. A value saved as another type throws
     * ClassCastException, and text such as "abc" fails to parse; both give 0.0. An empty preset is
     * kept as it is, and parsing "" also ends in 0.0.
     */
    public static double getDoubleFromPreference (SharedPreferences sharedPreferences, String key, String preset) {
        if (preset == null) preset = "0";
        double result = 0.0;
        try {
            result = Double.parseDouble(Objects.requireNonNull(sharedPreferences.getString(key, preset)));
        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the double variant, an empty preset is also replaced with "0"; a stored "7" gives 7
     * and a stored "7.5" gives 0.
     */
    public static int getIntFromPreference (SharedPreferences sharedPreferences, String key, String preset) {
        if (preset == null || preset.isEmpty()) preset = "0";
        int result;
        try {
            result = Integer.parseInt(Objects.requireNonNull(sharedPreferences.getString(key, preset)));
        } catch (NumberFormatException | ClassCastException | NullPointerException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    public static float getFloatFromString (String value) {
        float result;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * The account from the given sign-in is set on whichever credential is chosen. The same root
     * URL is passed to the builder, so the credential type and the endpoint always match.
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount googleAccount, String applicationName) {
        // Another root URL than Google's points the client at a local replacement of Drive, which takes
        // the local sign-in stand-in's token.
        String rootUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL);
        GoogleAccountCredential credential = Drive.DEFAULT_ROOT_URL.equals(rootUrl)
                ? GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE))
                : new LocalAccountCredential(context);

        credential.setSelectedAccount(googleAccount.getAccount());

        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setRootUrl(rootUrl)
                .setApplicationName(applicationName)
                .build();
    }

    /**
     * Scales dp by the display density; e.g. 16 dp on a density-2.0 screen gives 32.0 px.
     */
    public static float getPxFromDp(Context context, float dp) {
        Resources resources = context.getResources();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
