/*
 * Backs up the app's SQLite database to Google Drive as a WorkManager job. doWork needs a
 * signed-in Google account and a Drive folder id. It first tries to overwrite the file whose id
 * was saved earlier; if that fails or no id is saved, it uploads a new file. After a successful
 * upload it stores the file's id, modification time and size in preferences, and any exception
 * ends the job with failure.
 */
package ru.bellania.trainnote.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.objectandbehavior.GoogleDriveFileHolder;

public class CloudBackupWorker extends Worker {

    /**
     * Set in doWork before either backup method runs; both methods depend on it.
     */
    private DriveServiceHelper mDriveServiceHelper;

    public CloudBackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Result result = Result.failure();
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (googleAccount != null) {
            Drive googleService = AppUtils.getGoogleDriveService(
                    getApplicationContext(), googleAccount, getApplicationContext().getString(R.string.app_name));
            mDriveServiceHelper = new DriveServiceHelper(googleService);
            String folderId = mDriveServiceHelper.getFolderId();
            if (folderId != null) {
                // An empty id means no backup has been recorded yet, so the update step is skipped
                // and result stays Failure.
                String backupFileId = sharedPreferences.getString("backup_file_id", "");
                if (!backupFileId.isEmpty()) {
                    result = updateExistingBackupFile(backupFileId);
                }
                // Result.failure() returns a Result.Failure, so this catches both a failed update
                // and the skipped one; a stale id (e.g. a deleted file) thus falls back to a new
                // upload.
                if (result instanceof Result.Failure) {
                    result = createNewBackupFile(folderId);
                }
            }
        }
        return result;
    }

    private Result createNewBackupFile(String folderId) {
        Result result = Result.failure();
        try {
            String databasePath = getApplicationContext().getDatabasePath(DBHelper.DATABASE_NAME).toString();
            GoogleDriveFileHolder file = mDriveServiceHelper.createBackup(folderId, databasePath);
            updateSettingsBackupFileData(file);
            result = Result.success();
        } catch (Exception e) {
            if (AppConfig.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks the file up by the saved id and then uploads the current database file over it; a
     * failed lookup or upload throws and gives failure.
     */
    private Result updateExistingBackupFile(String backupFileId) {
        Result result = Result.failure();
        String databasePath;
        try {
            databasePath = getApplicationContext().getDatabasePath(DBHelper.DATABASE_NAME).toString();
            GoogleDriveFileHolder backupHolder = mDriveServiceHelper.searchFile(backupFileId);
            GoogleDriveFileHolder updatedFile = mDriveServiceHelper.updateFile(backupHolder.getId(), databasePath);
            updateSettingsBackupFileData(updatedFile);
            result = Result.success();
        } catch (Exception e) {
            if (AppConfig.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * "last_date" takes the Drive modification time as epoch milliseconds, and "last_size" takes
     * the size reported for the file.
     */
    private void updateSettingsBackupFileData(GoogleDriveFileHolder driveFile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("backup_file_id", driveFile.getId());
        editor.putLong("last_date", driveFile.getModifiedTime().getValue());
        editor.putLong("last_size", driveFile.getSize());
        editor.apply();
    }

}
