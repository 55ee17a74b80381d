package ru.bellania.trainnote.activityandfragment.settings;

import androidx.appcompat.app.AppCompatActivity;

public class CustomHaulsActivity extends AppCompatActivity {
}
