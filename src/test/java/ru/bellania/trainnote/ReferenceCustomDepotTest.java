/*
 * Drives the depot setup screens through Robolectric against the local reference server to check
 * custom branches and depots and the traction switch. Each test starts with a reset database and a
 * running server from ReferenceFirstStartTest's helpers. It then builds each activity directly and
 * clicks its buttons. Robolectric only records activities that are started, so each test hands
 * results back itself with receiveResult. Outcomes are read from DBHelper's stored user and from
 * table row counts. chooseTraction reuses the chooser to flip the electric checkbox and checks the
 * traction type that gets saved.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.ReferenceFirstStartTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.bellania.trainnote.activityandfragment.BranchChooserActivity;
import ru.bellania.trainnote.activityandfragment.BranchEditActivity;
import ru.bellania.trainnote.activityandfragment.EditTripActivity;
import ru.bellania.trainnote.activityandfragment.FuelEnergyCalculationActivity;
import ru.bellania.trainnote.activityandfragment.MainActivity;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ReferenceCustomDepotTest {

    /**
     * startServer also resets the DBHelper singleton, so no test sees rows another test wrote.
     */
    @Before
    public void setUp() throws Exception {
        ReferenceFirstStartTest.startServer();
    }

    @After
    public void tearDown() {
        // Besides stopping the server, this clears the API URL system property, so no test's base
        // URL carries over.
        ReferenceFirstStartTest.stopServer();
    }

    /**
     * A custom user adds an own branch and depot in BranchEditActivity and chooses them.
     */
    @Test
    public void customUserAddsAndChoosesOwnDepot() throws Exception {
        // The edit action opens the chooser on an existing choice. The custom checkbox ticked next
        // switches it to branches and depots the user creates.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchChooserActivity.class)
                .setAction("ru.bellania.trainnote.action.ACTIONEDIT");
        final BranchChooserActivity chooser = Robolectric.buildActivity(BranchChooserActivity.class, intent).setup().get();
        ((CheckBox) chooser.findViewById(R.id.check_custom)).setChecked(true);
        chooser.findViewById(R.id.but_add).performClick();
        // Robolectric does not launch the add screen. The recorded intent must have the new
        // action, and it is used both to build the editor and, later, to route its result back to
        // the chooser.
        final ShadowActivity.IntentForResult add = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals("ru.bellania.trainnote.action.ACTIONNEW", add.intent.getAction());

        // ed_weight is the field that takes the branch name here: the same text comes back later
        // as the user's branch name.
        final BranchEditActivity edit = Robolectric.buildActivity(BranchEditActivity.class, add.intent).setup().get();
        ((EditText) edit.findViewById(R.id.ed_weight)).setText("Учебная");
        ((EditText) edit.findViewById(R.id.ed_depot_name)).setText("Депо-1");
        ((EditText) edit.findViewById(R.id.ed_depot_code)).setText("ТЧ-1");
        edit.findViewById(R.id.but_ok).performClick();
        // Delivers the editor's own result code and intent to the chooser's onActivityResult.
        // Idling the main looper then runs any work that posted, so the new depot is in place
        // before OK is pressed.
        shadowOf(chooser).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser finishes only after background work, so waitFor keeps idling the looper
        // until isFinishing turns true. It fails after 30 s.
        chooser.findViewById(R.id.but_ok).performClick();
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // getInstance(null) returns the singleton that TestDb.reset already created, so no context
        // is needed here.
        final User user = DBHelper.getInstance(null).getUserData();
        assertTrue(user.isCustom());
        assertEquals("Учебная", user.getBranchName());
        assertEquals("ТЧ-1", user.getDepotCode());
    }

    /**
     * An intent without an action opens the same empty form, and OK creates the branch and depot.
     */
    @Test
    public void branchEditWithoutActionCreatesBranchAndDepot() {
        // The activity is built without an intent, so it has neither an action nor extras.
        final BranchEditActivity edit = Robolectric.buildActivity(BranchEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.ed_weight)).setText("Учебная");
        ((EditText) edit.findViewById(R.id.ed_depot_name)).setText("Депо-1");
        ((EditText) edit.findViewById(R.id.ed_depot_code)).setText("ТЧ-1");
        edit.findViewById(R.id.but_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Exactly one custom_depot row with this code shows that a single OK click writes the
        // depot once.
        assertEquals(1, DatabaseUtils.queryNumEntries(DBHelper.getInstance(null).getReadableDatabase(),
                "custom_depot", "depot_code = 'ТЧ-1'"));
    }

    /**
     * Electric traction chosen with the depot opens the energy readings from the trip editor;
     * diesel chosen again opens the fuel readings, and the trips stay.
     */
    @Test
    public void electricTractionOpensEnergyReadingsAndKeepsTrips() throws Exception {
        // Seeds a custom branch, a depot and one trip directly in SQL, then stores a custom user
        // tied to them with HEAT traction, so the first chooseTraction call is a real switch.
        final DBHelper helper = DBHelper.getInstance(null);
        helper.getWritableDatabase().execSQL("INSERT INTO custom_branch (_id, branch_name) VALUES (1, 'Учебная')");
        helper.getWritableDatabase().execSQL("INSERT INTO custom_depot (_id, depot_name, depot_code, branch_id) VALUES (1, 'Депо-1', 'ТЧ-1', 1)");
        helper.getWritableDatabase().execSQL("INSERT INTO common_table (yavka_time_stamp) VALUES (1600000000000)");
        helper.setUserData(new User(true, 1, 1, null, "Депо-1", "Учебная", "ТЧ-1", User.HEAT));

        chooseTraction(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With electric traction the drawer's fuel item must carry the energy title.
        assertEquals("Расчёт электроэнергии", ((NavigationView) main.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.drawer_fuel).getTitle().toString());

        final EditTripActivity editor = Robolectric.buildActivity(EditTripActivity.class,
                new Intent(main, EditTripActivity.class).setAction(AppConfig.ACTION_NEW)).setup().get();
        // Tapping the fact field starts the readings screen for result. Building that screen from
        // the recorded intent must show the energy fragment.
        editor.findViewById(R.id.trip_fuel_fact).performClick();
        final ShadowActivity.IntentForResult readings = shadowOf(editor).getNextStartedActivityForResult();
        final FuelEnergyCalculationActivity energy = Robolectric.buildActivity(FuelEnergyCalculationActivity.class, readings.intent).setup().get();
        assertNotNull(energy.getSupportFragmentManager().findFragmentByTag("energyFragment"));
        energy.findViewById(R.id.but_add).performClick();
        // fields and values pair up by index: each of the two meters gets a start and end reading,
        // then a recuperation start and end.
        final int[] fields = {R.id.energy1, R.id.energy1_end, R.id.energy_rec_st1, R.id.energy_rec_end1,
                R.id.energy2, R.id.energy2_end, R.id.energy_rec_st2, R.id.energy_rec_end2};
        final String[] values = {"100", "150", "10", "14", "200", "260", "20", "25"};
        for (int i = 0; i < fields.length; i++) ((EditText) energy.findViewById(fields[i])).setText(values[i]);
        energy.findViewById(R.id.btnResult).performClick();
        shadowOf(energy).clickMenuItem(R.id.action_save);
        // Hands the saved energy result back to the trip editor, which writes the net figure into
        // the fact field.
        shadowOf(editor).receiveResult(readings.intent, shadowOf(energy).getResultCode(), shadowOf(energy).getResultIntent());
        // (150 - 100) + (260 - 200) less the recuperation (14 - 10) + (25 - 20)
        assertEquals("101", ((TextView) editor.findViewById(R.id.trip_fuel_fact)).getText().toString());

        // Switching back to diesel: a calculation screen built without an intent must show the
        // fuel fragment, and the seeded trip must still be the only row in common_table.
        chooseTraction(false);
        final FuelEnergyCalculationActivity fuel = Robolectric.buildActivity(FuelEnergyCalculationActivity.class).setup().get();
        assertNotNull(fuel.getSupportFragmentManager().findFragmentByTag("fuelFragment"));
        assertEquals(1, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "common_table"));
    }

    /**
     * Opens the chooser without an action and asserts the checkbox starts opposite to the wanted
     * value, so each call must switch the traction. Calling it twice with the same value fails the
     * first assert. It then saves, waits for the finish and checks the traction type in the stored
     * user.
     */
    private static void chooseTraction(boolean electric) throws Exception {
        final BranchChooserActivity chooser = Robolectric.buildActivity(BranchChooserActivity.class).setup().get();
        final CheckBox check = chooser.findViewById(R.id.check_electric);
        assertEquals(!electric, check.isChecked());
        check.setChecked(electric);
        chooser.findViewById(R.id.but_ok).performClick();
        waitFor(chooser::isFinishing);
        assertEquals(electric ? User.ELECTRIC : User.HEAT, DBHelper.getInstance(null).getUserData().getTractionType());
    }
}
