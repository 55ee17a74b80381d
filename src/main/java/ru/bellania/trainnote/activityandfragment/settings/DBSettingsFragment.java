/*
 * Reacts to three preference clicks. Export and import open the FileDialogBack browser once the
 * storage permission is granted, and cloud backup opens DatabaseBackupActivity. The browser
 * returns a "path" extra, which onActivityResult routes to exportDb or importDb; both pass the
 * work to DatabaseBackupInteractor and report through a Snackbar. pendingAction carries the chosen
 * browser action across the permission prompt. A successful import, or RESULT_OK from the cloud
 * screen, becomes RESULT_OK on the host activity.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.filemanager.domain.DatabaseBackupInteractor;
import ru.bellania.trainnote.filemanager.ui.FileDialogBack;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.IOUtil;

/**
 * Database screen: exports the database to a file and imports one, both chosen with
 * FileDialogBack, and opens the cloud backup screen.
 */
public class DBSettingsFragment extends PreferenceFragmentCompat {
    /**
     * These keys have to equal the preference keys in preference_db. A click on any other key does
     * nothing here.
     */
    private static final String EXPORT_DB = "exportDb";
    private static final String IMPORT_DB = "importDb";
    private static final String CLOUD_BACKUP = "cloudBackup";
    /**
     * Checked first in onActivityResult, before the path-based pick requests.
     */
    private static final int CLOUD_BACKUP_REQUEST = 4;
    private static final int PERMISSION_REQUEST = 2;

    /**
     * The browser action waiting for the permission answer. It is set only when the permission is
     * missing, and read back in onRequestPermissionsResult.
     */
    private String pendingAction;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_db);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to SettingsActivity. Setting the title on every resume restores it
        // after the user comes back from a sub-screen.
        SettingsActivity activity = (SettingsActivity) getActivity();
        if (activity != null) {
            activity.setActionBarTitle("База данных");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        super.onPreferenceTreeClick(preference);
        String key = preference.getKey();
        if (EXPORT_DB.equals(key)) {
            pickFile(AppConfig.ACTION_DIR_PICK);
        } else if (IMPORT_DB.equals(key)) {
            pickFile(AppConfig.ACTION_FILE_PICK);
        } else if (CLOUD_BACKUP.equals(key)) {
            startActivityForResult(new Intent(getActivity(), DatabaseBackupActivity.class), CLOUD_BACKUP_REQUEST);
        }
        // Returns true for every preference, so each click counts as handled once super has seen
        // it.
        return true;
    }

    /**
     * The browser lists the shared storage, so the storage permission is asked for first.
     */
    private void pickFile(String action) {
        // Without the permission, the action is stored and the browser opens from
        // onRequestPermissionsResult after a grant. A denial opens nothing.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingAction = action;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
            return;
        }
        Intent intent = new Intent(getActivity(), FileDialogBack.class);
        intent.setAction(action);
        // The browser gets a base file name and the database file extension as extras.
        intent.putExtra("file_name", "trainnote");
        intent.putExtra("file_ext", AppConfig.DB_FILE_EXTENSION);
        // The request code follows the action: ACTION_DIR_PICK gives DIR_PICK_REQUEST (export),
        // and any other action gives FILE_PICK_REQUEST (import).
        startActivityForResult(intent, AppConfig.ACTION_DIR_PICK.equals(action)
                ? AppConfig.DIR_PICK_REQUEST : AppConfig.FILE_PICK_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the prompt is dismissed. Only the first entry is checked,
        // since exactly one permission was requested.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingAction != null) {
            pickFile(pendingAction);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Cancelled results are ignored, and so are results arriving while the fragment has no
        // activity.
        if (resultCode != Activity.RESULT_OK || activity == null) {
            return;
        }
        if (requestCode == CLOUD_BACKUP_REQUEST) {
            // RESULT_OK from the cloud screen is passed on as this activity's RESULT_OK, together
            // with its own intent, so a restore made there reaches the caller.
            activity.setResult(Activity.RESULT_OK, activity.getIntent());
            return;
        }
        // Both pick requests return the chosen path in "path". Missing data or a missing extra
        // ends the handling here.
        String path = data == null ? null : data.getStringExtra("path");
        if (path == null) {
            return;
        }
        if (requestCode == AppConfig.DIR_PICK_REQUEST) {
            exportDb(path, activity, getView());
        } else if (requestCode == AppConfig.FILE_PICK_REQUEST) {
            // Only a successful import marks the activity result. Export never changes it.
            if (importDb(path, activity, getView()) == Activity.RESULT_OK) {
                activity.setResult(Activity.RESULT_OK, activity.getIntent());
            }
        }
    }

    private static void exportDb(String path, Activity activity, View view) {
        new DatabaseBackupInteractor(new IOUtil(activity)).createDbBackup(Uri.fromFile(new File(path)),
                new DatabaseBackupInteractor.OnCompleteListener() {
                    @Override
                    public void onError(String message) {
                        // Messages go through showMessage, which posts to the view, so the
                        // listener may be called on any thread.
                        showMessage(view, message);
                    }

                    @Override
                    public void onSuccess() {
                        showMessage(view, "База данных сохранена в " + path);
                    }
                });
    }

    /**
     * Replaces the app database with the file at path, after DatabaseBackupInteractor has checked
     * its tables and version. Returns RESULT_OK (-1) on success and RESULT_CANCELED otherwise. It
     * may run off the main thread; view may be null.
     */
    static int importDb(String path, Activity activity, View view) {
        // A one-element array lets the anonymous listener, which can only capture final locals,
        // set the value returned below. It stays RESULT_CANCELED unless onSuccess has run by the
        // time of the return.
        final int[] result = {Activity.RESULT_CANCELED};
        new DatabaseBackupInteractor(new IOUtil(activity)).restoreDbFrom(Uri.fromFile(new File(path)),
                new DatabaseBackupInteractor.OnCompleteListener() {
                    @Override
                    public void onError(String message) {
                        showMessage(view, message);
                    }

                    @Override
                    public void onSuccess() {
                        // The open connection still holds the old file: the next query reopens
                        // (and upgrades) the imported one.
                        DBHelper.getInstance(activity).close();
                        result[0] = Activity.RESULT_OK;
                        showMessage(view, "База данных загружена");
                    }
                });
        return result[0];
    }

    /**
     * With a null view, for example when the fragment's view is gone, the message is dropped.
     * view.post shows the Snackbar on the view's UI thread.
     */
    private static void showMessage(View view, String message) {
        if (view != null) {
            view.post(() -> Snackbar.make(view, message, Snackbar.LENGTH_LONG).show());
        }
    }
}
