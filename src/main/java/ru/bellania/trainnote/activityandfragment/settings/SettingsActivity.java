package ru.bellania.trainnote.activityandfragment.settings;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    public void setActionBarTitle(String title) {
        setTitle(title);
    }
}
