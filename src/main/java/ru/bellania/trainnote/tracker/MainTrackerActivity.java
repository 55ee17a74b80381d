package ru.bellania.trainnote.tracker;

import androidx.appcompat.app.AppCompatActivity;

public class MainTrackerActivity extends AppCompatActivity {
    private static EMap eMap;

    public static EMap getEMap() {
        return eMap;
    }
}
