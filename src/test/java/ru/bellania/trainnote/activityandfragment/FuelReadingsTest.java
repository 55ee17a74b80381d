/*
 * Robolectric tests for two readings screens that report back to the trip editor.
 * FuelEnergyCalculationActivity turns diesel tank readings and densities into kilograms used, or,
 * when user_data sets traction 1, electric meter readings into energy less recuperation.
 * SpeedCalculationActivity turns haul length, times and idle into actual speed. Each test starts a
 * screen with readings as extras, may edit a field and press calculate, then saves through the
 * options menu. It then checks the result intent's extras, including the trainId 5 it started
 * with.
 */
package ru.bellania.trainnote.activityandfragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.activityandfragment.FuelTestData.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.bellania.trainnote.R;

/** Actual fuel / energy used and actual speed, returned to the trip editor. */
@RunWith(RobolectricTestRunner.class)
public class FuelReadingsTest {

    @Before
    public void setUp() throws Exception {
        // A fresh database per test keeps the traction row of the electric test from switching
        // other tests to electric.
        reset();
    }

    private static Intent intent(Class<?> c) {
        // This trainId must come back unchanged in the result intent.
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("trainId", 5);
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        // settle() lets loaders and layout finish before fields are read.
        settle();
        return a;
    }

    private static <T extends Activity> T recreated(Class<T> c, Intent i) {
        // Settling before recreate() means restored state is checked after the first load, not
        // before it.
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        settle();
        ac.recreate();
        settle();
        return ac.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent saved(Activity a) {
        // Saving goes through the action_save menu item, not a button, and must end with
        // RESULT_OK.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void dieselReadingsGiveKilogramsUsed() {
        Intent i = intent(FuelEnergyCalculationActivity.class).putExtra("plot_start", "0.835")
                .putExtra("fuel_start_a", "1000").putExtra("plot_end", "0.835").putExtra("fuel_end_a", "400");
        Activity a = start(FuelEnergyCalculationActivity.class, i);
        // The start mass, 1000 l * 0.835 = 835 kg, is filled in on start.
        assertEquals("835", ((EditText) a.findViewById(R.id.fuelAstkg)).getText().toString());
        EditText end = a.findViewById(R.id.fuelAend);
        // The field gets focus before its text changes, as it would when typed.
        end.requestFocus();
        end.setText("600");
        a.findViewById(R.id.btnResult).performClick();
        // 835 kg taken over, 600 l * 0.835 = 501 kg handed over
        assertEquals("334", ((TextView) a.findViewById(R.id.edResult)).getText().toString());
        Intent back = saved(a);
        // Besides the 334 kg, the edited end reading 600 comes back, not the intent's 400.
        assertEquals("334", back.getStringExtra("fuel_range_fact"));
        assertEquals("600", back.getStringExtra("fuel_end_a"));
        assertEquals(5, back.getIntExtra("trainId", 0));
    }

    @Test
    public void dieselDensityTypedAsDigitsAndMissingReadingsClearTheTotal() {
        Intent i = intent(FuelEnergyCalculationActivity.class).putExtra("fuel_start_a", "1000")
                .putExtra("plot_end", "0.835").putExtra("fuel_end_a", "400");
        Activity a = start(FuelEnergyCalculationActivity.class, i);
        ((EditText) a.findViewById(R.id.plotStart)).setText("835");
        assertEquals("0.835", text(a, R.id.plotStart));
        assertEquals("835", text(a, R.id.fuelAstkg));
        a.findViewById(R.id.btnResult).performClick();
        // With the intent's end reading 400: 835 - 400 * 0.835 = 835 - 334 = 501.
        assertEquals("501", text(a, R.id.edResult));
        EditText end = a.findViewById(R.id.fuelAend);
        end.requestFocus();
        // An emptied end reading clears the result, and the saved fact is then an empty string.
        end.setText("");
        a.findViewById(R.id.btnResult).performClick();
        assertEquals("", text(a, R.id.edResult));
        assertEquals("", saved(a).getStringExtra("fuel_range_fact"));
    }

    @Test
    public void dieselReadingsSurviveRecreation() {
        Intent i = intent(FuelEnergyCalculationActivity.class).putExtra("plot_start", "0.835")
                .putExtra("fuel_start_a", "1000").putExtra("plot_end", "0.835").putExtra("fuel_end_a", "400");
        ActivityController<FuelEnergyCalculationActivity> c =
                Robolectric.buildActivity(FuelEnergyCalculationActivity.class, i).setup();
        settle();
        ((EditText) c.get().findViewById(R.id.fuelAend)).setText("600");
        c.recreate();
        settle();
        assertEquals("600", text(c.get(), R.id.fuelAend));
    }

    @Test
    public void electricReadingsGiveEnergyLessRecuperation() {
        row("user_data", "_id", 1, "traction", 1);
        Intent i = intent(FuelEnergyCalculationActivity.class).putExtra("energy_start_1", "100")
                .putExtra("energy_end_1", "150").putExtra("energy_start_recuperation_1", "10")
                .putExtra("energy_end_recuperation_1", "14");
        Activity a = start(FuelEnergyCalculationActivity.class, i);
        // Meter readings are shown padded with zeros to eight digits and come back padded.
        assertEquals("00000100", ((EditText) a.findViewById(R.id.energy1)).getText().toString());
        // Saved without pressing calculate, the fact is still (150 - 100) - (14 - 10) = 46.
        Intent back = saved(a);
        assertEquals("46", back.getStringExtra("fuel_range_fact"));
        assertEquals("00000150", back.getStringExtra("energy_end_1"));
    }

    private static Intent speedIntent() {
        // Arrival is 150 min after this departure, and 30 min of station idle are passed in
        // milliseconds.
        long dep = 1_700_000_000_000L;
        return intent(SpeedCalculationActivity.class).putExtra("haul_length", 120)
                .putExtra("speed_norm", "50").putExtra("departure", dep)
                .putExtra("arrival", dep + 150 * 60000L).putExtra("stations_time", 30 * 60000L);
    }

    @Test
    public void actualSpeedAndIdleReturnedInTheirUnits() {
        Activity a = start(SpeedCalculationActivity.class, speedIntent());
        // Idle is shown in minutes.
        assertEquals("30", ((EditText) a.findViewById(R.id.edStop)).getText().toString());
        a.findViewById(R.id.btnResult).performClick();
        // 120 km in 2.5 h less 30 min idle
        assertEquals("60.0", ((TextView) a.findViewById(R.id.edResult)).getText().toString());
        Intent back = saved(a);
        assertEquals("60.0", back.getStringExtra("speed_fact"));
        // Idle goes back in milliseconds, the unit it came in.
        assertEquals(30 * 60000L, back.getLongExtra("stations_time", 0));
    }

    @Test
    public void speedKeepsTrainOnRecreationAndNormWithoutCalculation() {
        Activity a = recreated(SpeedCalculationActivity.class, speedIntent());
        a.findViewById(R.id.btnResult).performClick();
        assertEquals("60.0", text(a, R.id.edResult));
        // After recreation the train's haul length is still returned.
        assertEquals(120, saved(a).getIntExtra("haul_length", 0));

        // A fresh start saved at once returns the norm reformatted from "50" to "50.0".
        a = start(SpeedCalculationActivity.class, speedIntent());
        assertEquals("50.0", saved(a).getStringExtra("speed_norm"));
    }
}
