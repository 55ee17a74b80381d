/*
 * Exercises the database settings screen: exporting the app database to a file named in the file
 * dialog, importing it back, and refusing a file with a newer schema version. Each test seeds
 * trips in common_table and drives SettingsActivity with the SettingsTests steps. The started file
 * dialog runs as its own activity, and its result is fed back to the settings screen as Android
 * would. Stored notes are checked at the end.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.answer;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.click;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.clickRow;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.launch;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.start;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.started;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import ru.bellania.trainnote.TestDb;
import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.filemanager.ui.FileDialogBack;

@RunWith(RobolectricTestRunner.class)
public class SettingsDatabaseTest {

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        // Export and import use external storage, so it is reported as mounted and write
        // permission is granted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Goes through the app's shared DBHelper instance, so the test reads and writes the same
     * database the screens use.
     */
    private static SQLiteDatabase db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static void addTrip(String notes) {
        ContentValues trip = new ContentValues();
        trip.put("notes", notes);
        db().insert("common_table", null, trip);
    }

    /**
     * Returns the notes of all trips in _id order, each followed by ";", for example "старая;" for
     * one trip.
     */
    private static String trips() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db().rawQuery("SELECT notes FROM common_table ORDER BY _id", null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void databaseExportedToAFileIsImportedBack() {
        addTrip("старая");
        SettingsActivity a = start();
        click(a, "dbSettings");

        click(a, "exportDb");
        Intent save = started(a);
        FileDialogBack saveDialog = launch(FileDialogBack.class, save);
        ((EditText) saveDialog.findViewById(R.id.saveTextView)).setText("copy");
        // The dialog is given the name "copy", and the export is expected at copy.db in the
        // external storage root.
        saveDialog.findViewById(R.id.btnSave).performClick();
        answer(a, save, saveDialog);
        File copy = new File(Environment.getExternalStorageDirectory(), "copy.db");
        assertTrue(copy.length() > 0);

        // The live data is replaced after the export, so only a real import can bring "старая"
        // back.
        db().delete("common_table", null, null);
        addTrip("новая");
        click(a, "importDb");
        Intent open = started(a);
        FileDialogBack openDialog = launch(FileDialogBack.class, open);
        clickRow(openDialog, "copy.db");
        answer(a, open, openDialog);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The import replaces the trips wholesale: "новая" is gone and only the exported trip
        // remains.
        assertEquals("старая;", trips());
    }

    @Test
    public void databaseOfANewerVersionIsRefused() {
        addTrip("своя");
        File newer = new File(RuntimeEnvironment.getApplication().getCacheDir(), "newer.db");
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(newer, null);
        // Creates each table named in DBHelper.updatableTable with only an _id column, plus
        // common_table with notes, so the file has the app's table names.
        for (String table : DBHelper.updatableTable) other.execSQL("CREATE TABLE " + table + " (_id INTEGER)");
        other.execSQL("CREATE TABLE common_table (_id INTEGER, notes TEXT)");
        // The file is one version above the running database, and importDb must reject it.
        other.setVersion(db().getVersion() + 1);
        other.close();

        // Calls the import directly with a fresh settings activity and null as the third argument,
        // bypassing the file dialog.
        int result = DBSettingsFragment.importDb(newer.getPath(), start(), null);

        // Refusal comes back as RESULT_CANCELED, and the existing trip "своя" is left untouched.
        assertEquals(Activity.RESULT_CANCELED, result);
        assertEquals("своя;", trips());
    }
}
