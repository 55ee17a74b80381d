/*
 * Tests the time zone settings screen: choosing the capital zone in the ZoneList activity, and
 * shifting stored trip times with the TimeRepair activity. Each of these activities is launched
 * with the intent the settings screen started, and its result is handed back. The test then checks
 * the stored preference, what AppConfig reports and the rows in common_table.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.answer;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.click;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.idle;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.launch;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.pref;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.start;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.started;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import ru.bellania.trainnote.TestDb;
import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingsTimeTest {

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
    }

    @Test
    public void capitalZoneChosenInTheListIsWhatTheAppUses() {
        SettingsActivity a = start();
        // A fresh install already runs in the zones the screen starts with.
        assertEquals("Europe/Moscow", AppConfig.getCapitalTimeZone(a).getID());
        // The local zone follows the default zone of the running JVM.
        assertEquals(TimeZone.getDefault().getID(), AppConfig.getLocalTimeZone(a).getID());

        click(a, "loadTimeZoneSettings");
        click(a, "capitalTimeZoneSettings");
        Intent request = started(a);
        // The request names ZoneList explicitly by class.
        assertEquals(ZoneList.class.getName(), request.getComponent().getClassName());
        ZoneList list = launch(ZoneList.class, request);
        ListView view = list.findViewById(R.id.zone_list);
        int row = 0;
        while (!view.getAdapter().getItem(row).toString().endsWith(" Asia/Vladivostok")) row++;
        // Passes the position as the item id too, and a tap alone must finish the list.
        view.performItemClick(null, row, row);
        assertTrue(list.isFinishing());
        answer(a, request, list);

        assertEquals("Asia/Vladivostok", PreferenceManager.getDefaultSharedPreferences(a)
                .getString("capitalTimeZoneSettings", null));
        assertEquals("Asia/Vladivostok", AppConfig.getCapitalTimeZone(a).getID());
        // The summary starts with the zone's offset, GMT+10:00 for Vladivostok.
        assertTrue(pref(a, "capitalTimeZoneSettings").getSummary().toString().startsWith("GMT+10:00"));
    }

    @Test
    public void timeRepairShiftsStoredTimesAndTellsTheCaller() throws Exception {
        SQLiteDatabase db = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues trip = new ContentValues();
        // Start and end times are given in milliseconds, so the shift can be checked on both
        // columns.
        trip.put("yavka_time_stamp", 10_000_000L);
        trip.put("sdacha_time_stamp", 50_000_000L);
        long id = db.insert("common_table", null, trip);

        SettingsActivity a = start();
        click(a, "loadTimeZoneSettings");
        click(a, "timeRepair");
        Intent request = started(a);
        TimeRepair repair = launch(TimeRepair.class, request);
        ((EditText) repair.findViewById(R.id.editText)).setText("2");
        // Typing 2 and pressing minus sets a shift back before launching, and the expected values
        // below show it is two hours.
        repair.findViewById(R.id.button_minus).performClick();
        repair.findViewById(R.id.button_launch).performClick();
        // Finishing may come after the click returns, so the test polls up to 100 times, sleeping
        // 20 ms and draining the looper each time, about two seconds in all.
        for (int i = 0; i < 100 && !repair.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(repair.isFinishing());
        answer(a, request, repair);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        try (Cursor c = db.rawQuery("SELECT yavka_time_stamp, sdacha_time_stamp FROM common_table WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            // Two hours is 7,200,000 ms, so 10,000,000 becomes 2,800,000 and 50,000,000 becomes
            // 42,800,000.
            assertEquals(10_000_000L - 7_200_000L, c.getLong(0));
            assertEquals(50_000_000L - 7_200_000L, c.getLong(1));
        }
    }
}
