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

import ru.bellania.trainnote.R;

/** Actual fuel / energy used and actual speed, returned to the trip editor. */
@RunWith(RobolectricTestRunner.class)
public class FuelReadingsTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("trainId", 5);
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        settle();
        return a;
    }

    private static Intent saved(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void dieselReadingsGiveKilogramsUsed() {
        Intent i = intent(FuelEnergyCalculationActivity.class).putExtra("plot_start", "0.835")
                .putExtra("fuel_start_a", "1000").putExtra("plot_end", "0.835").putExtra("fuel_end_a", "400");
        Activity a = start(FuelEnergyCalculationActivity.class, i);
        assertEquals("835", ((EditText) a.findViewById(R.id.fuelAstkg)).getText().toString());
        EditText end = a.findViewById(R.id.fuelAend);
        end.requestFocus();
        end.setText("600");
        a.findViewById(R.id.btnResult).performClick();
        // 835 kg taken over, 600 l * 0.835 = 501 kg handed over
        assertEquals("334", ((TextView) a.findViewById(R.id.edResult)).getText().toString());
        Intent back = saved(a);
        assertEquals("334", back.getStringExtra("fuel_range_fact"));
        assertEquals("600", back.getStringExtra("fuel_end_a"));
        assertEquals(5, back.getIntExtra("trainId", 0));
    }

    @Test
    public void electricReadingsGiveEnergyLessRecuperation() {
        row("user_data", "_id", 1, "traction", 1);
        Intent i = intent(FuelEnergyCalculationActivity.class).putExtra("energy_start_1", "100")
                .putExtra("energy_end_1", "150").putExtra("energy_start_recuperation_1", "10")
                .putExtra("energy_end_recuperation_1", "14");
        Activity a = start(FuelEnergyCalculationActivity.class, i);
        assertEquals("00000100", ((EditText) a.findViewById(R.id.energy1)).getText().toString());
        Intent back = saved(a);
        assertEquals("46", back.getStringExtra("fuel_range_fact"));
        assertEquals("00000150", back.getStringExtra("energy_end_1"));
    }

    @Test
    public void actualSpeedAndIdleReturnedInTheirUnits() {
        long dep = 1_700_000_000_000L;
        Intent i = intent(SpeedCalculationActivity.class).putExtra("haul_length", 120)
                .putExtra("speed_norm", "50").putExtra("departure", dep)
                .putExtra("arrival", dep + 150 * 60000L).putExtra("stations_time", 30 * 60000L);
        Activity a = start(SpeedCalculationActivity.class, i);
        assertEquals("30", ((EditText) a.findViewById(R.id.edStop)).getText().toString());
        a.findViewById(R.id.btnResult).performClick();
        // 120 km in 2.5 h less 30 min idle
        assertEquals("60.0", ((TextView) a.findViewById(R.id.edResult)).getText().toString());
        Intent back = saved(a);
        assertEquals("60.0", back.getStringExtra("speed_fact"));
        assertEquals(30 * 60000L, back.getLongExtra("stations_time", 0));
    }
}
