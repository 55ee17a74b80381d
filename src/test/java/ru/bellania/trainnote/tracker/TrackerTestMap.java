/*
 * Shared setup for the tracker UI tests. importSample zips the sample map resources and imports
 * them the way the app does; startTracker grants location permission, binds a real TimerService
 * and starts MainTrackerActivity, then waits for its map. stop tears the activity down. Tests call
 * importSample before startTracker and call stop from @After.
 */
package ru.bellania.trainnote.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.bellania.trainnote.util.IOUtil;

/** The sample map imported the way Navigator settings does it, and the tracker started as MainActivity does. */
final class TrackerTestMap {

    static final String SCREEN = "w800dp-h360dp-land-xhdpi";

    static void importSample(Application app) throws Exception {
        File zip = new File(app.getCacheDir(), "ek.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The four way-object entries (1, 1n, 2n and 2) all take the same objects.xml
            // resource, so every way and direction holds the same objects.
            String[][] entries = {{"data.xml", "data.xml"}, {"profile.xml", "profile.xml"}, {"speed.xml", "speed.xml"},
                    {"1.xml", "objects.xml"}, {"1n.xml", "objects.xml"}, {"2n.xml", "objects.xml"}, {"2.xml", "objects.xml"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                // The resource is looked up next to this class. A missing resource gives null,
                // which fails here with a NullPointerException.
                try (InputStream in = TrackerTestMap.class.getResourceAsStream(entry[1])) {
                    out.write(in.readAllBytes());
                }
            }
        }
        assertEquals("Файл успешно распакован", IOUtil.importEk(app, zip.getPath()));
    }

    static ActivityController<MainTrackerActivity> startTracker() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TimerService timer = Robolectric.setupService(TimerService.class);
        // Robolectric does not bind real services by itself. Registering this TimerService's
        // binder makes the activity's bindService receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class), timer.onBind(null));
        ActivityController<MainTrackerActivity> tracker = Robolectric.buildActivity(MainTrackerActivity.class,
                new Intent(app, MainTrackerActivity.class)).setup();
        // The map is parsed on a worker thread.
        for (int i = 0; i < 500 && MainTrackerActivity.getEMap() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tracker;
    }

    static void stop(ActivityController<MainTrackerActivity> tracker) {
        if (tracker != null) {
            // finish() is called before the lifecycle is driven down, so the activity ends as
            // finishing.
            tracker.get().finish();
            tracker.pause().stop().destroy();
        }
    }
}
