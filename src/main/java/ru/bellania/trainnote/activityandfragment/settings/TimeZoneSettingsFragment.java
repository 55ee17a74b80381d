/*
 * Shows a capital time zone, a local time zone and an entry that opens TimeRepair. On creation,
 * missing zone ids are seeded with Europe/Moscow and the device default. Each summary is rendered
 * by getTimeZoneText as a GMT offset plus a long display name. A click starts ZoneList or
 * TimeRepair for a result; onActivityResult then saves the picked id, and the change listener
 * rewrites that key's summary. A successful TimeRepair run is passed on as RESULT_OK of the host
 * activity.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Date;
import java.util.TimeZone;

import ru.bellania.trainnote.R;

public class TimeZoneSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static final String CAPITAL_TIMEZONE = "capitalTimeZoneSettings";
    public static final String LOCAL_TIMEZONE = "localTimeZoneSettings";
    private static final String TIME_REPAIR = "timeRepair";

    /**
     * The request codes tell onActivityResult which screen returned. Both zone preferences open
     * ZoneList and differ only by code.
     */
    private static final int CAPITAL_REQUEST_CODE = 1;
    private static final int LOCAL_REQUEST_CODE = 2;
    private static final int TIME_REPAIR_REQUEST_CODE = 3;


    /**
     * The host activity is cached in onCreatePreferences. It is null if the fragment is not
     * attached at that point, which onResume and onPreferenceTreeClick check for.
     */
    private SettingsActivity activity;

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        activity = (SettingsActivity) getActivity();
        addPreferencesFromResource(R.xml.preference_time_zone);
        setupScreen();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.setActionBarTitle("Часовой пояс");
        }

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    private void setupScreen() {

        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        String timeZoneString;
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // getString calls below already see the seeded ids.
        if (!pref.contains(CAPITAL_TIMEZONE)) {
            TimeZone timeZone = TimeZone.getTimeZone("Europe/Moscow");
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(CAPITAL_TIMEZONE, timeZone.getID());
            editor.apply();
        }

        if (!pref.contains(LOCAL_TIMEZONE)) {
            TimeZone defaultTimeZone = TimeZone.getDefault();
            timeZoneString = defaultTimeZone.getID();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(LOCAL_TIMEZONE, timeZoneString);
            editor.apply();
        }

        String capitalTimeZoneString = getTimeZoneText(pref.getString(CAPITAL_TIMEZONE, ""));
        String localTimeZoneString = getTimeZoneText(pref.getString(LOCAL_TIMEZONE, ""));

        Log.d("MyTag", "time zone device : " + TimeZone.getDefault().getID() + " - " + TimeZone.getDefault().getDisplayName());

        // Both preferences must exist in R.xml.preference_time_zone, since their summaries are set
        // without a null check.
        Preference capitalPref = findPreference(CAPITAL_TIMEZONE);
        Preference localPref = findPreference(LOCAL_TIMEZONE);
        capitalPref.setSummary(capitalTimeZoneString);
        localPref.setSummary(localTimeZoneString);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // onActivityResult runs before onResume re-registers the listener that onPause
            // removed. Registering here lets the apply below reach onSharedPreferenceChanged and
            // refresh the summary at once.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            SharedPreferences pref = getPreferenceManager().getSharedPreferences();

            switch (requestCode) {
                case LOCAL_REQUEST_CODE: {
                    // ZoneList returns the chosen zone id in the "timezone" extra. It is stored
                    // unchanged under the key of the preference that was clicked.
                    String picked = data.getStringExtra("timezone");
                    Log.d("MyTag", "picked timezone id : " + picked);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(LOCAL_TIMEZONE, picked);
                    editor.apply();
                    break;
                }
                case CAPITAL_REQUEST_CODE: {
                    String picked = data.getStringExtra("timezone");
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(CAPITAL_TIMEZONE, picked);
                    editor.apply();
                    break;
                }
                case TIME_REPAIR_REQUEST_CODE: {
                    activity.setResult(Activity.RESULT_OK);
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Preference pref = findPreference(key);
        pref.setSummary(getTimeZoneText(sharedPreferences.getString(key, "")));

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // The clicked key selects the target activity and request code. Returning true marks the
        // click as handled.
        super.onPreferenceTreeClick(preference);
        if (activity != null) {
            int requestCode = 0;
            Intent intent = new Intent();
            switch (preference.getKey()) {
                case CAPITAL_TIMEZONE: {
                    intent.setClass(activity, ZoneList.class);
                    requestCode = CAPITAL_REQUEST_CODE;
                    break;
                }
                case LOCAL_TIMEZONE: {
                    intent.setClass(activity, ZoneList.class);
                    requestCode = LOCAL_REQUEST_CODE;
                    break;
                }
                case TIME_REPAIR: {
                    intent.setClass(activity, TimeRepair.class);
                    requestCode = TIME_REPAIR_REQUEST_CODE;
                    break;
                }
            }
            startActivityForResult(intent, requestCode);
        }
        return true;
    }


    private String getTimeZoneText(String id) {
        // DST savings are added only while the zone is in daylight time at this moment, and the
        // display name uses the same flag. For example, a raw offset of 10800000 ms with no DST
        // gives "GMT+03:00, " followed by the long name.
        TimeZone timeZone = TimeZone.getTimeZone(id);
        boolean daylight = timeZone.inDaylightTime(new Date());

        StringBuilder sb = new StringBuilder();
        int tz = timeZone.getRawOffset();
        if (daylight) {
            tz += timeZone.getDSTSavings();
        }
        sb.append(formatOffset(tz));
        sb.append(", ").append(timeZone.getDisplayName(daylight, TimeZone.LONG));
        return sb.toString();
    }

    /**
     * Builds a fixed nine-character "GMT±HH:MM" from milliseconds. For example, -12600000 ms
     * becomes -210 minutes; the sign is written and the value negated, then 210 splits into 3
     * hours and 30 minutes, giving "GMT-03:30". Zero gives "GMT+00:00".
     */
    private char[] formatOffset(int offset) {
        offset = (offset / 1000) / 60;
        char[] buf = new char[9];
        buf[0] = 'G';
        buf[1] = 'M';
        buf[2] = 'T';
        if (offset < 0) {
            buf[3] = '-';
            offset = -offset;
        } else {
            buf[3] = '+';
        }

        int hours = offset / 60;
        int minutes = offset % 60;
        buf[4] = (char) (hours / 10 + '0');
        buf[5] = (char) (hours % 10 + '0');
        buf[6] = ':';
        buf[7] = (char) (minutes / 10 + '0');
        buf[8] = (char) (minutes % 10 + '0');
        return buf;
    }

}
