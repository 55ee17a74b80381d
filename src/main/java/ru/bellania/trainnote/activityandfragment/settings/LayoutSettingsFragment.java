/*
 * Builds the screen that chooses which fields appear in trip, list and history views, and keeps
 * its item summaries in step with stored values. onCreatePreferences fills in entry labels, using
 * energy variants when DBHelper reports electric traction, and writes the first summaries. After
 * that, onSharedPreferenceChanged rewrites the summary of the one key that changed. The listener
 * is registered only between onResume and onPause. Each change it receives also sets RESULT_OK on
 * the host activity.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.util.AppUtils;

public class LayoutSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each key names both an item in preference_layout and the SharedPreferences entry that stores
     * its value.
     */
    public static final String TRIP_ITEMS = "tripItemSettings";
    public static final String LIST_ITEMS = "listItemSettings";
    public static final String HIST_ITEMS = "histItemSettings";
    public static final String NUMBERS = "numbers";
    public static final String SECTION_AMOUNT = "section_amount";
    public static final String UKLON = "uklonSettings";
    public static final String PRESS_100 = "press100Settings";
    public static final String NORM_TIME = "current_norm";
    public static final String PRESSING = "pressSettings";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_layout);


        MultiSelectListPreference tripItemSettings = findPreference(TRIP_ITEMS);
        MultiSelectListPreference listItemSettings = findPreference(LIST_ITEMS);
        MultiSelectListPreference histItemSettings = findPreference(HIST_ITEMS);



        // Trip labels do not depend on traction. The null checks let the XML leave out any of
        // these three items without a crash.
        if (tripItemSettings != null) {
            tripItemSettings.setEntries(R.array.pref_trip_item_entries);
            tripItemSettings.setEntryValues(R.array.pref_trip_item_values);
        }

        // Traction changes only the labels. Both branches use the same value arrays, so values
        // already stored keep their meaning when traction changes.
        if (isElectric()) {
            if (listItemSettings != null) {
                listItemSettings.setEntries(R.array.pref_list_item_entries_energy);
                listItemSettings.setEntryValues(R.array.pref_list_item_values);
            }
            if (histItemSettings != null) {
                histItemSettings.setEntries(R.array.pref_hist_item_entries_energy);
                histItemSettings.setEntryValues(R.array.pref_hist_item_values);
            }
        } else {
            if (listItemSettings != null) {
                listItemSettings.setEntries(R.array.pref_list_item_entries);
                listItemSettings.setEntryValues(R.array.pref_list_item_values);
            }
            if (histItemSettings != null) {
                histItemSettings.setEntries(R.array.pref_hist_item_entries);
                histItemSettings.setEntryValues(R.array.pref_hist_item_values);
            }
        }


        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        Preference section = findPreference(SECTION_AMOUNT);
        // With no stored count, the summary keeps whatever the XML defines. The change handler
        // uses "3" as its fallback instead.
        String sectionText = sharedPreferences.getString(SECTION_AMOUNT, "");
        if (section != null && !sectionText.isEmpty()) {
            String text = "Секций: " + sectionText;
            section.setSummary(text);
        }

        Preference numbers = findPreference(NUMBERS);
        if (numbers != null) {
            // The maximum-number item is shown only for electric traction. Its summary default of
            // "8" matches the upper limit enforced in onSharedPreferenceChanged.
            if (isElectric()) {
                numbers.setVisible(true);
                String text = "Макс: " + sharedPreferences.getString(NUMBERS, "8");
                numbers.setSummary(text);
            } else {
                numbers.setVisible(false);
            }
        }

        Preference uklon = findPreference(UKLON);
        // UKLON stores an array index as a string, and that index selects the display text, e.g. a
        // stored "2" picks the third entry of pref_spravka_uklon_entries. This first summary has
        // no "По умолчанию" prefix, while the change handler adds one.
        int uklonIndex = Integer.parseInt(sharedPreferences.getString(UKLON, "0"));
        String uklonResStr = getResources().getStringArray(R.array.pref_spravka_uklon_entries)[uklonIndex];
        if (uklon != null && !uklonResStr.isEmpty()) {
            String text = uklonResStr + "‰";
            uklon.setSummary(text);
        }

        Preference press100 = findPreference(PRESS_100);
        // PRESS_100 works the same way, using an index into pref_spravka_press_entries. Here the
        // summary is the bare entry, while the change handler adds a prefix and the "на 100т"
        // suffix.
        int pressIndex = Integer.parseInt(sharedPreferences.getString(PRESS_100, "0"));
        String pressResStr = getResources().getStringArray(R.array.pref_spravka_press_entries)[pressIndex];
        if (press100 != null && !pressResStr.isEmpty()) {
            press100.setSummary(pressResStr);
        }

        // Only the checked state is synced here. The explanatory NORM_TIME summary is written only
        // when that value changes.
        boolean isOn = sharedPreferences.getBoolean(NORM_TIME, false);
        CheckBoxPreference checkBoxPreference = getPreferenceManager().findPreference(NORM_TIME);
        if (checkBoxPreference != null) {
            checkBoxPreference.setChecked(isOn);
        }
    }

    private boolean isElectric() {
        // Only User.ELECTRIC counts as electric; every other value gets the non-energy labels.
        return DBHelper.getInstance(getContext()).getTraction() == User.ELECTRIC;
    }

    @Override
    public void onResume() {
        super.onResume();
        SettingsActivity activity = (SettingsActivity) getActivity();

        if (activity != null) {
            activity.setActionBarTitle("Отображаемые данные");
        }

        // Summaries update only while the fragment is resumed. Changes made while paused are not
        // reflected until onCreatePreferences runs again.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("MyTag", "onSharedPreferenceChanged: changed");
        // Keys without a case skip the switch but still reach the RESULT_OK step below.
        switch (key) {
            case NORM_TIME: {
                Preference currentNorm = findPreference(key);
                boolean isOn = sharedPreferences.getBoolean(key, false);
                String text;
                // Checked bases today's norm on the six-day week, and unchecked bases it on the
                // five-day week.
                if (isOn) {
                    text = "Норма на сегодня по шестидневке вместо пятидневки";
                } else {
                    text = "Норма на сегодня по пятидневке вместо шестидневки";
                }
                if (currentNorm != null) {
                    currentNorm.setSummary(text);
                }
                break;
            }

            case UKLON: {
                Preference uklon = findPreference(key);
                int uklonIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
                String uklonResStr = getResources().getStringArray(R.array.pref_spravka_uklon_entries)[uklonIndex];
                if (uklon != null && !uklonResStr.isEmpty()) {
                    String text = "По умолчанию " + uklonResStr + "‰";
                    uklon.setSummary(text);
                }
                break;
            }

            case PRESS_100: {
                Preference press100 = findPreference(key);
                int pressIndex = Integer.parseInt(sharedPreferences.getString(key, "0"));
                String pressResStr = getResources().getStringArray(R.array.pref_spravka_press_entries)[pressIndex];
                if (press100 != null && !pressResStr.isEmpty()) {
                    String text = "По умолчанию " + pressResStr + " на 100т";
                    press100.setSummary(text);
                }
                break;
            }

            case SECTION_AMOUNT: {
                Preference section = findPreference(key);
                // The fallback here is "3", while onCreatePreferences treats a missing value as
                // empty and leaves the summary unchanged.
                String sectionText = sharedPreferences.getString(key, "3");
                if (section != null) {
                    String newText = "Секций: " + sectionText;
                    section.setSummary(newText);
                }
             break;
            }

            case NUMBERS: {
                Preference numbers = findPreference(key);
                String numText = sharedPreferences.getString(key, "8");
                int numInt = AppUtils.getIntFromString(numText);

                // Values above 8, and an empty or non-numeric value (read as 0), are rewritten to
                // "8". That write fires this listener again, and the second pass sets the summary
                // to "Макс: 8". Example: entering 12 stores 8 and shows "Макс: 8".
                if (numInt > 8 || numInt < 1) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(key, "8");
                    editor.apply();
                } else {
                    if (numbers != null) {
                        String text = "Макс: " + numInt;
                        numbers.setSummary(text);
                    }
                }

                break;
            }
        }
        // This step runs for every changed key, so any preference change made while the screen is
        // resumed marks the activity's result as OK and passes its launch intent back.
        SettingsActivity activity = (SettingsActivity) getActivity();

        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, getActivity().getIntent());
        }
    }
}
