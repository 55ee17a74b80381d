/*
 * Runs the app's first start against a local ReferenceServer and holds the static helpers that the
 * other reference tests import. startServer and stopServer bracket each test: a reset database,
 * mounted external storage and a started server, then a stopped server and a cleared API URL
 * property. waitFor drives the main looper while downloads run in the background. column flattens
 * a query's first column into one string for one-line asserts, and launch builds SplashScreen from
 * a launcher intent. Each test follows the app through the intents that Robolectric records and
 * passes results back by hand.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.bellania.trainnote.activityandfragment.BranchChooserActivity;
import ru.bellania.trainnote.activityandfragment.MainActivity;
import ru.bellania.trainnote.activityandfragment.SplashScreen;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.stubserver.ReferenceServer;

/**
 * First start: the launcher opens SplashScreen, which downloads the reference data from the
 * server replacement and leads to the depot choice; the chosen depot's data are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceFirstStartTest {

    /**
     * Static so that the static start and stop helpers and other test classes share the running
     * instance. failedFirstDownloadOffersRetry swaps in a new server here, and tearDown then stops
     * that one.
     */
    static ReferenceServer server;

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    static void startServer() throws Exception {
        // The singleton is reset before the server starts, so each test downloads into an empty
        // database.
        TestDb.reset();
        // IOUtil backs the database up only when external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server stays in the static field so stopServer can stop it and tests can read its
        // base URL.
        server = ReferenceServer.startForApp(0);
    }

    static void stopServer() {
        server.stop();
        // Also undoes a base URL that a test set itself, as ReferenceUpdateErrorTest does, so the
        // next test does not inherit it.
        System.clearProperty(ReferenceServer.API_URL_PROPERTY);
    }

    /**
     * Checks the condition before each sleep, so a condition that is already true returns at once.
     * Otherwise it sleeps 20 ms and idles the main looper, so callbacks posted from background
     * threads run. After 30 s the assert fails with "timed out" instead of hanging.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Joins column 0 of every row with '|' in query order. No rows gives "", which tests use to
     * assert an empty table. A NULL cell appends the text "null", because StringBuilder prints a
     * null String that way.
     */
    static String column(String sql) {
        final StringBuilder text = new StringBuilder();
        try (Cursor c = DBHelper.getInstance(null).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) text.append(text.length() == 0 ? "" : "|").append(c.getString(0));
        }
        return text.toString();
    }

    /**
     * MAIN action plus LAUNCHER category, the same intent a home screen sends.
     */
    static SplashScreen launch() {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        return Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
    }

    @Test
    public void freshInstallDownloadsThenChosenDepotGetsItsHauls() throws Exception {
        final SplashScreen splash = launch();
        // The reference download runs in the background, so the test polls until the splash screen
        // has started an activity for result.
        waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult chooserIntent = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(BranchChooserActivity.class.getName(), chooserIntent.intent.getComponent().getClassName());
        // Right after the first download hauls is still empty. The depot's hauls arrive only after
        // a depot is chosen, as checked below.
        assertEquals("", column("SELECT haul FROM hauls"));

        final BranchChooserActivity chooser = Robolectric.buildActivity(BranchChooserActivity.class, chooserIntent.intent).setup().get();
        final Spinner depots = chooser.findViewById(R.id.spn_depot);
        // The server data offers two depots. Position 1 is picked, and it ends up stored as depot
        // id 4.
        assertEquals(2, depots.getCount());
        depots.setSelection(1);
        chooser.findViewById(R.id.but_ok).performClick();
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // The splash screen gets RESULT_OK with no data and must then start MainActivity.
        shadowOf(splash).receiveResult(chooserIntent.intent, Activity.RESULT_OK, null);
        final Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        final User user = DBHelper.getInstance(null).getUserData();
        assertEquals(4, user.getDepotId());
        assertEquals("Озёрная — Сосновка|Озёрная — Северск", column("SELECT haul FROM hauls ORDER BY _id"));
        assertEquals("Северск|Озёрная|Сосновка|Лесной", column("SELECT station FROM stations ORDER BY _id"));
        // rates in the app's units: two stops of a 6300 t train take tens of kilograms to get away
        final double getaway = 2 * 6300 * Double.parseDouble(column("SELECT max(gateaway) FROM (SELECT gateaway FROM udr_cargo"
                + " UNION ALL SELECT gateaway FROM udr_pass UNION ALL SELECT gateaway FROM udr_work)"));
        // Worked bound: 2 × 6300 × rate must lie in [10, 100), so the largest gateaway rate must
        // be at least 10 / 12600 ≈ 0.00079 and below 100 / 12600 ≈ 0.0079.
        assertTrue(String.valueOf(getaway), getaway >= 10 && getaway < 100);
        // typeof reports SQLite's storage class. DISTINCT yields the single "integer" only when
        // every udr_pusher row holds an integer and the table has rows.
        assertEquals("integer", column("SELECT DISTINCT typeof(udr) FROM udr_pusher"));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        final View header = ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("Восточная железная дорога", ((TextView) header.findViewById(R.id.text_header)).getText().toString());
        // The header subtitle joins the depot code and the depot name.
        assertEquals("ТЧЭ-4 Озёрная", ((TextView) header.findViewById(R.id.subtext_header)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.toolbar_time)).getText().toString().matches("\\d+"));
    }

    /**
     * MainActivity asked for an update at start: the updater leaves the shared connection open, so
     * the main screen and its lists go on reading while it runs.
     */
    @Test
    public void updateAtStartKeepsMainScreenWorking() throws Exception {
        // Errors thrown on background threads would not fail the test, so they are collected here.
        // The handler is removed after the loop and the list must be empty.
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Storing a user for depot 4 gives MainActivity a depot to update without passing through
        // the chooser.
        DBHelper.getInstance(null).setUserData(new User(false, 1, 4, null, "Озёрная", "Восточная железная дорога", "ТЧЭ-4", User.HEAT));
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("need_update", "true");
        // Three starts in a row, each asking for an update. Each round waits for the "Данные
        // обновлены" message and then requires the "По дням" list to be on screen.
        for (int i = 0; i < 3; i++) {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            waitFor(() -> hasText(main.findViewById(R.id.coordinator_layout), "Данные обновлены"));
            assertTrue(hasText(main.getWindow().getDecorView(), "По дням"));
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", uncaught.toString());
        // After three updates hauls holds the same two rows as after the first download.
        assertEquals("Озёрная — Сосновка|Озёрная — Северск", column("SELECT haul FROM hauls ORDER BY _id"));
    }

    private static boolean hasText(View view, String text) {
        // Exact match through contentEquals, so a longer text that merely contains the wanted one
        // does not count. The search is depth-first over the whole subtree.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void failedFirstDownloadOffersRetry() throws Exception {
        // With the server stopped before launch, the first download fails, and the splash screen
        // shows the retry button and the error text.
        server.stop();
        final SplashScreen splash = launch();
        final View retry = splash.findViewById(R.id.but_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Ошибка обновления базы данных", ((TextView) splash.findViewById(R.id.splash_progress)).getText().toString());

        // The new server replaces the static field, so tearDown stops this one. The branch row
        // proves the retry downloaded the data.
        server = ReferenceServer.startForApp(0);
        retry.performClick();
        waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        assertEquals("Восточная железная дорога", column("SELECT branch_name FROM branches"));
    }
}
