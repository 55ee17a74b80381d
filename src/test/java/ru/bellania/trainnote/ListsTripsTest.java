/*
 * Seeds the database through the content provider, with trips built by insertTrip and table rows
 * built by insert. It then drives the trip lists, the month pay slip, the filter and search
 * screens and recalculation, checking both the RecyclerView contents and history_table. The tests
 * here never write history_table themselves: its month rows appear, change and vanish as trips are
 * inserted and deleted through the provider, and count and value read them back. Lists fill on
 * background threads, so every list check goes through waitFor, and rows are laid out by row
 * before they are clicked.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import ru.bellania.trainnote.activityandfragment.FilterActivity;
import ru.bellania.trainnote.activityandfragment.HistoryDetailActivity;
import ru.bellania.trainnote.activityandfragment.MainActivity;
import ru.bellania.trainnote.activityandfragment.SearchActivity;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.delegatemodel.HistorySection;

/** Trip lists, month pay slip, filter and search, recalculation. */
@RunWith(RobolectricTestRunner.class)
public class ListsTripsTest {
    /**
     * One hour in milliseconds, the unit of every time stamp and duration below.
     */
    static final long HOUR = 3600_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** 15th of this month (+ monthShift) at the given GMT hour: the app's local zone when unset. */
    static long stamp(int monthShift, int hour) {
        // Day 15 exists in every month, so shifting the month and then fixing the day never rolls
        // over; for example, stamp(-1, 8) is the 15th of last month at 08:00.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A trip as the editor stores it: its train row first, then the common_table row. */
    static long insertTrip(Context ctx, long yavka, int hours, int reverse, long haulId, int weight) {
        // The common_table row is inserted first because the train row needs its id.
        ContentValues trip = new ContentValues();
        trip.put("yavka_time_stamp", yavka);
        // hours * HOUR is long arithmetic, so 10 hours gives 36,000,000 ms without int overflow;
        // work_time is stored in milliseconds as well.
        trip.put("sdacha_time_stamp", yavka + hours * HOUR);
        trip.put("work_time", hours * HOUR);
        trip.put("reverse", reverse);
        // The provider returns the new row's URI, and its last path segment is the _id.
        long id = Long.parseLong(ctx.getContentResolver().insert(TrainContract.CommonTable.CONTENT_URI, trip).getLastPathSegment());
        // With haulId 0 the trip is stored alone, without any train_list row.
        if (haulId > 0) {
            ContentValues train = new ContentValues();
            train.put("common_id", id);
            train.put("yavka_time_stamp", yavka);
            train.put("uchastok", haulId);
            train.put("type", 1);
            train.put("weight", weight);
            ctx.getContentResolver().insert(TrainContract.TrainList.CONTENT_URI, train);
        }
        return id;
    }

    static void insert(Context ctx, String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // pairs alternate column name and value, and every value is stored in its String form; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // Each table is reached at AUTHORITY_URI followed by the table name.
        ctx.getContentResolver().insert(TrainContract.AUTHORITY_URI.buildUpon().appendPath(table).build(), cv);
    }

    /** Loaders and AsyncTasks run on real threads: idle the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 polls of 20 ms each, about five seconds plus idle time, before the final
        // check fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle delivers the results posted after the final poll.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static int count(Context ctx, String table, String where) {
        // table and where are pasted straight into the SQL, and a where of "1" counts every row.
        try (Cursor c = DBHelper.getInstance(ctx).getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + where, null)) {
            return c.getCount();
        }
    }

    static String value(Context ctx, String sql) {
        try (Cursor c = DBHelper.getInstance(ctx).getReadableDatabase().rawQuery(sql, null)) {
            // Returns the first column of the first row, or null when the query returns nothing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static int itemCount(RecyclerView rv) {
        // Returns -1 while the list has no adapter yet, so a wait for 0 items is not met before
        // loading.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    static View row(RecyclerView rv, int position) {
        // Measuring and laying out at 1080×1920 makes the RecyclerView bind its view holders; a
        // position outside that area has none and throws NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the action mode's delete button, as shown in the contextual bar. */
    static void clickActionDelete(Activity activity) {
        // Throws NullPointerException when no delete button is on screen.
        ActionMenuItemView item = find(activity.getWindow().getDecorView());
        item.performClick();
    }

    private static ActionMenuItemView find(View v) {
        // A depth-first walk over the window's views that returns the first ActionMenuItemView
        // whose menu item is action_delete.
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.action_delete)
            return (ActionMenuItemView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActionMenuItemView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Before
    public void freshDatabase() throws Exception {
        TestDb.reset();
    }

    @Test
    public void dayPageListsTripsAndActionModeDeletesSelected() throws Exception {
        insertTrip(ctx, stamp(0, 8), 10, 0, 0, 0);
        // The 5 h trip from 01:00 on the 13th is older than the first trip, so it is listed last,
        // at position 2.
        long second = insertTrip(ctx, stamp(0, 1) - 48 * HOUR, 5, 0, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView days = main.findViewById(R.id.recyclerView);
        waitFor(() -> itemCount(days) == 3); // month header + two trips, newest first

        // The long click starts action mode with this row selected.
        assertTrue(row(days, 2).performLongClick());
        clickActionDelete(main);

        assertEquals(0, count(ctx, "common_table", "_id = " + second));
        assertEquals(1, count(ctx, "common_table", "1"));
        // Deleting through the action bar also rebuilds the month in history_table, where only the
        // 10 h trip remains, shown as 10:00.
        assertEquals("10:00", value(ctx, "SELECT work_time FROM history_table"));
        waitFor(() -> itemCount(days) == 2);
    }

    @Test
    public void monthPageOpensPaySlipComputedFromTripsAndTariff() throws Exception {
        // A tariff of 100 per hour; the next line sets a norm of 8 hours for this month.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("tarif", "100").commit();
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // norm_time columns are numbered from 1, hence MONTH + 1.
        insert(ctx, "norm_time", "year", now.get(Calendar.YEAR), "month" + (now.get(Calendar.MONTH) + 1), 8);
        insertTrip(ctx, stamp(0, 8), 10, 1, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView months = main.findViewById(R.id.recyclerView2);
        waitFor(() -> itemCount(months) == 2); // year header + the month

        row(months, 1).performClick();
        Intent slip = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), slip.getComponent().getClassName());
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, slip).setup().get();

        String[] names = ctx.getResources().getStringArray(R.array.months);
        assertEquals(names[now.get(Calendar.MONTH)], text(detail, R.id.textViewMonth));
        assertEquals("10.0", text(detail, R.id.hoursFact));
        assertEquals("8.0", text(detail, R.id.tvHoursNorm));
        // 2 h over the norm, all within the trip's 2 h allowance at half rate
        assertEquals("2.0", text(detail, R.id.over_time_half));
        // The 2 h at half rate: 2 × 100 × 0.5 = 100.
        assertEquals("100.0", text(detail, R.id.over_time_half_money));
        assertEquals(View.GONE, detail.findViewById(R.id.group_over_add).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.group_night).getVisibility());
        // The norm hours at the tariff: 8 × 100 = 800.
        assertEquals("800.0", text(detail, R.id.tarifHoursPay));
        // 800 tariff + 40 hazard + 200 overtime + 100 half-rate
        assertEquals("1140.0", text(detail, R.id.tvTotalPay));
        // The tax on the total: 1140 × 0.13 = 148.2.
        assertEquals("148.2", text(detail, R.id.tvNalog));
    }

    @Test
    public void paySlipWithoutMonthIdOpensEmpty() {
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class).setup().get();
        // Without a month id in the intent nothing is loaded, and the total stays empty.
        assertEquals("", text(detail, R.id.tvTotalPay));
    }

    @Test
    public void filterByHaulAndWeightOpensSearchWhichListsAndDeletesMatches() throws Exception {
        insert(ctx, "hauls", "_id", 1, "haul", "Чара - Таксимо");
        insert(ctx, "hauls", "_id", 2, "haul", "Ургал - Известковая");
        insert(ctx, "traffic_type", "_id", 1, "type", "Грузовой");
        // Only this trip has haul 1 and a weight of at least 5000; the others fail on weight 3000
        // or on haul 2.
        long match = insertTrip(ctx, stamp(0, 8), 10, 0, 1, 6000);
        insertTrip(ctx, stamp(0, 1) - 48 * HOUR, 8, 0, 1, 3000);
        insertTrip(ctx, stamp(0, 1) - 96 * HOUR, 8, 0, 2, 6000);

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class,
                new Intent(ctx, FilterActivity.class).setAction("ru.bellania.trainnote.action.ACTIONEDIT")).setup().get();
        ViewGroup hauls = filter.findViewById(R.id.haul_list);
        // Ticks the first entry of the haul list, which must be haul 1 for the match below.
        hauls.getChildAt(0).performClick();
        ((TextView) filter.findViewById(R.id.weight_start)).setText("5000");
        shadowOf(filter).clickMenuItem(R.id.action_apply);
        // Applying the filter starts SearchActivity, whose intent carries the filter.
        Intent query = shadowOf(filter).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), query.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        RecyclerView found = search.findViewById(R.id.recyclerViewSearch);
        waitFor(() -> itemCount(found) == 2); // month header + the one match

        assertTrue(row(found, 1).performLongClick());
        clickActionDelete(search);
        assertEquals(0, count(ctx, "common_table", "_id = " + match));
        // Deleting the only match removes the month header too, and the empty view is shown.
        waitFor(() -> itemCount(found) == 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.emptyViewSearch).getVisibility());
    }

    @Test
    public void veryLargeMinimumWeightFiltersEveryTripOut() throws Exception {
        insert(ctx, "hauls", "_id", 1, "haul", "Чара - Таксимо");
        insertTrip(ctx, stamp(0, 8), 10, 0, 1, 6000);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((TextView) filter.findViewById(R.id.weight_start)).setText("10000000000");
        shadowOf(filter).clickMenuItem(R.id.action_apply);
        // The filter passes its SQL as the "query" extra, which is run directly here.
        String query = shadowOf(filter).getNextStartedActivity().getStringExtra("query");
        try (Cursor c = DBHelper.getInstance(ctx).getReadableDatabase().rawQuery(query, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void previousMonthShortcutBoundsTheSearchDates() throws Exception {
        insert(ctx, "hauls", "_id", 1, "haul", "Чара - Таксимо");
        insertTrip(ctx, stamp(0, 8), 10, 0, 1, 6000);
        insertTrip(ctx, stamp(-1, 8), 7, 0, 1, 6000);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // The last-month button bounds the dates to the previous calendar month, so only the 7 h
        // trip at stamp(-1, 8) is listed.
        filter.findViewById(R.id.but_date_last_m).performClick();
        shadowOf(filter).clickMenuItem(R.id.action_apply);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(filter).getNextStartedActivity()).setup().get();
        RecyclerView found = search.findViewById(R.id.recyclerViewSearch);
        waitFor(() -> itemCount(found) == 2);
        Calendar last = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        last.setTimeInMillis(stamp(-1, 8));
        // The first adapter item is the month header, titled with the month name and the year.
        HistorySection header = (HistorySection) ((MainAdapter) found.getAdapter()).getAdapterData().get(0);
        assertEquals(ctx.getResources().getStringArray(R.array.months)[last.get(Calendar.MONTH)] + " " + last.get(Calendar.YEAR), header.getYear());
    }

    @Test
    public void recalculateRebuildsEveryMonthWithTheCurrentNorm() throws Exception {
        insertTrip(ctx, stamp(0, 8), 10, 0, 0, 0);
        insertTrip(ctx, stamp(-1, 8), 7, 0, 0, 0);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        insert(ctx, "norm_time", "year", now.get(Calendar.YEAR), "month" + (now.get(Calendar.MONTH) + 1), 160);
        // history_table stores Calendar's 0-based MONTH, while norm_time columns use MONTH + 1.
        // The month row was built before the norm existed, so its norm is still 0.
        assertEquals("0", value(ctx, "SELECT norm_time FROM history_table WHERE month = " + now.get(Calendar.MONTH)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Recalculation runs in the background, so the new norm is awaited.
        shadowOf(main).clickMenuItem(R.id.action_recalculate);
        waitFor(() -> "160".equals(value(ctx, "SELECT norm_time FROM history_table WHERE month = " + now.get(Calendar.MONTH))));
        // Still one row per month that has trips: this month and the last.
        assertEquals(2, count(ctx, "history_table", "1"));
        RecyclerView months = main.findViewById(R.id.recyclerView2);
        // The month list must show the new norm once it has reloaded.
        waitFor(() -> itemCount(months) >= 2 && "160".equals(((TextView) row(months, 1).findViewById(R.id.item_norm_time)).getText().toString()));
    }

    @Test
    public void shiftAcrossTheMonthStartCountsOnlyEachTrainsPartInTheMonth() throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(stamp(0, 0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The 1st of this month at 00:00 GMT; the shift reports 4 h earlier, at 20:00 the day
        // before.
        long monthStart = c.getTimeInMillis();
        long yavka = monthStart - 4 * HOUR;
        // two reserve trains: 21:00-23:00 the month before, then 23:30 up to 09:00 on the 1st
        insert(ctx, "train_list", "yavka_time_stamp", yavka, "type", 3, "departure", yavka + HOUR, "arrival", monthStart - HOUR);
        // Both are type 3 rows with a departure and an arrival, and only this second one runs into
        // the new month.
        insert(ctx, "train_list", "yavka_time_stamp", yavka, "type", 3, "departure", monthStart - HOUR / 2, "arrival", monthStart + 9 * HOUR);
        // 14 h from 20:00 ends at 10:00 on the 1st.
        insertTrip(ctx, yavka, 14, 0, 0, 0);
        // the shift's ten hours in this month, from midnight to its end at 10:00
        assertEquals(String.valueOf(10 * HOUR), value(ctx, "SELECT reserve_time FROM history_table WHERE year = "
                + c.get(Calendar.YEAR) + " AND month = " + c.get(Calendar.MONTH)));
    }

    @Test
    public void deletingShiftsOfSeveralMonthsAtOnceUpdatesEachMonth() throws Exception {
        insertTrip(ctx, stamp(0, 8), 10, 0, 0, 0);
        insertTrip(ctx, stamp(-1, 8), 7, 0, 0, 0);
        // Three months with one trip each; only the oldest trip has reverse 1.
        insertTrip(ctx, stamp(-2, 8), 5, 1, 0, 0);
        assertEquals(3, count(ctx, "history_table", "1"));

        // The selection reverse = 0 matches the two newer trips, and delete returns the number of
        // rows removed.
        assertEquals(2, ctx.getContentResolver().delete(TrainContract.CommonTable.CONTENT_URI, "reverse = ?", new String[]{"0"}));
        // The emptied months vanish from history_table; the remaining month holds the 5 h trip,
        // shown as 5:00.
        assertEquals(1, count(ctx, "history_table", "1"));
        assertEquals("5:00", value(ctx, "SELECT work_time FROM history_table"));
    }

    static String text(Activity a, int id) {
        // Returns the text of a TextView found by id, and throws ClassCastException if the view is
        // not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
