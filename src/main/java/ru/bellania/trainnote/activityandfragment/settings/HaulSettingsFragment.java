/*
 * Shows the haul settings screen and sends two of its entries to CustomHaulsActivity, started with
 * one of two actions that select editing hauls or editing stations. The action bar title is set on
 * each resume. The host activity must be a SettingsActivity for that cast to succeed.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.util.AppConfig;

public class HaulSettingsFragment extends PreferenceFragmentCompat {

    private static final String STATION_LIST = "launchStationList";
    private static final String HAUL_LIST = "launchHaulList";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_haul);
    }

    @Override
    public void onResume() {
        super.onResume();
        SettingsActivity activity = (SettingsActivity) getActivity();
        activity.setActionBarTitle("Настройка участков");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        super.onPreferenceTreeClick(preference);


        String key = preference.getKey();
        Intent intent;

        // Keys other than the two list launchers match no case and do nothing. The method still
        // returns true for every click, so each click is reported as handled.
        switch (key) {
            case HAUL_LIST:
                intent = new Intent(getActivity(), CustomHaulsActivity.class);
                intent.setAction(AppConfig.ACTION_EDIT_HAUL);
                startActivity(intent);
                break;
            case STATION_LIST:
                intent = new Intent(getActivity(), CustomHaulsActivity.class);
                intent.setAction(AppConfig.ACTION_EDIT_STATION);
                startActivity(intent);
                break;
        }

        return true;
    }
}
