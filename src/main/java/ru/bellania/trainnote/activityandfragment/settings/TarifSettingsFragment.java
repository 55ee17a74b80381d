/*
 * Reads and edits tariff values stored as strings in the default shared preferences: TARIF and KOM
 * are shown in rubles, and RAION, SEVER, KLASS, ZONE and BAM are shown as percentages.
 * onCreatePreferences inflates the screen, limits each edit field to numeric input and puts the
 * stored value plus its unit into the summary. While the fragment is resumed,
 * onSharedPreferenceChanged rewrites the summary of a changed key with the same unit.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import ru.bellania.trainnote.R;

public class TarifSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys must match the keys in R.xml.preferences_tarif, because they are used both to
     * read the stored strings and to look up the preferences.
     */
    public static final String TARIF = "tarif";
    public static final String RAION = "raion";
    public static final String SEVER = "sever";
    public static final String KLASS = "klass";
    public static final String ZONE = "zone";
    public static final String KOM = "kom";
    public static final String BAM = "bam";

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(R.xml.preferences_tarif);
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        // Each value is read as a String with "0" as the default, so an unset key shows as "0
        // руб." or "0%". EditTextPreference saves its text as a string, which is why getString is
        // used.
        String tarifValue = pref.getString(TARIF, "0");
        String raionValue = pref.getString(RAION, "0");
        String severValue = pref.getString(SEVER, "0");
        String klassValue = pref.getString(KLASS, "0");
        String zoneValue = pref.getString(ZONE, "0");
        String komValue = pref.getString(KOM, "0");
        String bamValue = pref.getString(BAM, "0");

        // Each lookup is null-checked because findPreference returns null when the XML lacks that
        // key. The bind listener runs whenever the dialog's EditText is bound, so the input limits
        // apply every time the dialog opens.
        EditTextPreference tPref = findPreference(TARIF);
        if (tPref != null) {
            tPref.setOnBindEditTextListener( editText -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The key listener accepts only digits and a dot, so a fractional value such as
                // 1234.5 can be typed here. The other fields take whole numbers only.
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            });
            tPref.setSummary(tarifValue + " руб.");
        }

        EditTextPreference rPref = findPreference(RAION);
        if (rPref != null) {
            rPref.setOnBindEditTextListener(editText ->
                editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            rPref.setSummary(raionValue + "%");
        }

        EditTextPreference sPref = findPreference(SEVER);
        if (sPref != null) {
            sPref.setOnBindEditTextListener(editText ->
                editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            sPref.setSummary(severValue + "%");
        }

        EditTextPreference kPref = findPreference(KLASS);
        if (kPref != null) {
            kPref.setOnBindEditTextListener(editText ->
                editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            kPref.setSummary(klassValue + "%");
        }

        EditTextPreference zPref = findPreference(ZONE);
        if (zPref != null) {
            zPref.setOnBindEditTextListener(editText ->
                editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            zPref.setSummary(zoneValue + "%");
        }

        EditTextPreference bPref = findPreference(BAM);
        if (bPref != null) {
            bPref.setOnBindEditTextListener(editText ->
                editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            bPref.setSummary(bamValue + "%");
        }

        EditTextPreference komPref = findPreference(KOM);
        if (komPref != null) {
            komPref.setOnBindEditTextListener(editText ->
                editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            komPref.setSummary(komValue + " руб.");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ((SettingsActivity)getActivity()).setActionBarTitle("Тарифная ставка и надбавки");
        }

        // The listener is registered only between onResume and onPause. Summaries refresh while
        // the screen is visible, and the fragment stops listening once it is paused.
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
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // A key in neither group, such as one written by another settings screen, leaves every
        // summary unchanged.
        if (key.equals(TARIF) | key.equals(KOM)) {
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setSummary(sharedPreferences.getString(key, "0") + " руб.");
            }
        }

        if (key.equals(RAION) | key.equals(SEVER) | key.equals(KLASS) | key.equals(ZONE) | key.equals(BAM)) {
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setSummary(sharedPreferences.getString(key, "0") + "%");
            }
        }


    }

}
