/*
 * Runs the tracker end to end under Robolectric: it imports the sample map, starts
 * MainTrackerActivity and the GPS service it asks for, feeds fixes northward along the line, and
 * checks the stamped stations, the drawn HUD texts and the station editor. The map tests store
 * their activity in the shared tracker field, which surface(), tap() and hud() read and tearDown
 * stops. Two tests stand apart from the map: one checks the train's height on a picket of two
 * profile sectors, the other checks how the GPS service answers a restart.
 */
package ru.bellania.trainnote.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.TestDb;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TrackerTestMap.SCREEN)
public class TrackerJobTest {

    /**
     * Set only by tests that call TrackerTestMap.startTracker; it stays null otherwise, and stop
     * skips null.
     */
    private ActivityController<MainTrackerActivity> tracker;

    @After
    public void tearDown() {
        TrackerTestMap.stop(tracker);
    }

    /** Starts the GPS service the tracker asked for. */
    private static void startGps(Application app) {
        // Robolectric records a startService call but does not run the service, so the test takes
        // the recorded intent, checks that it names MyGpsService and runs the service itself.
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(MyGpsService.class.getName(), gps.getComponent().getClassName());
        Robolectric.buildService(MyGpsService.class, gps).create().startCommand(0, 1);
    }

    /** GPS fixes northwards along the sample line. */
    private static void drive(Application app, int... metres) {
        // Shadowed by Robolectric, so the simulated fixes below reach the activity's location
        // listeners.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        for (int metre : metres) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Metres become degrees north of 55° as metre * 0.0089932 / 1000, the conversion the
            // map parser tests use; for example, 1050 m gives 55.00944286. The longitude stays at
            // 37, so every fix lies on one north-running line.
            fix.setLatitude(55 + metre * 0.0089932 / 1000);
            fix.setLongitude(37);
            fix.setTime(System.currentTimeMillis());
            // Stamps the fix with both the wall clock and the elapsed-realtime clock.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // Advances the main looper one second after each fix, so listeners run before the next
            // fix arrives and the fixes are a second apart.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, not its superclasses. The
        // unchecked cast means a wrong type fails with ClassCastException where the caller uses
        // the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private View surface() {
        // The drawn tracker view is the first child of the tracker_surface container; touches and
        // draws go to it.
        return ((ViewGroup) tracker.get().findViewById(R.id.tracker_surface)).getChildAt(0);
    }

    private void tap(Rect bounds) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the centre of the bounds with no time between them make a plain tap; the
        // 100 ms idle lets the click handling run.
        surface().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        surface().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The texts the tracker screen draws now. */
    private List<String> hud() {
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records each string passed to drawText(String, float, float, Paint)
        // and draws nothing. Text drawn through any other drawText overload is not collected.
        surface().draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * GPS fixes northwards along the sample line, from 100 m to 1150 m: the train passes station
     * "Альфа" (200 m) and its exit signal "Ч1" (1050 m), but not "Бета" (4000 m). A long press on
     * the station list button opens the station editor, where the stamped station is deleted.
     */
    @Test
    public void fixesAlongTheLineStampTheStationPassed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackerTestMap.importSample(app);
        // Station recording is switched on before the tracker starts; the idle_stations row
        // checked below depends on it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("station_rec", true).commit();
        SQLiteDatabase db = TestDb.reset().getWritableDatabase();
        ContentValues trip = new ContentValues();
        trip.put("yavka_time_stamp", System.currentTimeMillis());
        ContentValues train = new ContentValues();
        // A trip row with a yavka_time_stamp, and a train row that points to it through common_id.
        // The train_list insert id is the train_id that the stamps are queried by.
        train.put("common_id", db.insert("common_table", null, trip));
        long trainId = db.insert("train_list", null, train);

        tracker = TrackerTestMap.startTracker();
        startGps(app);
        // The fixes at 100 and 300 m bracket Альфа (200 m), and those at 800 and 1150 m bracket
        // its exit signal (1050 m).
        drive(app, 100, 300, 500, 800, 1150);

        try (Cursor stations = db.rawQuery("select station_name, station_id, time_arrival, time_departure from idle_stations"
                + " where train_id = ?", new String[]{String.valueOf(trainId)})) {
            assertEquals(1, stations.getCount());
            stations.moveToFirst();
            assertEquals("Альфа", stations.getString(0));
            assertEquals(200, stations.getInt(1));
            // Both times are above zero, so arrival and departure were each stamped once the train
            // passed the station and its signal.
            assertTrue(stations.getLong(2) > 0);
            assertTrue(stations.getLong(3) > 0);
        }

        View surface = ((ViewGroup) tracker.get().findViewById(R.id.tracker_surface)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Five pixels in from the bottom-left margin, where the station list button is drawn. Only
        // ACTION_DOWN is sent, followed by a one-second idle, so the touch is held as a long
        // press.
        int x = Screen.MARGIN + 5, y = Screen.HEIGHT - Screen.MARGIN - 5;
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = tracker.get().findViewById(R.id.station_list);
        // The list is measured and laid out explicitly at 1000 by 500 px; without a layout there
        // are no view holders, and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 500);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.station_name);
        assertEquals("Альфа", name.getText().toString());
        // A long press on the name followed by OK deletes the stamp. The query below has no
        // train_id filter, so the whole table must be empty.
        name.performLongClick();
        tracker.get().findViewById(R.id.button_ok).performClick();
        try (Cursor stations = db.rawQuery("select _id from idle_stations", null)) {
            assertEquals(0, stations.getCount());
        }
    }

    /**
     * The coordinate in kilometre form is zero padded; a tap on the running timer's digits does
     * not reset it, its reset button does; past the last signal no signal distance is shown.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hudShowsCoordinateTimerAndSignalDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackerTestMap.importSample(app);
        tracker = TrackerTestMap.startTracker();
        startGps(app);
        drive(app, 100, 500, 1000, 1050);
        GUIManager gui = field(tracker.get(), "guiManager");
        // The tap switches the line coordinate to kilometre form.
        tap(field(gui, "lineCoordinateBounds"));
        // The fix at 1050 m projects to 1049 m.
        assertTrue(hud().toString(), hud().contains("1.049"));

        // The timer is running after this tap. Counting 5 s, the 100 ms idle of each tap and 1 s
        // gives about 6.2 s, shown as 0:00:06, so the tap on the timer digits did not reset it.
        tap(field(gui, "currentTimeTextBounds"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        tap(field(gui, "timerTextBounds"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(hud().toString(), hud().contains("0:00:06"));
        tap(field(gui, "resetButtonBounds"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // It still reads 0:00:00 a second after the reset, so the reset leaves the timer at zero
        // rather than restarting it.
        assertTrue(hud().toString(), hud().contains("0:00:00"));

        drive(app, 1500, 2000, 2500, 3000, 3500, 4000, 4200);
        // The drive ends at 4200 m, past Бета at 4000 m. No HUD text ends in " м", which shows
        // that no signal distance is drawn.
        assertFalse(hud().toString(), hud().stream().anyMatch(text -> text.endsWith(" м")));
    }

    /** Both train edges inside one picket of two profile sectors (0-40 m, 40-100 m): each sector keeps its own heights. */
    @Test
    public void trainProjectionFollowsEachProfileSector() {
        Screen.init(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay(), 0);
        float metre = PicketManager.ONE_METER_LENGTH;
        // The picket spans 0 to 100 m. The train rectangle runs from 20 m to 80 m, in pixels at
        // ONE_METER_LENGTH each, so one train edge lies in each sector.
        Picket picket = new Picket(new Rect(0, 0, PicketManager.PICKET_WIDTH, 100), 0,
                new Rect(Math.round(20 * metre), 0, Math.round(80 * metre), 30), 1, 10, 2);
        ProfilePoint first = new ProfilePoint(0, 0, 40, 40);
        ProfilePoint second = new ProfilePoint(40, 0, 60, 60);
        first.getProjectionCoordinates().picketStartY = 50;
        first.getProjectionCoordinates().picketEndY = 40;
        second.getProjectionCoordinates().picketStartY = 40;
        second.getProjectionCoordinates().picketEndY = 10;
        picket.addProfilePoint(first);
        picket.addProfilePoint(second);
        picket.update();
        // Worked heights: the first sector goes from 50 at 0 m to 40 at 40 m, which gives 45 at
        // the 20 m edge. The second goes from 40 at 40 m to 10 at 100 m, which gives 40 - 30 * 40
        // / 60 = 20 at the 80 m edge.
        assertEquals(45, first.getProjectionCoordinates().tpStartY, 0.01);
        assertEquals(40, first.getProjectionCoordinates().tpEndY, 0.01);
        assertEquals(40, second.getProjectionCoordinates().tpStartY, 0.01);
        assertEquals(20, second.getProjectionCoordinates().tpEndY, 0.01);
    }

    /** The system restarts the sticky GPS service after killing it, with no intent. */
    @Test
    public void gpsServiceRestartsWithoutAnIntent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MyGpsService gps = Robolectric.setupService(MyGpsService.class);
        // A null intent is what the system passes when it restarts a killed sticky service;
        // START_STICKY asks to be restarted again.
        assertEquals(Service.START_STICKY, gps.onStartCommand(null, 0, 1));
    }
}
