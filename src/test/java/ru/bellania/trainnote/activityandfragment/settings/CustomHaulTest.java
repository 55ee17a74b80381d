/*
 * Drives the haul-editing activity through Robolectric and checks each user action against rows
 * read straight from the SQLite tables. Each test starts from the database reset in setUp and
 * opens the activity with an intent action built from the A prefix. It then acts through toolbar
 * menu items, text fields, list rows and the station picker dialog. The helpers end by draining
 * the main looper, so a later assertion sees both the screen and the database after queued work
 * has run. Results are compared as joined strings built by row and stations, so one assertion
 * covers several columns.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.TestDb;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.Haul;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.model.User;

@RunWith(RobolectricTestRunner.class)
public class CustomHaulTest {
    private static final String A = "ru.bellania.trainnote.action.";
    /**
     * Writable handle to the freshly reset database, used both to seed rows and to read back what
     * the screens stored.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The user record is stored before the handle is taken. Saved hauls are later expected to
        // carry depot_id 7, the same number given to the user here.
        DBHelper helper = TestDb.reset();
        helper.setUserData(new User(true, 0, 7, null, "", "", "", User.HEAT));
        db = helper.getWritableDatabase();
    }

    @Test
    public void addHaulWithTwoStationsThenEditIt() {
        CustomHaulsActivity a = start(A + "ACTIONEDITHAUL");
        menu(a, R.id.action_add);
        type(a, R.id.edHaulStart, "Алфа");
        type(a, R.id.edHaulEnd, "Бета");
        type(a, R.id.edHaulLength, "120");
        type(a, R.id.edHaulLengthNorm, "71");
        menu(a, R.id.action_save);
        // With no haul name typed, the stored name is the two ends joined by " - ", and the length
        // and norm come back as typed.
        assertEquals("Алфа - Бета|120|7|71", row("SELECT haul, length_of_haul, depot_id, train_length_norm FROM hauls"));
        // The two ends are also stored as stations on the haul, the start at km 0 and the end at
        // the haul length, 120.
        assertEquals("Алфа 0, Бета 120", stations());

        // back on the list: open the haul, add a station on it (km is required), pick it as the end
        clickRow(a.findViewById(R.id.hauls_list), false);
        // Tapping the first list row reopens that haul's editor with its fields filled from the
        // database.
        assertEquals("Алфа", text(a, R.id.edHaulStart));
        menu(a, R.id.action_stat_add);
        type(a, R.id.edStationName, "Гамма");
        menu(a, R.id.action_save);
        // The first save is refused because no km was given, which leaves an error on the km
        // field. The station is stored only after km 45 is typed and saved again.
        assertNotNull(((EditText) a.findViewById(R.id.edStationKm)).getError());
        type(a, R.id.edStationKm, "45");
        menu(a, R.id.action_save);
        menu(a, R.id.action_stat_add);
        type(a, R.id.edStationName, "Дельта");
        type(a, R.id.edStationKm, "20");
        menu(a, R.id.action_save);
        // Stations read back ordered by km, so Дельта at 20 sits between Алфа and Гамма even
        // though it was added last.
        assertEquals("Алфа 0, Дельта 20, Гамма 45, Бета 120", stations());
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.stations_list)).getAdapter().getItemCount());

        // pick the end, then the start: the length is measured between the two chosen stations
        pickStation(a, R.id.but_st_to, 2);
        assertEquals("Гамма", text(a, R.id.edHaulEnd));
        assertEquals("45", text(a, R.id.edHaulLength));
        // Position 1 is Дельта at km 20, so the length is recomputed from the new start: 45 - 20 =
        // 25.
        pickStation(a, R.id.but_st_from, 1);
        assertEquals("Дельта", text(a, R.id.edHaulStart));
        assertEquals("25", text(a, R.id.edHaulLength));
        type(a, R.id.edHaulName, "Участок 1");
        menu(a, R.id.action_save);
        // A typed name replaces the joined ends. The joins check that st_from_id and st_to_id
        // point at the two chosen stations.
        assertEquals("Участок 1|25|7|71|Дельта|Гамма", row("SELECT haul, length_of_haul, depot_id, train_length_norm,"
                + " f.station, t.station FROM hauls JOIN stations f ON f._id = st_from_id JOIN stations t ON t._id = st_to_id"));
        // After saving, the activity shows the haul list fragment again rather than finishing.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CustomHaulListFragment);

        // reopening shows the stored ends, and a new train on the haul runs between them
        clickRow(a.findViewById(R.id.hauls_list), false);
        assertEquals("Дельта", text(a, R.id.edHaulStart));
        assertEquals("Гамма", text(a, R.id.edHaulEnd));
        Train train = new Train();
        // The haul is rebuilt from haul_view as the app reads it. Moving a train onto it must set
        // the train's start and end stations to the stored ends.
        train.changeHaul(Haul.createHaulsList(db.rawQuery("SELECT * FROM haul_view", null), a).get(0));
        assertEquals("Дельта - Гамма", train.getStStart().getStation() + " - " + train.getStEnd().getStation());
    }

    @Test
    public void deleteHaulWithItsTrips() {
        // Seeds one haul with one station link and one trip. The trip's train_list row points at
        // the trip through common_id and at the haul through uchastok.
        long haul = insert("hauls", "haul", "Алфа - Бета");
        insert("station_on_haul", "haul_id", haul);
        long trip = insert("common_table", "yavka_time_stamp", 1_600_000_000_000L);
        ContentValues train = new ContentValues();
        train.put("common_id", trip);
        train.put("uchastok", haul);
        db.insert("train_list", null, train);

        CustomHaulsActivity a = start(A + "ACTIONEDITHAUL");
        // A long click on the row asks for confirmation in an AlertDialog, and its positive button
        // starts the delete.
        clickRow(a.findViewById(R.id.hauls_list), true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the haul must also remove its station link, the trip that used it and that
        // trip's train row, leaving all four tables empty.
        for (String table : new String[]{"hauls", "station_on_haul", "common_table", "train_list"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void newHaulWithEmptyRequiredFieldIsRefused() {
        CustomHaulsActivity a = start(A + "ACTIONNEW");
        type(a, R.id.edHaulEnd, "Бета");
        type(a, R.id.edHaulLength, "30");
        menu(a, R.id.action_save);
        // Start is left empty, so save is refused with an error on that field, nothing is inserted
        // and the activity stays open.
        assertNotNull(((EditText) a.findViewById(R.id.edHaulStart)).getError());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "hauls"));
        assertFalse(a.isFinishing());

        type(a, R.id.edHaulStart, "Алфа");
        // Once start is filled, the same save inserts one haul, reports RESULT_OK and finishes.
        menu(a, R.id.action_save);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "hauls"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void stationListShowsAllStationsByLetter() {
        // The names differ in letters and in case, so both the grouping and the ordering show in
        // one list.
        for (String name : new String[]{"Бета", "алфа", "Альфа"}) insert("stations", "station", name);
        RecyclerView rv = start(A + "ACTIONEDITSTATION").findViewById(R.id.stations_list);
        layout(rv);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Header rows are plain TextViews holding the letter. Station rows are layouts whose
            // name sits in haul_name.
            TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.haul_name);
            rows.append(i == 0 ? "" : ",").append(t.getText());
        }
        // There is one header per capital first letter, and lower-case алфа falls under А. Within
        // a letter the order ignores case, so алфа comes before Альфа because ф precedes ь.
        assertEquals("А,алфа,Альфа,Б,Бета", rows.toString());
    }

    /**
     * Builds the activity with the given action and runs it through create, start and resume, then
     * drains queued work.
     */
    private CustomHaulsActivity start(String action) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, CustomHaulsActivity.class).setAction(action);
        CustomHaulsActivity a = Robolectric.buildActivity(CustomHaulsActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Asserts that the item is visible before invoking it, so a test fails when the screen hides
     * an action instead of silently doing nothing.
     */
    private static void menu(Activity a, int id) {
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(m.findItem(id).isVisible());
        m.performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Opens the station picker from the given button and finds it by the "stations" fragment tag.
     * It then taps the row at position, passing the adapter's id for that row as the item id.
     */
    private static void pickStation(CustomHaulsActivity a, int button, int position) {
        a.findViewById(button).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("stations");
        ListView list = dialog.getDialog().findViewById(R.id.dialog_list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * RecyclerView creates no child views until it is measured and laid out, so this forces a 1080
     * by 1920 pass before any children are read.
     */
    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    /**
     * Taps child 0, the first laid-out row, so tests that use it keep a single haul in the list.
     */
    private static void clickRow(RecyclerView rv, boolean longClick) {
        layout(rv);
        View item = rv.getChildAt(0);
        if (longClick) item.performLongClick(); else item.performClick();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 50 ms, so short posted delays fire too, not
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Stores the value in its string form and returns the row id from db.insert, which the tests
     * reuse as foreign keys.
     */
    private long insert(String table, String column, Object value) {
        ContentValues cv = new ContentValues();
        cv.put(column, String.valueOf(value));
        return db.insert(table, null, cv);
    }

    /**
     * Fails unless the query yields exactly one row, then joins that row's columns with "|" in
     * select order.
     */
    private String row(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
            return sb.toString();
        }
    }

    private String stations() {
        // Lists stations on hauls as "name km", ordered by km and joined with ", ", for example
        // "Алфа 0, Бета 120".
        return row("SELECT group_concat(station || ' ' || km, ', ') FROM"
                + " (SELECT station, km FROM station_with_haul ORDER BY km)");
    }
}
