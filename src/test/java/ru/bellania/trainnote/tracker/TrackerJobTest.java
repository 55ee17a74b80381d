package ru.bellania.trainnote.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.TestDb;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TrackerTestMap.SCREEN)
public class TrackerJobTest {

    private ActivityController<MainTrackerActivity> tracker;

    @After
    public void tearDown() {
        TrackerTestMap.stop(tracker);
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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("station_rec", true).commit();
        SQLiteDatabase db = TestDb.reset().getWritableDatabase();
        ContentValues trip = new ContentValues();
        trip.put("yavka_time_stamp", System.currentTimeMillis());
        ContentValues train = new ContentValues();
        train.put("common_id", db.insert("common_table", null, trip));
        long trainId = db.insert("train_list", null, train);

        tracker = TrackerTestMap.startTracker();
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(MyGpsService.class.getName(), gps.getComponent().getClassName());
        Robolectric.buildService(MyGpsService.class, gps).create().startCommand(0, 1);

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        for (int metres : new int[]{100, 300, 500, 800, 1150}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55 + metres * 0.0089932 / 1000);
            fix.setLongitude(37);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        try (Cursor stations = db.rawQuery("select station_name, station_id, time_arrival, time_departure from idle_stations"
                + " where train_id = ?", new String[]{String.valueOf(trainId)})) {
            assertEquals(1, stations.getCount());
            stations.moveToFirst();
            assertEquals("Альфа", stations.getString(0));
            assertEquals(200, stations.getInt(1));
            assertTrue(stations.getLong(2) > 0);
            assertTrue(stations.getLong(3) > 0);
        }

        View surface = ((ViewGroup) tracker.get().findViewById(R.id.tracker_surface)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        int x = Screen.MARGIN + 5, y = Screen.HEIGHT - Screen.MARGIN - 5;
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = tracker.get().findViewById(R.id.station_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 500);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.station_name);
        assertEquals("Альфа", name.getText().toString());
        name.performLongClick();
        tracker.get().findViewById(R.id.button_ok).performClick();
        try (Cursor stations = db.rawQuery("select _id from idle_stations", null)) {
            assertEquals(0, stations.getCount());
        }
    }
}
