/*
 * Each test starts from TestDb.reset() and builds one screen through Robolectric. The screens are
 * the brake certificate calculator, the help activity with its asset pages and version dialog, the
 * home-screen widget backed by rows inserted with ListsTripsTest's helpers, and the fuel shortcut
 * path from MainActivity through SplashScreen to FuelHostActivity. The certificate and widget
 * tests read the shown texts and compare them with values worked out from the entered or inserted
 * data.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import ru.bellania.trainnote.activityandfragment.FuelHostActivity;
import ru.bellania.trainnote.activityandfragment.MainActivity;
import ru.bellania.trainnote.activityandfragment.SplashScreen;
import ru.bellania.trainnote.activityandfragment.SpravkaActivity;
import ru.bellania.trainnote.activityandfragment.help.HelpActivity;
import ru.bellania.trainnote.widget.MyWidget;

/** Brake certificate, help pages, home-screen widget, fuel shortcut. */
@RunWith(RobolectricTestRunner.class)
public class ListsToolsTest {
    /**
     * Application context used for preferences, database inserts and the widget manager.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        TestDb.reset();
    }

    @Test
    public void certificateComputedFromEnteredValuesAndZeroWeightRefused() {
        // defaults: slope 6 ‰ (index 3), 33 тс per 100 тс (index 0)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("uklonSettings", "3").putString("press100Settings", "0").commit();
        // Built after the commit, so the screen starts with the slope and pressure settings chosen
        // above.
        SpravkaActivity spravka = Robolectric.buildActivity(SpravkaActivity.class).setup().get();
        TextView weight = spravka.findViewById(R.id.spravka_weight);
        ((TextView) spravka.findViewById(R.id.spravka_press)).setText("1400");
        // At 33 тс per 100 тс the required pressure is 4000 × 33 / 100 = 1320, and the entered
        // 1400 over 4000 gives 1400 / 4000 × 100 = 35.0 per 100.
        weight.setText("4000");
        spravka.findViewById(R.id.spravka_calc).performClick();
        assertEquals("1320", ListsTripsTest.text(spravka, R.id.spravka_required_press));
        assertEquals("35.0", ListsTripsTest.text(spravka, R.id.spravka_fact_press100));
        assertEquals("32", ListsTripsTest.text(spravka, R.id.spravka_hand_brakes));
        // 1400 is at least the required 1320, so the result shows the OK text.
        assertEquals(spravka.getString(R.string.spravka_ok), ListsTripsTest.text(spravka, R.id.spravka_result));

        // A zero weight is refused: the field gets an error and the result text is cleared.
        weight.setText("0");
        spravka.findViewById(R.id.spravka_calc).performClick();
        assertNotNull(weight.getError());
        assertEquals("", ListsTripsTest.text(spravka, R.id.spravka_result));
    }

    @Test
    public void helpLeftByBackReturnsOk() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Leaving help with back must finish it with RESULT_OK, not the default RESULT_CANCELED.
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }

    @Test
    public void helpTopicOpensItsAssetPageAndVersionDialogShowsDatabaseVersion() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView topics = help.findViewById(R.id.lis_view);
        assertEquals(3, topics.getAdapter().getCount());
        // Picks topic 2 of 3; idling the main looper lets the click's page load reach the WebView.
        shadowOf(topics).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = help.findViewById(R.id.web);
        assertEquals("file:///android_asset/help_trains.html", shadowOf(web).getLastLoadedUrl());
        // The asset must exist and contain the page heading, not only be requested by URL.
        try (InputStream page = help.getAssets().open("help_trains.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Поездки</h1>"));
        }

        shadowOf(help).clickMenuItem(R.id.action_version);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The version dialog reports database version 43.
        assertEquals("Версия базы данных 43", ((TextView) dialog.findViewById(R.id.verson_text_db)).getText().toString());
    }

    @Test
    public void widgetShowsThisMonthsHoursFromTripsAndTodaysCurrentTime() {
        Calendar now = Calendar.getInstance();
        // norm_time keeps one column per month numbered 1 to 12, hence MONTH + 1; 160 is this
        // month's norm.
        ListsTripsTest.insert(ctx, "norm_time", "year", now.get(Calendar.YEAR), "month" + (now.get(Calendar.MONTH) + 1), 160);
        // cur_time keeps a row per month (_id is the month number) with a column per day; 95 is
        // today's value.
        ListsTripsTest.insert(ctx, "cur_time", "_id", now.get(Calendar.MONTH) + 1, "day" + now.get(Calendar.DAY_OF_MONTH), 95);
        // 10 h from 08:00 on the 15th and 5 h from 01:00 on the 13th fall in the same month, so
        // the widget shows 10 + 5 as 15:00.
        ListsTripsTest.insertTrip(ctx, ListsTripsTest.stamp(0, 8), 10, 0, 0, 0);
        ListsTripsTest.insertTrip(ctx, ListsTripsTest.stamp(0, 1) - 48 * ListsTripsTest.HOUR, 5, 0, 0, 0);

        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // createWidget runs the provider's update and inflates its remote views into a real view,
        // which the asserts then read.
        int id = shadowOf(manager).createWidget(MyWidget.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("15:00", ((TextView) widget.findViewById(R.id.widget_text_hours_fact)).getText().toString());
        assertEquals("160", ((TextView) widget.findViewById(R.id.widget_text_hours_norm)).getText().toString());
        assertEquals("95", ((TextView) widget.findViewById(R.id.widget_date_text)).getText().toString());

        // The click fires the widget's pending intent from the application, so the started
        // activity is looked up on the application, not on an activity.
        widget.findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void fuelShortcutOpensFuelCalculatorThroughSplash() {
        ListsTripsTest.insert(ctx, "user_data", "_id", 1, "depot_id", 1, "custom", 0); // a depot is chosen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity publishes its dynamic shortcuts while it is being built, and the first of
        // them carries the fuel action.
        Intent shortcut = main.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        assertEquals("ru.bellania.trainnote.action.ACTIONFUEL", shortcut.getAction());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, shortcut).setup().get();
        // The splash hands the shortcut on to MainActivity, which in turn starts FuelHostActivity.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Intent fuel = shadowOf(opened).getNextStartedActivity();
        assertEquals(FuelHostActivity.class.getName(), fuel.getComponent().getClassName());
        // FuelHostActivity must not finish itself at start when given the intent it was sent.
        assertFalse(Robolectric.buildActivity(FuelHostActivity.class, fuel).setup().get().isFinishing());
    }
}
