/*
 * Checks the settings screens as the user sees them: each sub-screen opened from the root and
 * closed with back, and the digits limit falling back when cleared. It also checks that the tariff
 * entered in its dialog reaches the pay calculation and that taps on the version item toggle
 * developer mode. The steps go through SettingsTests helpers, which click preferences by key and
 * drain the main looper. Assertions read both the shown fragment and the default shared
 * preferences, so the screen and storage are checked together.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.click;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.idle;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.pref;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.shown;
import static ru.bellania.trainnote.activityandfragment.settings.SettingsTests.start;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.bellania.trainnote.TestDb;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
    }

    @Test
    public void eachSubScreenOpensOverTheRootAndBackReturnsToIt() {
        SettingsActivity a = start();
        assertEquals("Настройки", a.getSupportActionBar().getTitle());
        // Each entry holds the root preference key, the fragment class it must show and the
        // expected action bar title. The fuel screen keeps the root's title "Настройки".
        Object[][] screens = {
                {"layoutSettings", LayoutSettingsFragment.class, "Отображаемые данные"},
                {"loadTariffSettings", TarifSettingsFragment.class, "Тарифная ставка и надбавки"},
                {"loadTimeZoneSettings", TimeZoneSettingsFragment.class, "Часовой пояс"},
                {"fuelSettings", FuelSettingsFragment.class, "Настройки"},
                {"navigator", NavigatorSettingsFragment.class, "Навигатор 'Поехали'"},
                {"dbSettings", DBSettingsFragment.class, "База данных"}};
        for (Object[] s : screens) {
            click(a, (String) s[0]);
            assertEquals(s[1], shown(a).getClass());
            assertEquals(s[2], a.getSupportActionBar().getTitle());
            // Back must pop the sub-screen so the next key is found on the root again, because
            // pref looks keys up on whichever fragment is shown.
            a.onBackPressed();
            idle();
            assertEquals(SettingsFragment.class, shown(a).getClass());
        }
    }

    @Test
    public void anEmptyMaximumOfDigitsIsStoredAsEight() {
        SettingsActivity a = start();
        click(a, "layoutSettings");
        ((EditTextPreference) pref(a, "numbers")).setText("");
        idle();
        assertEquals("8", PreferenceManager.getDefaultSharedPreferences(a).getString("numbers", null));
        assertEquals("Макс: 8", pref(a, "numbers").getSummary().toString());
    }

    @Test
    public void tariffTypedInItsDialogIsWhatThePaySlipUses() {
        SettingsActivity a = start();
        click(a, "loadTariffSettings");
        click(a, "tarif");
        // The tariff preference opens an AlertDialog whose text field has the id
        // android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("1234.5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("1234.5 руб.", pref(a, "tarif").getSummary().toString());
        // getPayment is given empty ContentValues, so the tariff must come from the stored
        // preference. The 0.0 delta demands the exact value.
        double tariff = TimeCalculation.getPayment(a, new ContentValues()).get(TimeCalculation.TARIFF);
        assertEquals(1234.5, tariff, 0.0);
    }

    @Test
    public void sevenQuickTapsOnTheVersionTurnDeveloperModeOnAndItsItemTurnsItOff() {
        SettingsActivity a = start();
        assertFalse(pref(a, "experimentalSettings").isVisible());
        // Seven taps in a row, with only the looper drained between them, count as quick.
        for (int i = 0; i < 7; i++) click(a, "app_version");

        assertTrue(pref(a, "experimentalSettings").isVisible());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("developMode", false));
        // Turning the mode on also sets RESULT_OK on the settings activity.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        click(a, "experimentalSettings");
        assertFalse(pref(a, "experimentalSettings").isVisible());
        // With true as the default, this passes only if false was actually stored under
        // developMode.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("developMode", true));
    }
}
