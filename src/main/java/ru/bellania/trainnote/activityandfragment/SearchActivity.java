/*
 * Shows the trips picked out by a search and lets the user open or delete them. On every resume it
 * reads a raw SQL string from the launching intent's "query" extra and runs it on an AsyncTask.
 * The task turns the rows into a list where each run of rows from one month is preceded by a month
 * header, then swaps that list into the adapter. A plain click opens the trip editor; a long click
 * starts an action mode in which clicks toggle selection. The delete action removes each selected
 * row through the content resolver, refreshes the home-screen widget and reruns the query.
 * mActionMode being non-null is what marks selection mode for both click handlers.
 */
package ru.bellania.trainnote.activityandfragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.brandongogetap.stickyheaders.StickyLayoutManager;
import com.google.android.material.snackbar.Snackbar;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.adapters.OnLongListItemClickListener;
import ru.bellania.trainnote.adapters.delegate.HistorySectionDelegate;
import ru.bellania.trainnote.adapters.delegate.TripItemDelegate;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Trip;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.HistorySection;
import ru.bellania.trainnote.objectandbehavior.EmptyRecyclerView;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.widget.MyWidget;

public class SearchActivity extends AppCompatActivity implements OnListItemIdClickListener, OnLongListItemClickListener {

    /**
     * Action set on the intent that opens EditTripActivity from a plain click.
     */
    private static final String ACTION_EDIT = "ru.bellania.trainnote.action.ACTIONEDIT";
    private MainAdapter adapter;
    /**
     * Handed to Trip.getTrip for each row; the month grouping uses the default Calendar instead.
     */
    private TimeZone capitalTimeZone;
    /**
     * Indexed by Calendar.MONTH (0 to 11), so the array needs at least twelve entries.
     */
    private String[] months;
    /**
     * Replaced by each loader result rather than filled in place.
     */
    private List<DisplayableItem> listItems;
    /**
     * Non-null exactly while the selection action mode is open; set in longClick, cleared in
     * onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private Toolbar toolbar;
    /**
     * Anchor for the Snackbar shown after a delete.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        capitalTimeZone = AppConfig.getCapitalTimeZone(this);
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Resources res = getResources();
        months = res.getStringArray(R.array.months);
        coordinatorLayout = findViewById(R.id.main_content);
        EmptyRecyclerView recyclerView = findViewById(R.id.recyclerViewSearch);
        listItems = new ArrayList<>();

        AdapterDelegatesManager<List<DisplayableItem>> delegatesManager = new AdapterDelegatesManager<>();
        // This activity is passed twice, as the click listener and as the long-click listener for
        // trip rows.
        delegatesManager.addDelegate(new TripItemDelegate(getLayoutInflater(), this, this));
        delegatesManager.addDelegate(new HistorySectionDelegate(getLayoutInflater()));
        adapter = new MainAdapter(listItems, delegatesManager);
        recyclerView.setEmptyView(findViewById(R.id.emptyView));
        // Takes the adapter as well as the context, which it needs to find the header items to
        // pin.
        StickyLayoutManager layoutManager = new StickyLayoutManager(this, adapter);
        recyclerView.setEmptyView(findViewById(R.id.emptyViewSearch));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from EditTripActivity shows the edited data.
        getData();
    }

    /**
     * A new DataLoader is built per call because an AsyncTask instance can run only once; with no
     * intent nothing is loaded.
     */
    private void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            String query = intent.getStringExtra("query");
            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
            DataLoader loader = new DataLoader(dbHelper, capitalTimeZone, months);
            loader.execute(query);
        }
    }

    /**
     * Inner, not static, so onPostExecute can write the outer listItems and adapter.
     */
    class DataLoader extends AsyncTask<String, Void, List<DisplayableItem>> {
        DBHelper dbHelper;
        String[] months;
        TimeZone capitalTimeZone;

        DataLoader(DBHelper dbHelper, TimeZone capitalTimeZone, String[] months) {
            this.dbHelper = dbHelper;
            this.months = months;
            this.capitalTimeZone = capitalTimeZone;
        }

        @Override
        protected List<DisplayableItem> doInBackground(String... params) {
            // Only the first parameter is used; it is run as given, with no bind arguments.
            String query = params[0];
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            List<DisplayableItem> trips = new ArrayList<>();
            if (cursor != null) {
                Calendar c = Calendar.getInstance();
                // The -1 sentinels match no real month or year, so the first row always opens a
                // section.
                int month = -1;
                int year = -1;
                if (cursor.getCount() > 0) {
                    // Rewinds an exhausted cursor to before the first row, so the loop's first
                    // moveToNext lands on row 0.
                    if (cursor.isAfterLast()) {
                        cursor.moveToPosition(-1);
                    }
                }
                while ((!cursor.isClosed()) && (cursor.moveToNext())) {
                    // Headers follow adjacent rows only: two rows in one month and one in the next
                    // give header, trip, trip, header, trip; if the query does not sort by this
                    // timestamp, a month can get several headers.
                    c.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("yavka_time_stamp")));

                    int tmpMonth = c.get(Calendar.MONTH);
                    int tmpYear = c.get(Calendar.YEAR);

                    // a new month section header starts whenever month or year changes
                    if (tmpMonth != month || tmpYear != year) {
                        month = tmpMonth;
                        year = tmpYear;
                        String monthName = months[month];
                        HistorySection section = new HistorySection(year, month, monthName);
                        trips.add(section);
                    }
                    Trip tmpTrip = Trip.getTrip(cursor, capitalTimeZone);
                    trips.add(tmpTrip);
                }
                // An empty cursor still ends here and yields an empty list.
                cursor.close();
            }
            return trips;
        }

        @Override
        protected void onPostExecute(List<DisplayableItem> result) {
            // Runs on the main thread, so swapping the adapter's data here is allowed.
            listItems = result;
            adapter.swapItems(listItems);
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to MyWidget with the ids of all its placed instances.
     */
    void updateWidget() {
        Intent intent = new Intent(getApplicationContext(), MyWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName widgetComponent = new ComponentName(getApplication(), MyWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        sendBroadcast(intent);
    }


    /**
     * Needs mActionMode non-null. When the toggle leaves nothing selected, finishing the mode runs
     * onDestroyActionMode, which clears mActionMode and the selections.
     */
    private void setSelection(final long id, int position) {
        adapter.toggleSelection(id, position);
        int count = adapter.getSelectedItemCount();
        String title = getString(R.string.selected_count) + " " + count;
        if (count != 0) {
            mActionMode.setTitle(title);
        } else {
            mActionMode.finish();
        }
    }

    @Override
    public void itemClick(long id, int position) {
        // In selection mode a click toggles the row instead of opening it.
        if (mActionMode != null) {
            setSelection(id, position);
        } else {
            Intent iEdit = new Intent(getApplicationContext(), EditTripActivity.class);
            iEdit.setAction(ACTION_EDIT);
            iEdit.putExtra("id", id);
            startActivityForResult(iEdit, 1);
        }
    }

    @Override
    public boolean longClick(long id, int position) {
        if (mActionMode != null) {
            // Already in selection mode: returns false and leaves the selection unchanged.
            return false;
        }
        // The mode must exist before setSelection, which sets its title or finishes it.
        mActionMode = toolbar.startActionMode(mActionModeCallback);
        setSelection(id, position);
        return true;
    }

    @Override
    public void itemClick(long id) {

    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.search_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_delete) {
                // The values are the row ids used in the delete below.
                SparseArray<Long> selectedItems = adapter.getSelectedItems();

                for (int i = 0; i < selectedItems.size(); i++) {
                    long val = selectedItems.valueAt(i);
                    getContentResolver().delete(
                            TrainContract.CommonTable.CONTENT_URI,
                            "_id =?", new String[]{String.valueOf(val)});
                    // Called inside the loop, so one broadcast goes out per deleted row.
                    updateWidget();
                }
                getData();
                // The count is read before mode.finish, whose callback clears the selections.
                String countOfDeleted = getString(R.string.deleted_rows) + selectedItems.size();
                Snackbar.make(coordinatorLayout,
                        countOfDeleted, Snackbar.LENGTH_SHORT).show();
                // Finishing triggers onDestroyActionMode, which resets the mode and the
                // selections.
                mode.finish();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            adapter.clearSelections();
        }
    };

}
