/*
 * Robolectric tests for the fuel norm calculators hosted by FuelHostActivity. Each test seeds
 * depot 7's hauls, locos and rate rows through FuelTestData, then opens the host in one of two
 * ways: from the drawer, or with the trip editor's EDIT intent carrying a Train bundle. It types
 * into the fields, presses a calculate button and compares the result text with a norm worked out
 * by hand. The field a holds the current activity, and every view helper reads from it, so a test
 * must assign it first. Saves are checked through the result intent, which must echo the train id
 * 12 set by train().
 */
package ru.bellania.trainnote.activityandfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.activityandfragment.FuelTestData.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Train;

/** The five norm calculators, opened from the drawer (and cargo from the trip editor). */
@RunWith(RobolectricTestRunner.class)
public class FuelNormTest {
    /**
     * Type, click and error look views up in whichever activity this holds at the time, so after a
     * reopen or recreate they follow the new instance.
     */
    private Activity a;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty database with AsyncTasks run inline, so rows one test
        // adds, such as a custom user_data row, cannot change another test's results.
        reset();
    }

    private void type(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Clicks and reads the result view at once, with no settle() in between, so the calculation
     * must write its result during the click itself.
     */
    private String click(int button, int result) {
        a.findViewById(button).performClick();
        return ((TextView) a.findViewById(result)).getText().toString();
    }

    /**
     * Returns the validation error on the field, or null when it has none.
     */
    private CharSequence error(int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /**
     * The message a calculator puts on a required field that is empty or zero, read from resources
     * rather than written out.
     */
    private String zero() {
        return a.getString(R.string.not_zero_field);
    }

    /** Haul 10 (100 km) with loco 3 (2 sections); rates 60-k per t/axle k, getaway 0.0015 kg/t, idle 10 kg/h. */
    private void cargoRows() {
        row("hauls", "_id", 10, "haul", "А - Б", "length_of_haul", 100, "depot_id", 7);
        row("loco", "_id", 3, "line", "2ТЭ10М", "sections", 2);
        // With n 21, col5..col25 hold 55 down to 35; the 10.5 t/axle case falls between col10 (50)
        // and col11 (49), which gives the rate 49.5.
        rates("udr_cargo", 10, 3, 21, 0.0015, 10.0);
    }

    private void cargoFields() {
        type(R.id.edWeight, "5250");
        type(R.id.edOsi, "500");
        type(R.id.edStop, "4");
        type(R.id.edIdleTime, "90");
    }

    @Test
    public void cargoNormFromTables() {
        cargoRows();
        a = openFromDrawer(1);
        cargoFields();
        // 10.5 t/axle: rate 49.5; 5250 t * 100 km * 49.5 / 10000 + idle 1.5 h * 10 * 2 + getaway 4 * 5250 * 0.0015
        assertEquals("2660", click(R.id.btnResult, R.id.edResult));
        // Opened from the drawer there is no trip train to send a result to, and the save button
        // must stay hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btnSave).getVisibility());
        // An empty weight is refused with the same not-zero message as a zero one.
        type(R.id.edWeight, "");
        click(R.id.btnResult, R.id.edResult);
        assertEquals(zero(), error(R.id.edWeight));
    }

    @Test
    public void cargoPusherShareFollowsPusherSections() {
        cargoRows();
        // A single-section pusher (traffic type 5 on haul 10) and two pusher stations 20 km apart
        // define the pushed stretch.
        row("loco", "_id", 8, "line", "ТЭМ7", "sections", 1);
        row("loco_on_haul", "haul", 10, "loco_id", 8, "traffic_type", 5);
        row("stations", "_id", 100, "station", "Ст1");
        row("stations", "_id", 101, "station", "Ст2");
        row("station_on_haul", "station_id", 100, "haul_id", 10, "km", 0, "pusher_flag", 1);
        row("station_on_haul", "station_id", 101, "haul_id", 10, "km", 20, "pusher_flag", 1);
        a = openFromDrawer(1);
        cargoFields();
        // The pusher option plus the second station (index 1, km 20) makes km 0 to 20 the pushed
        // stretch; settle() lets the spinner callback run before calculating.
        a.findViewById(R.id.tolk_check).performClick();
        ((Spinner) a.findViewById(R.id.spnStTolkEnd)).setSelection(1);
        settle();
        // 80 km alone: 5250 * 80 * 49.5 / 10000; 20 km pushed by 1 section: the 2-section head
        // carries 2/3 of 5250 t; plus idle 30 and getaway 31.5
        assertEquals("2487", click(R.id.btnResult, R.id.edResult));
    }

    /** A train of the trip editor on haul `haul` (100 km long). */
    private static Train train(int type, int haul, int loco) {
        Train t = new Train();
        t.setTrainId(12);
        t.setType(type);
        t.setTrainHaulId(haul);
        t.setSeriaIdHead(loco);
        // The 100 km differs from the haul rows (80 for haul 50, 250 for haul 30), so the results
        // show which length a calculator takes: reserve edit uses 100, work edit 80 unless manual.
        t.setHaulLength(100);
        t.setStStartText("А");
        t.setStEndText("Б");
        return t;
    }

    /**
     * Mirrors the trip editor: the EDIT action, the train's fields as extras, and depot 7, which
     * the seeded rows belong to.
     */
    private static Intent edit(Train t) {
        return new Intent(RuntimeEnvironment.getApplication(), FuelHostActivity.class)
                .setAction(EDIT).putExtras(t.getBundle()).putExtra("depot_id", 7);
    }

    /** Opens the calculator and lets the system recreate it, as on a rotation. */
    private static FuelHostActivity recreated(Intent i) {
        // Settling before recreate() lets loaders fill the fields first, so the test checks
        // restored state and not just a fresh load; c.get() then returns the rebuilt instance.
        ActivityController<FuelHostActivity> c = Robolectric.buildActivity(FuelHostActivity.class, i).setup();
        settle();
        c.recreate();
        settle();
        return c.get();
    }

    /** 1: the train was calculated by hand, with its own getaway 3. */
    private int manual;

    /** Opens the calculator the way the trip editor does, for a train on haul `haul`. */
    private void openForEdit(int type, int haul, int loco, String weight, String axles) {
        // Reads the manual field, so set it before calling; JUnit makes a new instance per test,
        // so it starts at 0.
        Train t = train(type, haul, loco);
        t.setWeight(weight);
        t.setOs(axles);
        t.setManualCalc(manual);
        if (manual == 1) t.setGetaway(3);
        a = open(edit(t));
        assertEquals("А - Б", ((TextView) a.findViewById(R.id.nameUch)).getText().toString());
        // Work trains (type 8) show weight in their own field, every other type in edWeight.
        assertEquals(weight, ((EditText) a.findViewById(type == 8 ? R.id.edWeightWork : R.id.edWeight)).getText().toString());
    }

    private Intent saved(int save) {
        a.findViewById(save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent back = shadowOf(a).getResultIntent();
        assertEquals(12, back.getIntExtra(Train.TRAIN_ID, 0));
        return back;
    }

    @Test
    public void cargoEditFillsTrainAndSaveReturnsIt() {
        cargoRows();
        // Weight and axles come from the train, while stops and idle are typed; the norm matches
        // the drawer case.
        openForEdit(1, 10, 3, "5250", "500");
        type(R.id.edStop, "4");
        type(R.id.edIdleTime, "90");
        assertEquals("2660", click(R.id.btnResult, R.id.edResult));
        Intent back = saved(R.id.btnSave);
        assertEquals("2660", back.getStringExtra("fuel_norm"));
        // The returned series is the head loco id given to train().
        assertEquals(3, back.getIntExtra("seria_lok", 0));
    }

    private void passRows() {
        row("hauls", "_id", 20, "haul", "В - Г", "length_of_haul", 150, "depot_id", 7);
        row("loco", "_id", 4, "line", "ТЭП70", "sections", 1);
        // Here col5..col26 hold 55 down to 34.
        rates("udr_pass", 20, 4, 22, 0.002, 20.0);
    }

    private String passResult() {
        type(R.id.edStopNegraf, "3");
        type(R.id.edCommonIdleTime, "60");
        type(R.id.edNagon, "0");
        return click(R.id.btnResultPass, R.id.edResultPass);
    }

    @Test
    public void passengerNormFromTables() {
        passRows();
        a = openFromDrawer(2);
        // The terms come to 429.975 + 20 + 3.78 = 453.755; "453.75" shows the third decimal is
        // dropped, not rounded.
        type(R.id.edWeightPass, "630");
        // 630 t lies between the 600 t (46) and 660 t (45) columns: rate 45.5
        // 630 * 150 * 45.5 / 10000 + idle 20 + getaway 0.002 * 3 * 630, cut to 2 decimals
        assertEquals("453.75", passResult());
        // The length editor shows the haul's 150 km; emptied, it is refused with the not-empty
        // message, not the not-zero one.
        a.findViewById(R.id.button_uch_edit).performClick();
        assertEquals("150", ((EditText) a.findViewById(R.id.edUchLength)).getText().toString());
        type(R.id.edUchLength, "");
        click(R.id.btnResultPass, R.id.edResultPass);
        assertEquals(a.getString(R.string.not_empty_field), error(R.id.edUchLength));
    }

    @Test
    public void cargoLocoListHoldsCargoLocosNotPassengerOnes() {
        passRows();
        row("loco", "_id", 3, "line", "2ТЭ10М", "sections", 2);
        row("loco_on_haul", "haul", 10, "loco_id", 3, "traffic_type", 1);
        // Loco 4 has only a passenger rate row and no traffic type 1 link, so the cargo list must
        // hold loco 3 alone.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TrainContract.LocoTable.LOCO_CARGO_URI, new String[]{"line"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2ТЭ10М", c.getString(0));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void reserveNormFromRateAndIdle() {
        row("hauls", "_id", 30, "haul", "Д - Е", "length_of_haul", 250, "depot_id", 7);
        row("loco", "_id", 5, "line", "ЧМЭ3", "sections", 1);
        row("udr_reserve", "haul_id", 30, "line", 5, "udr_res", 40);
        a = openFromDrawer(3);
        // From the drawer the length field is filled from the haul row.
        assertEquals("250.0", ((EditText) a.findViewById(R.id.edUchLength)).getText().toString());
        type(R.id.edIdleTime, "90");
        type(R.id.edIdleAnHour, "12");
        // 250 km / 100 * 40 + 1.5 h * 12
        assertEquals("118.0", click(R.id.btnResult, R.id.edResultReserve));

        // a custom user types the sections in; left empty it is refused
        row("user_data", "_id", 1, "custom", 1, "depot_id", 7);
        // Reopens with a copy of the drawer intent; the traffic_type row is still there, and the
        // custom user row now shows the sections field, which must not stay empty.
        a = open(new Intent(a.getIntent()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.headContainer).getVisibility());
        click(R.id.btnResult, R.id.edResultReserve);
        assertEquals(zero(), error(R.id.edHead));
    }

    @Test
    public void reserveEditKeepsItsStateAndSavesTypedSections() {
        row("hauls", "_id", 30, "haul", "Д - Е", "length_of_haul", 250, "depot_id", 7);
        row("loco", "_id", 5, "line", "ЧМЭ3", "sections", 1);
        row("udr_reserve", "haul_id", 30, "line", 5, "udr_res", 40);
        Intent i = edit(train(3, 30, 5));
        a = recreated(i);
        // Without a custom user row the sections field stays hidden after recreation too.
        assertEquals(View.GONE, a.findViewById(R.id.headContainer).getVisibility());
        type(R.id.edIdleTime, "90");
        type(R.id.edIdleAnHour, "12");
        // 100 km / 100 * 40 + 1.5 h * 12
        assertEquals("58.0", click(R.id.btnResult, R.id.edResultReserve));
        assertEquals(5, saved(R.id.btnSave).getIntExtra("seria_lok", 0));

        // a custom user's typed sections are what is saved for the series
        row("user_data", "_id", 1, "custom", 1, "depot_id", 7);
        // After the custom row is added, the typed 2 replaces loco id 5 in the returned series.
        a = open(i);
        type(R.id.edHead, "2");
        click(R.id.btnResult, R.id.edResultReserve);
        assertEquals(2, saved(R.id.btnSave).getIntExtra("seria_lok", 0));
    }

    private void pusherRows() {
        row("hauls", "_id", 10, "haul", "А - Б", "length_of_haul", 100, "depot_id", 7);
        // Pusher haul 40 is a 30 km part of haul 10, rated 50 for the 2-section loco 6.
        row("haul_pusher", "_id", 40, "haul_push", "Ж - З", "haul_id", 10, "haul_length", 30);
        row("loco", "_id", 6, "line", "2ТЭ116", "sections", 2);
        row("loco_on_haul", "haul", 10, "loco_id", 6, "traffic_type", 5);
        row("udr_pusher", "haulpush_id", 40, "line", 6, "udr", 50);
    }

    @Test
    public void pusherNormFromTables() {
        pusherRows();
        a = openFromDrawer(5);
        // The typed 4000 t enters as 2000 t, and idle 1.5 h * 12 = 18 is not multiplied by
        // sections: 600 + 18 + 700 = 1318.
        type(R.id.edMassTolk, "4000");
        type(R.id.edStop, "4");
        type(R.id.edIdleTime, "90");
        type(R.id.edIdleAnHour, "12");
        type(R.id.edTroganie, "350");
        // 2000 t * 30 km * 50 / 10000 * 2 sections + idle 18 + getaway 350 * 4 / 2
        assertEquals("1318.0", click(R.id.btnResultTolk, R.id.textResult));
        // Zero mass is refused, not only an empty field.
        type(R.id.edMassTolk, "0");
        click(R.id.btnResultTolk, R.id.textResult);
        assertEquals(zero(), error(R.id.edMassTolk));
    }

    @Test
    public void pusherEditKeepsItsStateOnRecreation() {
        pusherRows();
        Train t = train(5, 10, 6);
        // Start id 40 picks the pusher haul from pusherRows.
        t.setStTolkStartId(40);
        t.setWeight("4000");
        a = recreated(edit(t));
        assertEquals("4000", ((EditText) a.findViewById(R.id.edMassTolk)).getText().toString());
        type(R.id.edStop, "4");
        type(R.id.edTroganie, "350");
        // 2000 t * 30 km * 50 / 10000 * 2 sections + getaway 350 * 4 / 2
        assertEquals("1300.0", click(R.id.btnResultTolk, R.id.textResult));
        // In edit mode the pusher save button is shown, unlike the drawer cargo case.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSaveTolk).getVisibility());
    }

    private void workRows() {
        row("hauls", "_id", 50, "haul", "И - К", "length_of_haul", 80, "depot_id", 7);
        row("loco", "_id", 7, "line", "ТЭМ2", "sections", 1);
        rates("udr_work", 50, 7, 21, 0.0015, 10.0);
    }

    private void typeWorkTrain() {
        type(R.id.edWeightWork, "2000");
        type(R.id.edOsi, "200");
        type(R.id.edStopNegraf, "2");
        type(R.id.edCommonIdleTime, "60");
    }

    @Test
    public void workNormFromTables() {
        workRows();
        a = openFromDrawer(8);
        // The work calculator starts with a getaway of 1.5.
        assertEquals("1.5", ((EditText) a.findViewById(R.id.edTroganie)).getText().toString());
        typeWorkTrain();
        // 10 t/axle: rate 50; 2000 * 80 * 50 / 10000 + idle 1 h * 10 + getaway 2 * 2000 / 1000 * 1.5
        assertEquals("816.0", click(R.id.btnResultWork, R.id.edResultWork));
        // Empty axles are refused; this message is compared as written, not through zero().
        type(R.id.edOsi, "");
        click(R.id.btnResultWork, R.id.edResultWork);
        assertEquals("Не должно быть 0", error(R.id.edOsi));
    }

    @Test
    public void workManualLengthAndGetawayAreUsed() {
        workRows();
        a = openFromDrawer(8);
        typeWorkTrain();
        a.findViewById(R.id.button_uch_edit).performClick();
        // The typed 40 km and getaway 3 replace the haul's 80 and the default 1.5: 400 + 10 + 12 =
        // 422.
        type(R.id.edUchLength, "40");
        type(R.id.edTroganie, "3");
        // 2000 * 40 * 50 / 10000 + idle 10 + getaway 2 * 2000 / 1000 * 3
        assertEquals("422.0", click(R.id.btnResultWork, R.id.edResultWork));

        // a train saved with its own length (100 km, not the haul's 80) and getaway keeps them
        manual = 1;
        openForEdit(8, 50, 7, "2000", "200");
        type(R.id.edStopNegraf, "2");
        type(R.id.edCommonIdleTime, "60");
        // With manual 1 the train's 100 km and getaway 3 are kept: 1000 + 10 + 12 = 1022.
        assertEquals("1022.0", click(R.id.btnResultWork, R.id.edResultWork));
    }

    @Test
    public void workEditFillsTrainAndSaveReturnsIt() {
        workRows();
        // With manual 0 the haul's 80 km and the default 1.5 apply, giving the drawer's 816, which
        // the save returns unchanged.
        openForEdit(8, 50, 7, "2000", "200");
        type(R.id.edStopNegraf, "2");
        type(R.id.edCommonIdleTime, "60");
        assertEquals("816.0", click(R.id.btnResultWork, R.id.edResultWork));
        assertEquals("816.0", saved(R.id.btnSaveWork).getStringExtra("fuel_norm"));
    }
}
