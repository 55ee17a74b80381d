package ru.bellania.trainnote.activityandfragment.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.util.Result;

/**
 * Hosts BackupSettingsFragment: the Google Drive backup of the database. The fragment reads the
 * progress bar and the coordinator layout of this activity and sets the restore result on it.
 */
public class DatabaseBackupActivity extends AppCompatActivity {

    /**
     * A result of type T is delivered once a download finishes.
     */
    public interface BackupDownloadCallback<T> {
        void onComplete(Result<T> result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new BackupSettingsFragment())
                    .commit();
    }

    /**
     * The title is skipped when the activity has no action bar.
     */
    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }
}
