/*
 * Loads the fuel preference screen and sets the checkbox keyed THRESHOLD to the stored boolean, so
 * the box shows the saved choice when the screen opens.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import ru.bellania.trainnote.R;

public class FuelSettingsFragment extends PreferenceFragmentCompat {
    public static final String THRESHOLD = "fuelThreshold";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_fuel);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // A key that was never saved reads as false, so on first run the box starts unchecked.
        boolean isOn = prefs.getBoolean(THRESHOLD, false);

        CheckBoxPreference checkBoxPreference = getPreferenceManager().findPreference(THRESHOLD);
        checkBoxPreference.setChecked(isOn);
    }

}
