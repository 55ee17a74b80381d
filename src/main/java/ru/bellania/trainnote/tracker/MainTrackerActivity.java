/*
 * Hosts the tracker. onCreate registers a GPS broadcast receiver, starts MyGpsService, and either
 * loads the map on a worker thread or reuses the static one after recreation. Once the map is
 * ready, GUIManager and WorkLocationManager are built, and each fix goes from the receiver to
 * WorkLocationManager and then to GUIManager. A 100 ms loop on the main handler updates and
 * redraws only while the activity is resumed. The started and resumed flags let onMapReady catch
 * up on lifecycle calls that came before the map finished loading.
 */
package ru.bellania.trainnote.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.util.AppConfig;

/**
 * GPS tracker screen. Loads the electronic map (ЭК) imported in the navigator settings, feeds the
 * fixes of MyGpsService to WorkLocationManager and draws GUIManager in a frame loop. Panels for
 * temporary speed limits and station times open over the drawing.
 */
public class MainTrackerActivity extends AppCompatActivity implements GUICallback {

    /**
     * The frame period, giving about ten updates and redraws per second.
     */
    private static final long FRAME_DELAY_MS = 100;
    /**
     * Static, so it outlives activity recreation and the panels can read it through getEMap. It is
     * cleared only in onDestroy when the activity is finishing.
     */
    private static EMap eMap;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GUIManager guiManager;
    private WorkLocationManager workLocationManager;
    private GestureDetector gestureDetector;
    private TrackerView trackerView;
    /**
     * The state restored from the saved instance, handed to GUIManager when it is built in
     * onMapReady.
     */
    private Bundle trackerState;
    /**
     * started and resumed record lifecycle state for onMapReady, which may run after onStart and
     * onResume have already passed while guiManager was still null.
     */
    private boolean started;
    private boolean resumed;
    /**
     * True when the last position lookup produced no error. Only then do saved limits rebuild the
     * picture.
     */
    private boolean located;

    /**
     * Reposts itself after each run, so the loop goes on until onPause or onDestroy removes it.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            guiManager.update();
            trackerView.invalidate();
            handler.postDelayed(this, FRAME_DELAY_MS);
        }
    };

    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the map is ready are dropped.
            if (guiManager == null) {
                return;
            }
            if ("location_update".equals(intent.getAction())) {
                Location location = intent.getParcelableExtra("extra_location");
                workLocationManager.gpsLocationChanged(location);
                // The error is passed on even when it is null, so a fix that succeeds clears an
                // error shown earlier.
                located = workLocationManager.getError() == null;
                guiManager.updateMovingStats(location);
                guiManager.setError(workLocationManager.getError());
                // Stations are stamped while the screen is off too.
                guiManager.update();
            } else {
                // Any other action is the satellite one, since the filter admits only these two. A
                // missing count reads as 0.
                guiManager.changeSatellitesStatus(intent.getIntExtra("satellites", 0));
            }
        }
    };

    public static EMap getEMap() {
        return eMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tracker);
        // Must run before PicketManager and GUIManager are loaded: their geometry is static.
        Screen.init(getWindowManager().getDefaultDisplay(), getResources().getDimensionPixelSize(R.dimen.margin));
        // The view draws nothing until guiManager exists.
        trackerView = new TrackerView(this);
        ((ViewGroup) findViewById(R.id.tracker_surface)).addView(trackerView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (savedInstanceState != null) {
            trackerState = savedInstanceState.getBundle("tracker");
        }

        IntentFilter filter = new IntentFilter("location_update");
        filter.addAction("satellite_status_changed");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gpsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gpsReceiver, filter);
        }
        // A foreground service keeps fixes coming while the screen is off. It is stopped only when
        // the activity finishes.
        ContextCompat.startForegroundService(this, new Intent(this, MyGpsService.class));

        // A limit edit writes all limits to file, and a station edit hands the returned lists to
        // GUIManager.
        getSupportFragmentManager().setFragmentResultListener("limit_edit", this, (key, result) -> saveTempSpeedLimits());
        getSupportFragmentManager().setFragmentResultListener("station_edit", this, (key, result) -> guiManager.setData(result));

        // A recreated screen keeps the map its restored panels already hold.
        if (savedInstanceState != null && eMap != null) {
            onMapReady();
        } else {
            loadMap();
        }
    }

    /**
     * Parses the map files off the UI thread; a map that cannot be built closes the tracker with a
     * message for MainActivity.
     */
    private void loadMap() {
        // The path is read on the UI thread, and the worker captures only this path and the
        // application context, not the activity.
        String dir = getDir(AppConfig.EMAP_FOLDER_NAME, MODE_PRIVATE).getPath() + "/";
        Context context = getApplicationContext();
        new Thread(() -> {
            // An IOException or any runtime failure leaves map null, which onMapLoaded turns into
            // a canceled result.
            EMap map = null;
            try {
                EMap.createFilesIfNotExists(dir);
                map = new EMap(context);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            EMap loaded = map;
            // The result is posted back to the main thread, where onMapLoaded reads and changes
            // activity state.
            handler.post(() -> onMapLoaded(loaded));
        }).start();
    }

    private void onMapLoaded(EMap map) {
        // The worker can outlive the activity, so a result that arrives after finish or destroy is
        // ignored.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (map == null) {
            // The failure text goes back in the "msg" extra of the canceled result.
            setResult(RESULT_CANCELED, new Intent().putExtra("msg", "Не удалось загрузить ЭК"));
            finish();
            return;
        }
        eMap = map;
        onMapReady();
    }

    private void onMapReady() {
        // Order matters: WorkLocationManager takes the new guiManager, and the touch listener
        // needs gestureDetector to be built first.
        guiManager = new GUIManager(this, eMap, this, trackerState);
        workLocationManager = new WorkLocationManager(guiManager, eMap);
        guiManager.setError(workLocationManager.getError());
        gestureDetector = new GestureDetector(this, guiManager);
        trackerView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        if (started) {
            guiManager.startServices();
        }
        if (resumed) {
            handler.post(frame);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (guiManager != null) {
            guiManager.startServices();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (guiManager != null) {
            handler.post(frame);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(frame);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        if (guiManager != null) {
            guiManager.stopServices();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (guiManager != null) {
            // Nothing is saved before the map is ready, so a restore at that point starts with no
            // tracker state.
            outState.putBundle("tracker", guiManager.getTrackerVariables());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts away from a GUIManager that is being destroyed.
        // Removing all callbacks also drops the frame loop and any pending map result.
        unregisterReceiver(gpsReceiver);
        handler.removeCallbacksAndMessages(null);
        if (guiManager != null) {
            guiManager.destroy();
        }
        // On a configuration change, the service and the static map stay for the recreated
        // activity.
        if (isFinishing()) {
            stopService(new Intent(this, MyGpsService.class));
            eMap = null;
        }
        super.onDestroy();
    }

    private void saveTempSpeedLimits() {
        // Limits are sorted before they are written. The picture is rebuilt only while the
        // position is known.
        eMap.sortLimitList();
        new TempSpeedLimitFileWriter().writeToFile(eMap.getTempSpeedLimits());
        if (located) {
            guiManager.initGui();
        }
    }

    /**
     * The active stations, signals and limits depend on direction and way, so the position is
     * found again with the last fix, which re-initialises the picture.
     */
    private void locateAgain() {
        Location location = workLocationManager.getLastLocation();
        // This needs an earlier fix and an initialised, non-empty map. Otherwise a toggle changes
        // nothing here.
        if (location != null && eMap.isInitialized() && eMap.getSize() > 0) {
            workLocationManager.findLocation(location);
            located = workLocationManager.getError() == null;
            guiManager.setError(workLocationManager.getError());
        }
    }

    @Override
    public void launchStationEditor(Bundle bundle) {
        showPanel(StationIdleEditorFragment.newInstance(bundle));
    }

    @Override
    public void launchTempSpeedLimitEditor(Bundle bundle) {
        showPanel(TempSpeedLimitListFragment.newInstance(bundle));
    }

    /**
     * Panels replace one another in one container and go on the back stack, so Back closes them
     * one at a time.
     */
    private void showPanel(androidx.fragment.app.Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tracker_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void toggleDirection() {
        locateAgain();
    }

    @Override
    public void toggleWayNumber() {
        locateAgain();
    }

    private class TrackerView extends View {

        TrackerView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (guiManager != null) {
                guiManager.draw(canvas);
            }
        }
    }
}
