/*
 * Checks that a depot switch whose download fails leaves the user in the chooser with an error
 * toast and changes no data. The test points the API URL property at the server's base URL plus
 * "missing/", a path for which it expects an error answer. It seeds two depots, a haul and a trip
 * for depot 3, and a user on depot 3. After the failure it cancels and checks that the stored
 * choice is unchanged.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.ReferenceFirstStartTest.column;
import static ru.bellania.trainnote.ReferenceFirstStartTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.bellania.trainnote.activityandfragment.BranchChooserActivity;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.stubserver.ReferenceServer;

@RunWith(RobolectricTestRunner.class)
public class ReferenceUpdateErrorTest {

    @After
    public void tearDown() {
        ReferenceFirstStartTest.stopServer();
    }

    /**
     * A depot switch whose download gets an error answer keeps the trips and the old depot's data;
     * leaving the chooser keeps the old choice.
     */
    @Test
    public void errorAnswerKeepsDataAndChoice() throws Exception {
        ReferenceFirstStartTest.startServer();
        // Set after startServer, so this base URL replaces any URL that starting the server put in
        // place.
        System.setProperty(ReferenceServer.API_URL_PROPERTY, ReferenceFirstStartTest.server.getBaseUrl() + "missing/");
        final DBHelper dbHelper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("INSERT INTO branches (_id, branch_name) VALUES (1, 'Восточная')");
        db.execSQL("INSERT INTO depot (_id, depot_name, depot_code, branch_id) VALUES (3, 'Северск', 'ТЧЭ-3', 1), (4, 'Озёрная', 'ТЧЭ-4', 1)");
        db.execSQL("INSERT INTO hauls (_id, haul, depot_id) VALUES (1, 'Северск — Ключи', 3)");
        db.execSQL("INSERT INTO common_table (yavka_time_stamp, sdacha_time_stamp, depot_id) VALUES (1765000000000, 1765040000000, 3)");
        dbHelper.setUserData(new User(false, 1, 3, "", "Северск", "Восточная", "ТЧЭ-3", User.HEAT));

        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchChooserActivity.class)
                .setAction("ru.bellania.trainnote.action.ACTIONEDIT");
        final BranchChooserActivity chooser = Robolectric.buildActivity(BranchChooserActivity.class, intent).setup().get();
        final Spinner depots = chooser.findViewById(R.id.spn_depot);
        // The spinner's item id is the depot _id, so the current choice, depot 3, is preselected.
        assertEquals(3, depots.getSelectedItemId());
        depots.setSelection(1);
        chooser.findViewById(R.id.but_ok).performClick();
        // Waits for either outcome, so a wrong branch cannot hang the test. The asserts below then
        // require the toast and an open chooser.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || chooser.isFinishing());

        assertEquals("Ошибка обновления базы данных", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        // The trip row and depot 3's haul must both survive the failed switch.
        assertEquals("1", column("SELECT count(*) FROM common_table"));
        assertEquals("Северск — Ключи", column("SELECT haul FROM hauls"));

        // Cancel must return RESULT_CANCELED and keep the stored depot at 3.
        chooser.findViewById(R.id.but_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertEquals(3, dbHelper.getUserData().getDepotId());
    }
}
