package ru.bellania.trainnote.activityandfragment.settings;

import androidx.preference.PreferenceFragmentCompat;

public class DBSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }

    static int importDb(String path, android.app.Activity activity, android.view.View view) {
        return 0;
    }
}
