/*
 * Drives the backup settings screen end to end against a LocalDriveServer started for each test.
 * setUp clears WorkManager's statics, marks the network as online, points the app at the server's
 * URL, seeds history_table with one "old" row, builds DatabaseBackupActivity and signs in. Backups
 * run as WorkManager jobs tagged "oneTimeBackup" and are awaited by polling their WorkInfo.
 * Restores are awaited until the progress bar turns invisible. The tests compare the server's file
 * list and bytes with the local database file, and read history_table back to see which copy came
 * back; periodic scheduling is checked through the work tagged PERIODIC_TAG.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.bellania.trainnote.activityandfragment.settings.BackupSettingsFragment;
import ru.bellania.trainnote.activityandfragment.settings.DatabaseBackupActivity;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.stub.LocalDriveServer;
import ru.bellania.trainnote.stub.LocalSignInActivity;
import ru.bellania.trainnote.util.AppUtils;

/** Cloud backup against the local Drive replacement, signed in through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupDriveTest {
    /**
     * Application context shared by the preferences, WorkManager and database helpers; the
     * activity itself is built later in setUp.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalDriveServer drive;
    private DatabaseBackupActivity activity;
    private BackupSettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // WorkManager keeps its instance in statics; let the app initialise it anew for this test's context.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // getDeclaredField throws if WorkManagerImpl has no field of this name, which fails
            // setUp before any test body runs.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both fields are static, so the target object passed is null, and null is the value
            // written.
            field.set(null, null);
        }
        // As on a device: the app runs in its default process (where WorkManager runs work), online.
        ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        // Gives the active network internet and validated capabilities, so any connectivity check
        // made by the app or by WorkManager constraints sees the device as online.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
        // A new server for each test, stopped in tearDown; its address is read back through url()
        // instead of being fixed.
        drive = LocalDriveServer.start(0);
        // commit writes synchronously, so the URL is stored before the activity or any backup job
        // reads preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppUtils.DRIVE_ROOT_URL, drive.url()).commit();
        // The baseline row that the restore tests expect to get back; it is written before the
        // activity exists so that the first backup uploads it.
        writeRows("old");
        activity = Robolectric.buildActivity(DatabaseBackupActivity.class).setup().get();
        // The settings fragment sits in the activity's R.id.content container, and every
        // preference click below goes through it.
        fragment = (BackupSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Every test starts signed in, and the first test checks the account summary this leaves.
        signIn();
    }

    @After
    public void tearDown() {
        // Each test started its own server in setUp, so each one is stopped here.
        drive.stop();
    }

    @Test
    public void signInBackUpChangeAndRestoreBringsBackOldRows() throws Exception {
        // The sign-in result shows up as the summary of the account preference.
        assertEquals(LocalSignInActivity.ACCOUNT_EMAIL, fragment.findPreference("backup_account").getSummary());
        backUp();
        // The server lists the folder at index 0 and the uploaded copy at index 1; the copy must
        // sit inside that folder and equal the database file byte for byte.
        LocalDriveServer.DriveFile copy = drive.files().get(1);
        assertEquals("TrainNoteBackup", drive.files().get(0).name);
        assertEquals(drive.files().get(0).id, copy.parents.get(0));
        assertArrayEquals(Files.readAllBytes(dbFile().toPath()), copy.content);

        // Overwrites the row after the backup, so only a restore from the uploaded copy can bring
        // "old" back.
        writeRows("new");
        restore();
        assertEquals("old", readRow());
        // A successful restore also sets RESULT_OK on the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void secondBackupUpdatesTheSameFile() throws Exception {
        backUp();
        // Id of the uploaded file, kept in preferences after the first backup; the empty default
        // applies when it is absent.
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString("backup_file_id", "");
        writeRows("new");
        backUp();
        // Still the folder plus one file: the second backup wrote to the stored id instead of
        // adding a copy, and that file now holds the new database.
        assertEquals(2, drive.files().size());
        assertEquals(id, drive.files().get(1).id);
        assertArrayEquals(Files.readAllBytes(dbFile().toPath()), drive.files().get(1).content);
    }

    @Test
    public void restoreWithSeveralCopiesRestoresTheChosenOne() throws Exception {
        backUp();
        // A lost file id (e.g. after a reinstall) makes the next backup a second copy.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("backup_file_id").commit();
        writeRows("second");
        backUp();
        writeRows("new");

        // With two copies in the folder, download first shows a chooser dialog instead of
        // restoring at once.
        fragment.findPreference("backup_download").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Clicking item 0 must restore the first backup, the one holding "old", as the assert
        // below requires.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals("old", readRow());
    }

    @Test
    public void restoreOfNewerVersionDatabaseIsRefused() throws Exception {
        // Raises the file's SQLite user_version by one, so the uploaded copy claims a newer schema
        // than the app; the local file is then lowered back.
        shiftVersion(1);
        backUp();
        shiftVersion(-1);
        writeRows("new");
        restore();
        // The refused restore leaves the local "new" row in place and sets no RESULT_OK.
        assertEquals("new", readRow());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void changingPeriodicBackupReplacesItAndTurningItOffCancelsIt() throws Exception {
        ListPreference frequency = fragment.findPreference("backup_frequency");
        // Values are intervals in milliseconds: 86400000 is one day and 604800000 is seven days.
        // Switching from one to the other must leave a single enqueued periodic job.
        frequency.setValue("86400000");
        frequency.setValue("604800000");
        assertEquals(1, periodicWork().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count());
        // "0" turns periodic backup off. allMatch is also true on an empty list, but the previous
        // assert has already shown that a job exists.
        frequency.setValue("0");
        assertTrue(periodicWork().stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }

    private List<WorkInfo> periodicWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag(BackupSettingsFragment.PERIODIC_TAG).get();
    }

    /** Taps the account item and lets the activity the sign-in intent resolves to answer it. */
    private void signIn() throws Exception {
        // The click starts an activity for result, which Robolectric records instead of launching.
        fragment.findPreference("backup_account").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Relies on the intent resolving to an activity-alias, whose targetActivity names the
        // class to build; for a plain activity this field is null.
        String target = activity.getPackageManager().resolveActivity(request.intent, 0).activityInfo.targetActivity;
        Activity hub = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), request.intent)
                .setup().get();
        // Feeds the built activity's result back to DatabaseBackupActivity as onActivityResult
        // would receive it.
        shadowOf(activity).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    private void backUp() {
        // Jobs from earlier backups stay in the list, so completion is detected by the count
        // growing past this snapshot.
        int before = oneTimeWork().size();
        fragment.findPreference("backup_create").performClick();
        // Waits until the new job exists and every job under the tag has finished; the next line
        // then requires all of them to have succeeded.
        waitFor(() -> oneTimeWork().size() > before && oneTimeWork().stream().allMatch(w -> w.getState().isFinished()));
        assertTrue(oneTimeWork().stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
    }

    private List<WorkInfo> oneTimeWork() {
        // Turns the future's checked exceptions into AssertionError, so that this method can be
        // called inside BooleanSupplier lambdas.
        try {
            return WorkManager.getInstance(context).getWorkInfosByTag("oneTimeBackup").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void restore() {
        fragment.findPreference("backup_download").performClick();
        // If the bar is already invisible, the loop is skipped and only waitFor's final idle runs.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    private static void waitFor(BooleanSupplier done) {
        // A 30-second deadline, checked before each poll, so a stuck job fails with "timed out"
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the posted main-thread callbacks, then sleeps so that background threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle delivers the callbacks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File dbFile() {
        return context.getDatabasePath(DBHelper.DATABASE_NAME);
    }

    /** Replaces the rows of history_table with one row whose work_time is the given text. */
    private void writeRows(String workTime) {
        // Opening the writable database through DBHelper creates or upgrades the schema before the
        // table is written.
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting every row first leaves exactly one row, which readRow relies on.
        db.delete("history_table", null, null);
        ContentValues values = new ContentValues();
        values.put("work_time", workTime);
        values.put("month", 1);
        values.put("year", 2024);
        db.insert("history_table", null, values);
        // Closing releases this helper's connection before the app's code reads or replaces the
        // file.
        helper.close();
    }

    private String readRow() {
        // Opened directly on the file and read-only, so it sees whatever file a restore put in
        // place.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT work_time FROM history_table", null)) {
            // Exactly one row is required, so a restore that merged rows instead of replacing the
            // file fails here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    private void shiftVersion(int step) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // getVersion and setVersion read and write SQLite's user_version, which Android's open
        // helpers compare with the version they expect.
        db.setVersion(db.getVersion() + step);
        db.close();
    }
}
