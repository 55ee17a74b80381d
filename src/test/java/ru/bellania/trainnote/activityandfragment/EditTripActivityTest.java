/*
 * Starts each test from a reset database holding a user on depot 7 and two traffic types. The seed
 * also holds two hauls that share the station Кизнер, plus Moscow time zones, and MainActivity is
 * started on top of it. Tests reach EditTripActivity through intents that MainActivity records,
 * set dates through pick, and answer the fuel screens' requests by hand with receiveResult.
 * Results are checked in SQL rows, in the day list adapter's data and in history_table's monthly
 * totals. The day list fills asynchronously, so dayRow polls the main looper until the expected
 * row appears.
 */
package ru.bellania.trainnote.activityandfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.TestDb;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.model.Trip;
import ru.bellania.trainnote.util.AppConfig;

/**
 * The trip editor as MainActivity starts it: a trip with two trains is written to common_table,
 * train_list and idle_stations, shows in the day page and in its month's totals, and an edit that
 * moves it to another month moves the totals with it. Capital and local zone: Moscow.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTripActivityTest {

    /**
     * Writable handle of the freshly reset helper, shared by the SQL helpers below.
     */
    private SQLiteDatabase db;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Both zones are set to Moscow so that time() builds the same instants the editor stores.
        // commit writes synchronously, before MainActivity reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("capitalTimeZoneSettings", "Europe/Moscow").putString("localTimeZoneSettings", "Europe/Moscow").commit();
        db = TestDb.reset().getWritableDatabase();
        // The single user row points at depot 7, the depot the hauls below belong to.
        db.execSQL("INSERT INTO user_data (_id, depot_id, custom, traction) VALUES (1, 7, 0, 0)");
        db.execSQL("INSERT INTO traffic_type (_id, type, updated) VALUES (1, 'Грузовое', 1), (3, 'Резерв', 1)");
        // Haul 1 is 120 km and haul 2 is 90 km. station_on_haul puts Кизнер at the end of haul 1
        // and at km 0 of haul 2.
        db.execSQL("INSERT INTO hauls (_id, haul, length_of_haul, depot_id, weight_norm, train_length_norm, speed_norm)"
                + " VALUES (1, 'Агрыз - Кизнер', 120, 7, 6000, 71, 50), (2, 'Кизнер - Вятские Поляны', 90, 7, 6000, 71, 45)");
        db.execSQL("INSERT INTO stations (_id, station) VALUES (1, 'Агрыз'), (2, 'Кизнер'), (3, 'Вятские Поляны')");
        db.execSQL("INSERT INTO station_on_haul (station_id, haul_id, km) VALUES (1, 1, 0), (2, 1, 120), (2, 2, 0), (3, 2, 90)");
        // setup() runs create, start and resume. The controller is kept so every helper works on
        // the same MainActivity through main.get().
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void newTripWithTwoTrainsShowsInDayListAndMonthTotals() {
        long id = createTrip();

        // Ordered by line, so the first row is the first train added in the editor.
        Cursor trains = db.rawQuery("SELECT _id, type, uchastok, line, fuel_norm, st_start, yavka_time_stamp, train_ud"
                + " FROM train_list WHERE common_id = " + id + " ORDER BY line", null);
        assertEquals(2, trains.getCount());
        trains.moveToFirst();
        long firstTrain = trains.getLong(0);
        // The first train keeps the spinner's first type, traffic_type id 1. The second, set to
        // position 1, stores id 3 and haul 2.
        assertEquals(1, trains.getInt(1));
        assertEquals(500, trains.getInt(4));
        assertEquals("Агрыз", trains.getString(5));
        // Calendar months count from 0, so month 2 is March. The train's start equals the shift
        // start, 08:00 on 5 March.
        assertEquals(time(2024, 2, 5, 8, 0), trains.getLong(6));
        assertEquals(72, trains.getInt(7));
        trains.moveToNext();
        assertEquals(3, trains.getInt(1));
        assertEquals(2, trains.getInt(2));
        trains.close();
        assertEquals(1, count("idle_stations WHERE train_id = " + firstTrain + " AND station_name = 'Кизнер'"));

        Trip row = dayRow(id, "08:00");
        assertEquals("Агрыз - Кизнер", row.getUchastok());
        // Norm 500 minus fact 450 gives the fuel range of 50.
        assertEquals("50", row.getFuelRange());
        // 08:00 to 18:00 gives 10:00 of work. history_table's month uses the same 0-based
        // numbering, so 2 is March.
        assertEquals("10:00", monthTotal(2024, 2, "work_time"));
        assertEquals("50", monthTotal(2024, 2, "fuel_total"));
    }

    @Test
    public void editingTripMovesItsTotalsToTheNewMonth() {
        long id = createTrip();
        // an idle-per-hour figure with a fraction comes back unchanged after the load and save
        db.execSQL("UPDATE train_list SET progrev = 1.5 WHERE common_id = " + id);

        // Clicking a day row opens the editor with a plain startActivity carrying ACTION_EDIT.
        dayRowView(id).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AppConfig.ACTION_EDIT, intent.getAction());
        EditTripActivity editor = Robolectric.buildActivity(EditTripActivity.class, intent).setup().get();
        // Both stored trains load back into the editor.
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.trains_container)).getChildCount());
        // 28 Feb 20:00 to 29 Feb 09:30 (2024 is a leap year) is 13:30 of work, all in February
        // (month 1), so March's history row disappears.
        pick(editor.findViewById(R.id.trip_yavka), 2024, 1, 28, 20, 0);
        pick(editor.findViewById(R.id.trip_sdacha), 2024, 1, 29, 9, 30);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());

        // Both trains keep the fractional 1.5 after the edit is loaded and saved.
        assertEquals(2, count("train_list WHERE common_id = " + id + " AND progrev = 1.5"));
        assertEquals("09:30", dayRow(id, "20:00").getSdachaTime());
        assertNull(monthTotal(2024, 2, "work_time"));
        assertEquals("13:30", monthTotal(2024, 1, "work_time"));
    }

    @Test
    public void appStartWithActionNewOpensEditorThatRefusesTripWithoutYavka() {
        // ACTION_NEW sent to MainActivity itself is forwarded to the editor as a start for result.
        Intent start = new Intent(main.get(), MainActivity.class).setAction(AppConfig.ACTION_NEW);
        MainActivity started = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Intent intent = shadowOf(started).getNextStartedActivityForResult().intent;
        assertEquals(AppConfig.ACTION_NEW, intent.getAction());
        EditTripActivity editor = Robolectric.buildActivity(EditTripActivity.class, intent).setup().get();
        // Only the end time is set. Saving must put the error on the start field, keep the editor
        // open and write no common_table row.
        pick(editor.findViewById(R.id.trip_sdacha), 2024, 2, 5, 18, 0);
        shadowOf(editor).clickMenuItem(R.id.action_save);

        assertEquals(editor.getString(R.string.trip_empty_error), ((TextView) editor.findViewById(R.id.trip_yavka)).getError().toString());
        assertFalse(editor.isFinishing());
        assertEquals(0, count("common_table"));
    }

    /**
     * Station rows of a train: a holder recycled onto the first row shows no haul time of the row it
     * showed before, and a long press on a name asks to delete the station without renaming it too.
     */
    @Test
    public void stationRowsShowOwnHaulTimeAndLongPressOnlyDeletes() {
        // A new trip with one train and two stations, added through the station name dialog.
        EditTripActivity editor = Robolectric.buildActivity(EditTripActivity.class,
                new Intent(main.get(), EditTripActivity.class).setAction(AppConfig.ACTION_NEW)).setup().get();
        editor.findViewById(R.id.btn_add_train).performClick();
        View train = ((ViewGroup) editor.findViewById(R.id.trains_container)).getChildAt(0);
        for (String name : new String[]{"Агрыз", "Кизнер"}) {
            train.findViewById(R.id.btn_add_station).performClick();
            idle();
            Dialog nameDialog = ShadowDialog.getLatestDialog();
            ((EditText) nameDialog.findViewById(R.id.folderName)).setText(name);
            ((AlertDialog) nameDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        RecyclerView stations = train.findViewById(R.id.train_stations);
        // Departure from the first station at 09:30 and arrival at the second at 10:00 give a haul
        // time of 30 minutes on row 1.
        pick(stationRow(stations, 0).findViewById(R.id.time_departure), 2024, 2, 5, 9, 30);
        pick(stationRow(stations, 1).findViewById(R.id.time_arrival), 2024, 2, 5, 10, 0);
        RecyclerView.Adapter adapter = stations.getAdapter();
        // A holder made outside the list is bound to row 1 and then rebound to row 0. Row 0 has no
        // earlier station, so it must show "" and not the 30 left over from row 1.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(stations, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        assertEquals("30", ((TextView) holder.itemView.findViewById(R.id.time_haul)).getText().toString());
        adapter.bindViewHolder(holder, 0);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.time_haul)).getText().toString());

        View name = stationRow(stations, 0).findViewById(R.id.station_name);
        // A long press built by hand: DOWN, then the clock moves 2 s past the long-press timeout,
        // then UP at the same point.
        long t = SystemClock.uptimeMillis();
        name.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        name.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog has no name field, so it is the delete prompt, not the rename prompt.
        // Confirming it leaves one station.
        assertNull(latest.findViewById(R.id.folderName));
        ((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, stations.getAdapter().getItemCount());
    }

    /**
     * Robolectric does not lay the list out by itself, and findViewHolderForAdapterPosition finds
     * no holder until layout has run, which would make the call below throw.
     */
    private static View stationRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A new trip through the editor as the day page's button opens it: shift 5 March 2024
     * 08:00-18:00, a cargo train on haul 1 (norm 500, one idle station) and a reserve train on
     * haul 2, fact consumption 450.
     */
    private long createTrip() {
        // The day page's fab starts the editor for result with ACTION_NEW.
        main.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(AppConfig.ACTION_NEW, intent.getAction());
        EditTripActivity editor = Robolectric.buildActivity(EditTripActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(editor);

        pick(editor.findViewById(R.id.trip_yavka), 2024, 2, 5, 8, 0);
        pick(editor.findViewById(R.id.trip_sdacha), 2024, 2, 5, 18, 0);
        editor.findViewById(R.id.btn_add_train).performClick();
        editor.findViewById(R.id.btn_add_train).performClick();
        ViewGroup trains = editor.findViewById(R.id.trains_container);
        View first = trains.getChildAt(0);
        View second = trains.getChildAt(1);
        ((EditText) first.findViewById(R.id.train_ud)).setText("72");
        ((android.widget.Spinner) second.findViewById(R.id.spn_train_type)).setSelection(1);
        ((android.widget.Spinner) second.findViewById(R.id.spn_train_haul)).setSelection(1);
        // Runs work posted by the two spinner selections before the times are picked.
        idle();
        pick(first.findViewById(R.id.train_departure), 2024, 2, 5, 9, 0);
        pick(first.findViewById(R.id.train_arrival), 2024, 2, 5, 12, 0);

        first.findViewById(R.id.btn_add_station).performClick();
        idle();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.folderName)).setText("Кизнер");
        ((AlertDialog) nameDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The norm field asks a fuel screen with ACTION_EDIT and the first train's type 1. The
        // test answers it by copying the request's extras and adding fuel_norm 500.
        first.findViewById(R.id.train_fuel_norm).performClick();
        Intent fuelHost = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AppConfig.ACTION_EDIT, fuelHost.getAction());
        assertEquals(1, fuelHost.getIntExtra("type", 0));
        Intent norm = new Intent().putExtras(fuelHost.getExtras()).putExtra("fuel_norm", "500");
        shadow.receiveResult(fuelHost, Activity.RESULT_OK, norm);

        // The fact field is answered the same way, with fuel_range_fact 450.
        editor.findViewById(R.id.trip_fuel_fact).performClick();
        Intent fuel = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(fuel, Activity.RESULT_OK, new Intent().putExtras(fuel.getExtras()).putExtra("fuel_range_fact", "450"));

        shadow.clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());

        // The reset database holds only this trip, so the first common_table row is its id.
        Cursor c = db.rawQuery("SELECT _id FROM common_table", null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Opens the field's date and time dialog, takes the first DatePicker and TimePicker found in
     * it, and confirms. month counts from 0, and the dialog is a framework
     * android.app.AlertDialog, not the appcompat one.
     */
    private void pick(View view, int year, int month, int day, int hour, int minute) {
        view.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        date.updateDate(year, month, day);
        time.setHour(hour);
        time.setMinute(minute);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children. Returns the first match, or null when none exists.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Moscow"));
        // clear() zeroes the seconds and milliseconds, so the result matches stored timestamps
        // exactly.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * from is appended raw, so a caller can pass a table name followed by a WHERE clause.
     */
    private int count(String from) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + from, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Returns null when the month has no history row, which is how a test sees that totals left
     * that month.
     */
    private String monthTotal(int year, int month, String column) {
        Cursor c = db.rawQuery("SELECT " + column + " FROM history_table WHERE year = " + year + " AND month = " + month, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The day page's row of the trip, once its loader and list task show it with this start time. */
    private Trip dayRow(long id, String yavka) {
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        // Polls up to 250 rounds of 20 ms, about 5 s. Matching the start time as well keeps an
        // edited trip's old row from counting.
        for (int i = 0; i < 250 && (row(list, id) == null || !yavka.equals(row(list, id).getYavkaTime())); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        assertNotNull("trip not in the day list", row(list, id));
        assertEquals(yavka, row(list, id).getYavkaTime());
        return row(list, id);
    }

    private static Trip row(RecyclerView list, long id) {
        // Iterates over a copy rather than the adapter's live list.
        for (Object item : new ArrayList<>(((MainAdapter) list.getAdapter()).getAdapterData())) {
            if (item instanceof Trip && ((Trip) item).getId() == id) return (Trip) item;
        }
        return null;
    }

    private View dayRowView(long id) {
        Trip trip = dayRow(id, "08:00");
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The row's position is its index in the adapter data. The layout just above is what lets
        // the list hand out its holder.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(((MainAdapter) list.getAdapter()).getAdapterData().indexOf(trip));
        assertNotNull(holder);
        return holder.itemView;
    }
}
