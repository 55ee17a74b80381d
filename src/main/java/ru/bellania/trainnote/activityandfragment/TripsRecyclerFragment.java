/*
 * Shows one of two lists inside MainActivity, chosen by the section argument: section 0 lists
 * trips under month headers and has a button to add a trip, and section 1 lists history rows under
 * year headers. A CursorLoader queries the content provider, then a background task walks the
 * cursor and builds a flat list of header and item objects, which replaces the adapter's data and
 * hides the progress bar. A long click starts a contextual action mode on the toolbar, in which
 * taps toggle selection. Choosing delete in that mode removes the selected rows, reloads the lists
 * and updates the widget.
 */
package ru.bellania.trainnote.activityandfragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.brandongogetap.stickyheaders.StickyLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import ru.bellania.trainnote.adapters.delegate.HistoryItemDelegate;
import ru.bellania.trainnote.adapters.delegate.HistorySectionDelegate;
import ru.bellania.trainnote.adapters.delegate.TripItemDelegate;
import ru.bellania.trainnote.adapters.delegate.TripSectionDelegate;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Trip;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.HistoryItem;
import ru.bellania.trainnote.model.delegatemodel.HistorySection;
import ru.bellania.trainnote.model.delegatemodel.TripSection;
import ru.bellania.trainnote.objectandbehavior.EmptyRecyclerView;
import ru.bellania.trainnote.util.AppConfig;

/**
 * Acts as its own loader callbacks and as the click listener handed to the item delegates, so
 * every list event comes back to this fragment.
 */
public class TripsRecyclerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnListItemIdClickListener, OnLongListItemClickListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Loader ids, also stored in contentLoader so that DataLoader knows which kind of rows the
     * cursor holds.
     */
    private static final int DAYS_LOADER = 1;
    private static final int MONTHS_LOADER = 2;

    private EmptyRecyclerView recyclerView;
    private MainAdapter adapter;
    private FloatingActionButton fab;
    private CoordinatorLayout coordinatorLayout;
    private DataLoader dataLoader;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private android.view.ActionMode mActionMode;
    /**
     * Starts empty when the adapter is built, and is then replaced by each finished DataLoader
     * result.
     */
    private List<DisplayableItem> listItems;
    /**
     * Passed to Trip.getTrip when each trip row is converted.
     */
    private TimeZone capitalTimeZone;
    /**
     * Month names from resources, passed to the section and history item builders; they stay null
     * if there was no activity when they were read.
     */
    private String[] months;

    /**
     * Set only in onActivityCreated, so update and restartLoader must not run before it.
     */
    private int contentLoader;
    /**
     * Stays 0, the trips list, when no arguments were given.
     */
    private int section = 0;

    /**
     * Contextual mode for multi-select delete; the floating button is hidden while the mode is
     * active and shown again when it ends.
     */
    private android.view.ActionMode.Callback mActionModeCallback = new android.view.ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.search_delete, menu);
            fab.hide();
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // The menu is never changed after creation, so there is nothing to redraw.
            return false; // Return false if nothing is done.
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_delete) {
                // Values are row ids of the checked items; the keys are not used here.
                SparseArray<Long> items = adapter.getSelectedItems();
                if (getActivity() != null) {
                    for (int i = 0; i < items.size(); i++) {
                        long itemId = items.valueAt(i);
                        ContentResolver resolver = getActivity().getContentResolver();
                        // Rows are deleted one id at a time, and the reload and widget update run
                        // after each deletion, so selecting three rows triggers three reloads.
                        resolver.delete(TrainContract.CommonTable.CONTENT_URI, "_id =?", new String[]{String.valueOf(itemId)});
                        restartLoader();
                        ((MainActivity) getActivity()).updateWidget();
                    }
                    // Whatever fragment the activity returns from getFragment is reloaded as well,
                    // when there is one.
                    TripsRecyclerFragment f = ((MainActivity) getActivity()).getFragment();
                    if (f != null) {
                        f.restartLoader();
                    }
                    // The count is appended straight to the string, so deleting 2 rows shows the
                    // deleted_rows text followed by 2.
                    Snackbar.make(coordinatorLayout, getString(R.string.deleted_rows)
                            + items.size(), Snackbar.LENGTH_SHORT).show();
                }
                // Finishing runs onDestroyActionMode, which clears the selection and shows the
                // button again; this happens even when the fragment has no activity.
                mode.finish();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Cleared so that the next long click starts a fresh mode instead of reusing a
            // finished one.
            mActionMode = null;
            adapter.clearSelections();
            fab.show();
        }
    };

    /**
     * Marks the current loader's data as stale so it queries again; the loader must already exist
     * from initLoader.
     */
    public void update() {
        getLoaderManager().getLoader(contentLoader).onContentChanged();
    }


    public static TripsRecyclerFragment newInstance() {
        return new TripsRecyclerFragment();
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TripsRecyclerFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle, which onCreate reads back.
        TripsRecyclerFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public TripsRecyclerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before the view is created, because onCreateView picks the layout from it.
        if (getArguments() != null) {
            section = getArguments().getInt(ARG_SECTION_NUMBER, 0);
        }

        capitalTimeZone = AppConfig.getCapitalTimeZone(getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each section has its own layout with its own list and empty-view ids; any other section
        // gets no view.
        if (section == 0) {
            return inflater.inflate(R.layout.fragment_trips_list_recycler, container, false);
        } else if (section == 1) {
            return inflater.inflate(R.layout.fragment_trips_list_recycler2, container, false);
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            months = getActivity().getResources().getStringArray(R.array.months);
        }

        setHasOptionsMenu(true);

        // These views are looked up in the activity's layout, not in this fragment's view.
        coordinatorLayout = getActivity().findViewById(R.id.main_content);
        toolbar = getActivity().findViewById(R.id.my_toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        listItems = new ArrayList<>();
        AdapterDelegatesManager<List<DisplayableItem>> delegatesManager
                = new AdapterDelegatesManager<>();
        // The trips list passes this fragment twice, once as the tap listener and once as the
        // long-click listener.
        if (section == 0) {
            contentLoader = DAYS_LOADER;
            delegatesManager.addDelegate(new TripItemDelegate(getLayoutInflater(), this, this));
            delegatesManager.addDelegate(new TripSectionDelegate(getLayoutInflater()));
            adapter = new MainAdapter(listItems, delegatesManager);
            recyclerView = getActivity().findViewById(R.id.recyclerView);
            recyclerView.setEmptyView(getActivity().findViewById(R.id.emptyView));

            fab = getActivity().findViewById(R.id.fab);
            // Only the trips section wires up the button; the history section leaves it alone.
            fab.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), EditTripActivity.class);
                intent.setAction(AppConfig.ACTION_NEW);
                // TRIP_EDIT_REQUEST_CODE identifies a new trip created from this button when the
                // result comes back.
                startActivityForResult(intent, AppConfig.TRIP_EDIT_REQUEST_CODE);
            });
        } else if (section == 1) {
            contentLoader = MONTHS_LOADER;
            delegatesManager.addDelegate(new HistoryItemDelegate(getLayoutInflater(), this));
            delegatesManager.addDelegate(new HistorySectionDelegate(getLayoutInflater()));
            adapter = new MainAdapter(listItems, delegatesManager);
            recyclerView = getActivity().findViewById(R.id.recyclerView2);
            recyclerView.setEmptyView(getActivity().findViewById(R.id.emptyView2));
        }
        // The sticky-headers layout manager is handed the adapter so it can ask which items are
        // headers.
        StickyLayoutManager layoutManager = new StickyLayoutManager(getActivity(), adapter);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        progressBar = getActivity().findViewById(R.id.progressBarMain);
        // Stays visible until DataLoader posts its first result.
        progressBar.setVisibility(View.VISIBLE);

        recyclerView.setAdapter(adapter);

        // If a loader with this id already exists, initLoader reuses it rather than querying
        // again.
        getLoaderManager().initLoader(contentLoader, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when there is no activity or the id matches neither loader.
        CursorLoader cursorLoader = null;
        if (getActivity() != null) {
            switch (id) {
                case DAYS_LOADER:
                    Uri uri = TrainContract.CommonTable.COMMON_CONTENT_URI;
                    cursorLoader = new CursorLoader(getActivity(), uri, null, null, null, null);
                    break;
                case MONTHS_LOADER:
                    // Sorting by year keeps equal years next to each other, so getHistoryData adds
                    // one header per year; the trips query gives no sort order and relies on the
                    // provider's.
                    cursorLoader = new CursorLoader(getActivity(), TrainContract.HistoryTable.CONTENT_URI, null, null, null, "year DESC");
                    break;
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Cancelling with interruption keeps onPostExecute from running for the older task, so a
        // stale list cannot overwrite a newer one.
        if (dataLoader != null && dataLoader.getStatus() != AsyncTask.Status.FINISHED) {
            dataLoader.cancel(true);
        }
        dataLoader = new DataLoader();
        // The cursor stays owned by the loader and is not closed here.
        dataLoader.execute(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    private List<DisplayableItem> getTripData(Cursor cursor) {
        List<DisplayableItem> data = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int previousMonth = -1;
        int previousYear = -1;
        // The loader may deliver the same cursor again after an earlier pass left it past the last
        // row, so it is rewound to before the first row.
        if (cursor.getCount() > 0 && cursor.isAfterLast()) {
            cursor.moveToPosition(-1);
        }
        // Closed is checked on every step because the loader may close the cursor while this runs
        // off the main thread.
        while ((!cursor.isClosed() && cursor.moveToNext())) {
            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("yavka_time_stamp")));
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            // Month and year are compared together, so the same month in a different year still
            // starts a new header. Two rows in one month followed by one row in the next month
            // give: header, trip, trip, header, trip.
            if (month != previousMonth || year != previousYear) {
                data.add(TripSection.getSection(getActivity(), months, month, year));
                previousMonth = month;
                previousYear = year;
            }
            data.add(Trip.getTrip(cursor, capitalTimeZone));
        }

        return data;
    }

    private List<DisplayableItem> getHistoryData(Cursor cursor) {
        List<DisplayableItem> data = new ArrayList<>();
        int currentYear;
        int previousYear = -1;
        if (cursor.getCount() > 0 && cursor.isAfterLast()) {
            cursor.moveToPosition(-1);
        }
        // Unlike the trips walk, this loop does not check whether the cursor has been closed.
        while (cursor.moveToNext()) {
            currentYear = cursor.getInt(cursor.getColumnIndex("year"));
            // Year values 2024, 2024, 2023 give: header 2024, item, item, header 2023, item.
            if (currentYear != previousYear) {
                data.add(new HistorySection(String.valueOf(currentYear)));
                previousYear = currentYear;
            }
            data.add(HistoryItem.getHistoryItem(cursor, months));
        }

        return data;
    }


    /**
     * Toggles one row; when nothing is left selected, the action mode ends instead of showing a
     * title.
     */
    private void setSelection(long id, int position) {
        adapter.toggleSelection(id, position);
        int count = adapter.getSelectedItemCount();
        String title = getString(R.string.selected_count) + " " + count;

        if (count != 0) {
            // The title reads as the selected_count text, a space, then the number, so 2 selected
            // rows shows that text followed by 2.
            mActionMode.setTitle(title);
        } else {
            mActionMode.finish();
        }
    }

    @Override
    public void itemClick(long id, int position) {
        // While the action mode is active, a tap selects the row instead of opening it.
        if (mActionMode != null) {
            setSelection(id, position);
        } else {
            if (getActivity() != null)
                ((MainActivity) getActivity()).itemClick(id, position);
        }
    }

    /**
     * This variant is forwarded to the activity directly and never toggles selection, even while
     * the action mode is active.
     */
    @Override
    public void itemClick(long id) {
        if (getActivity() != null)
            ((MainActivity) getActivity()).itemClick(id);
    }

    @Override
    public boolean longClick(long id, int position) {
        // Only the first long click starts the mode; later ones just toggle selection.
        if (mActionMode == null) {
            mActionMode = toolbar.startActionMode(mActionModeCallback);
        }
        setSelection(id, position);
        return true;
    }


    /**
     * Builds the display list off the main thread from the loaded cursor and hands it to the
     * adapter.
     */
    private class DataLoader extends AsyncTask<Cursor, Void, List<DisplayableItem>> {

        @Override
        protected List<DisplayableItem> doInBackground(Cursor... cursor) {
            // Only the first open, non-null cursor is used; the result is null when there is none
            // or contentLoader matches neither id.
            for (Cursor c : cursor) {
                if (c != null && !c.isClosed()) {
                    switch (contentLoader) {
                        case DAYS_LOADER:
                            return getTripData(c);
                        case MONTHS_LOADER:
                            return getHistoryData(c);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DisplayableItem> data) {
            // The field is replaced by the new list object rather than being filled in place.
            listItems = data;
            adapter.swapItems(listItems);
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(data);
        }
    }

    /**
     * Unlike update, this throws away the current loader and creates a new one through
     * onCreateLoader.
     */
    void restartLoader() {
        getLoaderManager().restartLoader(contentLoader, null, this);
    }
}
