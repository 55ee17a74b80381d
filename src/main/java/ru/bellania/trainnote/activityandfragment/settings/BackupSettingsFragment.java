/*
 * Settings screen for backing up the app's data to Google Drive and restoring it from there. It
 * signs the user in with Google and enables the backup controls once an account is known. Backups
 * run through WorkManager with CloudBackupWorker, either on demand or on the repeating schedule
 * chosen in the frequency preference. Restoring lists the copies in a Drive folder on a single
 * background thread and lets the user pick one when there are several. The chosen copy is
 * downloaded to the cache directory and passed to DBSettingsFragment.importDb. Folder, date and
 * size summaries come from shared preferences and are refreshed by a listener that is registered
 * only between onResume and onPause.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.objectandbehavior.GoogleDriveFileHolder;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.AppUtils;
import ru.bellania.trainnote.util.CloudBackupWorker;
import ru.bellania.trainnote.util.DriveServiceHelper;
import ru.bellania.trainnote.util.Result;

/**
 * Must be hosted by DatabaseBackupActivity, because onCreatePreferences casts the host to that
 * type. The progress bar and coordinator layout are looked up in that activity's layout rather
 * than the fragment's own.
 */
public class BackupSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These keys find the preferences on the screen, and the public ones below also name the
     * values read from the default shared preferences.
     */
    private static final String CREATE_BACKUP = "backup_create";
    private static final String DOWNLOAD_BACKUP = "backup_download";
    private static final String BACKUP_ACCOUNT = "backup_account";
    /**
     * Matched in onActivityResult to route the Google sign-in result to handleSignInResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 100;
    public static final String PERIODIC_TAG = "periodicBackup";
    public static final String BACKUP_FREQ = "backup_frequency";
    public static final String BACKUP_FOLDER_NAME = "backup_folder_name";
    public static final String BACKUP_FILE_ID = "backup_file_id";
    public static final String BACKUP_FOLDER_ID = "backup_folder_id";
    /**
     * LAST_DATE and LAST_SIZE hold longs, and 0 stands for no backup yet: the date summary then
     * reads 'никогда' and the size reads 0 КБ.
     */
    public static final String LAST_DATE = "last_date";
    public static final String LAST_SIZE = "last_size";
    public static final String APP_FOLDER_NAME = "TrainNoteBackup";

    private SharedPreferences sharedPref;
    private DatabaseBackupActivity activity;

    /**
     * downLoadBackup reads this field instead of a parameter, so the DOWNLOAD_BACKUP click assigns
     * it before any restore work is queued.
     */
    private DriveServiceHelper mDriveServiceHelper;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount account;

    private ProgressBar progressBar;

    private CoordinatorLayout coordinatorLayout;

    /**
     * There is one worker thread, so Drive listing and downloads queued here run one at a time in
     * submission order.
     */
    Executor mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = (DatabaseBackupActivity) getActivity();
        if (activity != null) {
            // If coordinatorLayout is not found in the host layout, showMessage drops every
            // message.
            progressBar = activity.findViewById(R.id.progressBar);
            coordinatorLayout = activity.findViewById(R.id.coordinator_layout);
        }

        addPreferencesFromResource(R.xml.preference_backup);

        // A previously signed-in account is reused, so the controls start enabled without a new
        // sign-in.
        account = GoogleSignIn.getLastSignedInAccount(activity);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        // Initial summaries are read here because the change listener only covers changes made
        // while the fragment is resumed.
        updateFolderSummary(sharedPref.getString(BACKUP_FOLDER_NAME, ""));
        updateFileSizeSummary(sharedPref.getLong(LAST_SIZE, 0));
        updateLastDateSummary(sharedPref.getLong(LAST_DATE, 0));

        updateUI();
    }

    /**
     * Backup creation and frequency are enabled only when an account is known. The download
     * preference is not toggled here, because its click handler checks account itself.
     */
    private void updateUI() {
        Preference connectPref = findPreference(BACKUP_ACCOUNT);
        Preference backupPref = findPreference(CREATE_BACKUP);
        Preference freqPref = findPreference(BACKUP_FREQ);

        if (account != null) {
            if (backupPref != null) {
                backupPref.setEnabled(true);
            }
            if (connectPref != null) {
                connectPref.setSummary(account.getEmail());
            }
            if (freqPref != null)
                freqPref.setEnabled(true);

        } else {

            if (connectPref != null) {
                connectPref.setSummary("Не настроен");
            }
            if (backupPref != null) {
                backupPref.setEnabled(false);
            }
            if (freqPref != null)
                freqPref.setEnabled(false);
        }
    }

    private void updateFolderSummary(final String summary) {
        Preference pref = findPreference(BACKUP_FOLDER_NAME);
        if (pref != null)
            pref.setSummary("Папка на диске: " + (summary.isEmpty() ? "нет" : summary));
    }
    private void updateLastDateSummary(long lastBackupDate) {
        Preference pref = findPreference(LAST_DATE);
        if (pref != null) {
            // 0 is the never-backed-up marker, and any other value is formatted as a timestamp.
            String summary = lastBackupDate != 0 ? TimeCalculation.getShortTimeDate(lastBackupDate) : "никогда";
            pref.setSummary("Дата: " + summary);
        }
    }
    private void updateFileSizeSummary(long backupSize) {
        Preference pref = findPreference(LAST_SIZE);
        // Integer division rounds down to whole kilobytes, so 1536 bytes gives 1 КБ and anything
        // under 1024 bytes gives 0 КБ.
        String summary = backupSize/1024 + " КБ";
        if (pref != null) {
            pref.setSummary("Объём: " + summary);
        }
    }

    private void signIn() {
        // A new client is built for each sign-in, and the result comes back through
        // onActivityResult under REQUEST_CODE_SIGN_IN.
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Build a Google SignIn client.
     */
    private GoogleSignInClient buildGoogleSignInClient() {

        // Requests Drive file access plus the email, which updateUI shows as the account summary.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // resultCode is not checked; a cancelled or failed sign-in surfaces as an ApiException
            // inside handleSignInResult.
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(resultData));
        }
    }

    /** Handles the {@code result} of a completed sign-in activity initiated from {@link
     * #startActivityForResult(Intent, int)}. */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which sends control to the catch
            // block.
            account = completedTask.getResult(ApiException.class);
            updateUI();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            account = null;
            Log.w("MyTag", "signInResult:failed code=" + e.getStatusCode());
            updateUI();
            String message;
            // Only SIGN_IN_FAILED gets the hint to update Google Play services; every other status
            // code shows a generic error.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_FAILED)
                message = "Ошибка. Попробуйте обновить сервисы Google Play";
            else
                message = "Произошла ошибка";
            showMessage(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null)
            activity.setActionBarTitle("Резервное копирование");
        // Registered here and removed in onPause, so summary refreshes and rescheduling happen
        // only while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        switch (key) {
            case BACKUP_FREQ:
                // The frequency is stored as a string of milliseconds, and the default "0" turns
                // periodic backup off.
                long freq = Long.parseLong(sharedPreferences.getString(BACKUP_FREQ, "0"));
                setupPeriodicBackup(freq);
                break;
            case BACKUP_FOLDER_NAME:
                updateFolderSummary(sharedPreferences.getString(BACKUP_FOLDER_NAME, ""));
                break;
            case LAST_DATE:
                updateLastDateSummary(sharedPreferences.getLong(LAST_DATE, 0));
                break;
            case LAST_SIZE:
                updateFileSizeSummary(sharedPreferences.getLong(LAST_SIZE, 0));
                break;
        }

    }

    /**
     * A positive freq starts one immediate backup and then schedules the repeating one with a flex
     * window of 95% of the interval. For 86400000 ms (24 h) the flex is 82080000 ms, so each run
     * may start any time after the first 72 minutes of its period. WorkManager raises intervals
     * below its 15-minute minimum.
     */
    private void setupPeriodicBackup(long freq) {
        if (freq > 0) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest someAsap = new OneTimeWorkRequest.Builder(CloudBackupWorker.class).addTag("oneTimeBackup")
                    .setConstraints(constraints)
                    .build();
            PeriodicWorkRequest cloudBackupWork = new PeriodicWorkRequest.Builder(CloudBackupWorker.class,
                    freq, TimeUnit.MILLISECONDS, (long) (freq * 0.95), TimeUnit.MILLISECONDS)
                    .addTag(PERIODIC_TAG)
                    .setConstraints(constraints)
                    .build();
            // The periodic request is unique under PERIODIC_TAG. Choosing a frequency again
            // replaces the existing schedule instead of adding another job next to it.
            WorkManager.getInstance(activity.getApplicationContext()).enqueue(someAsap);
            WorkManager.getInstance(activity.getApplicationContext())
                    .enqueueUniquePeriodicWork(PERIODIC_TAG, ExistingPeriodicWorkPolicy.REPLACE, cloudBackupWork);
        } else {
            // Zero or a negative value cancels the work tagged PERIODIC_TAG; work tagged
            // "oneTimeBackup" is left running.
            WorkManager.getInstance(activity.getApplicationContext()).cancelAllWorkByTag(PERIODIC_TAG);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {

        // The return value of super is ignored, and this method reports every click as handled.
        super.onPreferenceTreeClick(preference);

        switch (preference.getKey()) {
            case BACKUP_ACCOUNT:
                signIn();
                break;
            case CREATE_BACKUP:
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CloudBackupWorker.class).addTag("oneTimeBackup")
                        .setConstraints(constraints)
                        .build();
                WorkManager.getInstance(activity.getApplicationContext()).enqueue(work);
                // Observed with the fragment as lifecycle owner, so the callback stops when the
                // fragment is destroyed. Only SUCCEEDED shows a message; failed or cancelled runs
                // stay silent.
                WorkManager.getInstance(activity.getApplicationContext()).getWorkInfoByIdLiveData(work.getId()).observe(this, workInfo -> {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        String message = "Резервная копия сохранена";
                        showMessage(message);
                    }
                });
                break;
            case DOWNLOAD_BACKUP:
                if (account != null) {
                    // Shown here and hidden on the UI thread by the listener passed below once a
                    // restore result arrives.
                    progressBar.setVisibility(View.VISIBLE);

                    // A new helper is built from the signed-in account and the app name on each
                    // restore click.
                    mDriveServiceHelper = new DriveServiceHelper(AppUtils.getGoogleDriveService(activity, account,
                            getString(R.string.app_name)));

                    mExecutor.execute(() -> {
                        restoreDataFromBackup(mDriveServiceHelper, result -> activity.runOnUiThread(() -> {
                            progressBar.setVisibility(View.INVISIBLE);
                        }));
                    });
                } else {
                    showMessage("Не авторизован");
                }
                break;
            default:
                break;
        }

        return true;
    }


    /**
     * The Drive calls run on mExecutor, off the main thread; the dialog runs on the main thread. The listener gets an Error result
     * for any exception thrown while listing files. When no copies are found, only a message is
     * shown and the listener is not called.
     */
    private void restoreDataFromBackup(DriveServiceHelper driveServiceHelper, DatabaseBackupActivity.BackupDownloadCallback<Integer> listener) {
        mExecutor.execute(() -> {
            try {
                String folderId = driveServiceHelper.getFolderId();
                ArrayList<GoogleDriveFileHolder> list = (ArrayList<GoogleDriveFileHolder>) driveServiceHelper.queryFiles(folderId);
                // With several copies, a dialog built on the UI thread lets the user choose. The
                // tapped index selects the file, and its download is queued back on mExecutor to
                // keep it off the main thread.
                if (list.size() > 1) activity.runOnUiThread(() -> {
                    ArrayAdapter<GoogleDriveFileHolder> backupAdapter = new BackupAlertDialogListAdapter(activity, R.layout.item_drive_list, list);
                    AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                    ab.setAdapter(backupAdapter, (dialog, which) -> mExecutor.execute(() -> {
                        Result<Integer> res = downLoadAndRestoreBackup(list.get(which));
                        listener.onComplete(res);
                    }));
                    AlertDialog alertDialog = ab.create();
                    Drawable divider = ContextCompat.getDrawable(activity, R.drawable.divider);
                    alertDialog.getListView().setDivider(divider);
                    alertDialog.getListView().setDividerHeight(1);
                    alertDialog.show();
                });
                else if (list.size() > 0) {
                    Result<Integer> res = downLoadAndRestoreBackup(list.get(0));
                    listener.onComplete(res);
                } else {
                    showMessage("Сохранённые копии не найдены");
                }
            } catch (Exception e) {
                listener.onComplete(new Result.Error<>(e));
            }
        });
    }

    private Result<Integer> downLoadAndRestoreBackup(GoogleDriveFileHolder file) {
        File cacheFile = downLoadBackup(file);
        // downLoadBackup deletes the file when the download fails, so exists() being false is how
        // a failed download is detected here.
        if (cacheFile.exists()) {
            return restoreBackup(cacheFile);
        } else {
            return new Result.Error<>(new Exception());
        }
    }

    private File downLoadBackup(GoogleDriveFileHolder googleDriveFileHolder) {
        // The cache file is named after the Drive file, so fetching the same copy again writes to
        // the same path.
        File file = new File(activity.getCacheDir(), googleDriveFileHolder.getName());
        try {
            mDriveServiceHelper.downloadFile(file, googleDriveFileHolder.getId());
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Не удалось загрузить файл");
            file.delete();
        }
        return file;
    }

    /**
     * importDb returning RESULT_OK is treated as success, and any other value as an error. That
     * value is also passed to setResult so the calling activity can react. The cache file is
     * always deleted afterwards, whatever the outcome.
     */
    private Result<Integer> restoreBackup(File file) {
        Result<Integer> res;
        try {
            // The fragment's root view is passed to importDb, and its return code decides success
            // below.
            int restoreResult =  DBSettingsFragment.importDb(file.getPath(), activity, getView());
            if (restoreResult == Activity.RESULT_OK)
                res = new Result.Success<>(restoreResult);
            else
                res = new Result.Error<>(new Exception());
            if (activity != null)
                activity.setResult(restoreResult);
        } catch (Exception e) {
            res = new Result.Error<>(e);
        } finally {
            file.delete();
        }
        return res;
    }

    /**
     * Posts to the UI thread so it can be called from mExecutor tasks.
     */
    private void showMessage(String message) {
        if (coordinatorLayout != null)
            activity.runOnUiThread(() -> Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show());
    }

    private String getSizeFromBytes(int size) {
        return "";
    }

    /**
     * Shows each Drive copy as a numbered row with its date and size. Rows are recycled through a
     * ViewHolder kept in the view's tag.
     */
    private static class BackupAlertDialogListAdapter extends ArrayAdapter<GoogleDriveFileHolder> {
        ArrayList<GoogleDriveFileHolder> data;
        /**
         * Holds the row currently being bound and is reassigned on every getView call.
         */
        ViewHolder holder;

        public BackupAlertDialogListAdapter(Context context, int resourceId, ArrayList<GoogleDriveFileHolder> data) {
            super(context, resourceId, data);
            this.data = data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A row is inflated only when no recycled view is passed in. Otherwise the holder
            // saved in its tag is reused, which avoids repeated findViewById calls.
            if(view==null) {
                view = inflater.inflate(R.layout.item_drive_list, null);
                // Create ViewHolder
                holder = new ViewHolder();
                holder.dateView = view.findViewById(R.id.date_view);
                holder.sizeView = view.findViewById(R.id.size_view);
                holder.name = view.findViewById(R.id.name);
                view.setTag( holder );
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            // Rows are numbered from 1 in list order, so position 0 shows Копия 1; the Drive file
            // name is not displayed.
            String copyName = "Копия " + (position + 1);
            // Rounds down to whole kilobytes, as updateFileSizeSummary does.
            String copySize =  data.get(position).getSize()/1024 + "КБ";
            // The modified time is formatted in the time zone that AppConfig returns for this
            // context.
            String copyDate = TimeCalculation.getTimeAndDate(data.get(position).getModifiedTime().getValue(), AppConfig.getLocalTimeZone(parent.getContext()));
            holder.name.setText(copyName);
            holder.dateView.setText(copyDate);
            holder.sizeView.setText(copySize);
            return view;
        }

        static class ViewHolder{
            TextView sizeView;
            TextView dateView;
            TextView name;
        }
    }
}
