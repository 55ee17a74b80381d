package ru.bellania.trainnote.activityandfragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import ru.bellania.trainnote.TestDb;
import ru.bellania.trainnote.database.DBHelper;

/** Rows and waiting for the fuel tests: depot 7 and its hauls, locos and rate rows. */
public final class FuelTestData {
    /**
     * Action carried by the trip editor's intent; the edit-mode tests open the calculator with it.
     */
    public static final String EDIT = "ru.bellania.trainnote.action.ACTIONEDIT";

    /** A fresh database, and AsyncTasks run in line. */
    public static void reset() throws Exception {
        TestDb.reset();
        // Runs AsyncTasks on the calling thread, so their results are in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static SQLiteDatabase db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Inserts a row given as column, value pairs. */
    public static void row(String table, Object... kv) {
        ContentValues v = new ContentValues();
        // Arguments must alternate name and value; an odd count throws
        // ArrayIndexOutOfBoundsException, and values other than Integer or Double fail the String
        // cast.
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
            else if (o instanceof Double) v.put((String) kv[i], (Double) o);
            else v.put((String) kv[i], (String) o);
        }
        // Throws on a constraint failure, so a bad fixture fails the test at once.
        db().insertOrThrow(table, null, v);
    }

    /** A rate row whose col5..col(4+n) hold 60 - k, the rest 0. */
    public static void rates(String table, int haul, int loco, int n, double getaway, double idle) {
        ContentValues v = new ContentValues();
        v.put("haul_id", haul);
        v.put("loco_id", loco);
        // For n = 21 this fills col5..col25, so col10 holds 50 and col11 holds 49.
        for (int k = 5; k < 5 + n; k++) v.put("col" + k, 60 - k);
        v.put("gateaway", getaway);
        v.put("idle", idle);
        db().insertOrThrow(table, null, v);
    }

    /** Opens the calculator from the drawer (only traffic type `type` exists, so it is picked). */
    public static FuelHostActivity openFromDrawer(int type) {
        row("traffic_type", "_id", type, "type", "Тип " + type, "updated", 1);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FuelHostActivity.class)
                .setAction("ru.bellania.trainnote.action.ACTIONFUEL").putExtra("depot_id", 7);
        return open(i);
    }

    public static FuelHostActivity open(Intent i) {
        FuelHostActivity a = Robolectric.buildActivity(FuelHostActivity.class, i).setup().get();
        settle();
        return a;
    }

    /** Lets layouts, spinner callbacks and loaders run. */
    public static void settle() {
        // 40 rounds advance the main looper by 800 ms of virtual time; the short real sleeps let
        // work on background threads finish and post back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
