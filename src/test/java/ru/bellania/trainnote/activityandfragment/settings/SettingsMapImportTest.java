/*
 * Tests how the navigator settings screen takes in a map archive, either through the app's own
 * file explorer or through the system content picker. A zip built on disk by the zip helper is
 * expected to be unpacked into the app's private emap directory, after which the version
 * preference summary is read. The third test feeds a content picker result directly. It checks
 * that an entry naming a parent path is not written outside emap.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.answer;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.click;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.clickRow;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.idle;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.launch;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.pref;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.start;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.started;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.bellania.trainnote.TestDb;

@RunWith(RobolectricTestRunner.class)
public class SettingsMapImportTest {

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
    }

    /**
     * Writes a zip whose entries come as name, text pairs, with each text stored as UTF-8. An odd
     * argument count fails on the missing text. Parent directories are created first so the file
     * can be opened.
     */
    private static File zip(File file, String... namesAndTexts) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void mapZipPickedOnTheDeviceIsUnpackedAndItsVersionShown() throws Exception {
        // One top-level file and one nested file, so unpacking must keep subfolders. data.xml
        // lists two version names.
        zip(new File(Environment.getExternalStorageDirectory(), "Download/map.zip"),
                "data.xml", "<ek><data name=\"2023.1\"/><data name=\"2024.2\"/></ek>",
                "stations/list.txt", "Хабаровск");
        SettingsActivity a = start();
        click(a, "navigator");
        click(a, "filePickToDownloadEk");
        Intent request = started(a);
        // The pick is requested under the app's own action, and the explorer launched next is
        // started with this request.
        assertEquals("ru.bellania.trainnote.action.ACTIONEKPICK", request.getAction());
        EkFileExplorer explorer = launch(EkFileExplorer.class, request);
        // Opens the Download folder first, then taps the archive inside it.
        clickRow(explorer, "Download");
        clickRow(explorer, "map.zip");
        answer(a, request, explorer);

        // getDir returns the app-private directory named emap, where the archive's entries are
        // expected with their paths kept.
        File emap = a.getDir("emap", Context.MODE_PRIVATE);
        assertTrue(new File(emap, "data.xml").exists());
        assertTrue(new File(emap, "stations/list.txt").exists());
        // Of the two names in data.xml, the summary is expected to show 2024.2.
        assertEquals("2024.2", pref(a, "ek_version").getSummary().toString());
    }

    @Test
    public void importOpensTheContentPickerWithoutTheStoragePermission() {
        SettingsActivity a = start();
        click(a, "navigator");
        click(a, "filePickToImportEk");
        // No permission is granted in this test, and the import still asks the system picker for
        // content rather than failing.
        assertEquals(Intent.ACTION_GET_CONTENT, started(a).getAction());
    }

    @Test
    public void zipEntryEscapingTheMapFolderIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The only entry is named "../evil.txt", which would resolve beside emap rather than
        // inside it.
        File evil = zip(new File(context.getCacheDir(), "evil.zip"), "../evil.txt", "x");
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity a = start();
        click(a, "navigator");
        click(a, "filePickToImportEk");
        Intent request = started(a);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // The picker result is delivered by hand, carrying a file Uri that points at the archive.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(evil)));
        idle();

        File emap = a.getDir("emap", Context.MODE_PRIVATE);
        // Nothing may appear in emap's parent, and the version summary stays at "неизвестная".
        assertFalse(new File(emap.getParentFile(), "evil.txt").exists());
        assertEquals("неизвестная", pref(a, "ek_version").getSummary().toString());
    }
}
