/*
 * Edits the trip's station list passed in as arguments. items holds the stations that remain, and
 * rows mirrors it for the adapter, so each removal is made at the same index in both lists. Time
 * changes are written straight into the StationIdleItem objects. Removed stations with a nonzero
 * id are collected in deletedItems. Saving sends both lists as the "station_edit" result and then
 * goes back; cancel goes back without sending anything.
 */
package ru.bellania.trainnote.tracker;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.adapters.OnLongListItemClickListener;
import ru.bellania.trainnote.adapters.delegate.StationIdleItemDelegate;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.StationIdleItem;
import ru.bellania.trainnote.util.AppConfig;

/**
 * Правка списка станций поездки: нажатие на время прибытия или отправления меняет его, долгое
 * нажатие на название удаляет станцию. "Сохранить" отдаёт оба списка результатом "station_edit".
 */
public class StationIdleEditorFragment extends Fragment implements OnListItemIdClickListener, OnLongListItemClickListener {

    /**
     * The station list from the arguments. Removals and time changes are made on it directly.
     */
    private ArrayList<StationIdleItem> items;
    /**
     * Removed stations whose id is nonzero, returned with the result next to the remaining ones.
     */
    private ArrayList<StationIdleItem> deletedItems;
    /**
     * The list the adapter shows. It must stay index-aligned with items, because clicks report
     * adapter positions that are then used on items.
     */
    private final List<DisplayableItem> rows = new ArrayList<>();
    private ListDelegationAdapter<List<DisplayableItem>> adapter;

    public StationIdleEditorFragment() {
    }

    public static StationIdleEditorFragment newInstance(Bundle arguments) {
        StationIdleEditorFragment fragment = new StationIdleEditorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = requireArguments().getParcelableArrayList("idle_station_list");
        deletedItems = requireArguments().getParcelableArrayList("deleted_idle_station_list");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_idle_editor, container, false);
        RecyclerView list = view.findViewById(R.id.station_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ListDelegationAdapter<>(new StationIdleItemDelegate(requireActivity(), this, this));
        // Cleared first because onCreateView runs again whenever the view is recreated, and this
        // field would otherwise be filled twice.
        rows.clear();
        rows.addAll(items);
        adapter.setItems(rows);
        list.setAdapter(adapter);
        view.findViewById(R.id.button_ok).setOnClickListener(v -> {
            Bundle result = new Bundle();
            result.putParcelableArrayList("idle_station_list", items);
            result.putParcelableArrayList("deleted_idle_station_list", deletedItems);
            getParentFragmentManager().setFragmentResult("station_edit", result);
            // The result is set before going back, so the activity's "station_edit" listener gets
            // it.
            requireActivity().onBackPressed();
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(v -> requireActivity().onBackPressed());
        return view;
    }

    /**
     * Clicks that give only an id are not used; the overload with view and position does the work.
     */
    @Override
    public void itemClick(long id) {
    }

    @Override
    public void itemClick(long viewId, int position) {
        if (viewId == R.id.time_arrival || viewId == R.id.time_departure) {
            editTime(viewId == R.id.time_arrival, items.get(position));
        }
    }

    @Override
    public boolean longClick(long viewId, int position) {
        if (viewId == R.id.station_name) {
            // Removing by the same position from items and rows keeps them aligned. For example,
            // deleting position 1 of three stations leaves two in each list.
            StationIdleItem item = items.remove(position);
            // A station with id 0 is dropped without being recorded in deletedItems.
            if (item.getId() != 0) {
                deletedItems.add(item);
            }
            rows.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Times are set in the capital time zone, on the day already stored, or today when unset.
     */
    private void editTime(boolean arrival, StationIdleItem item) {
        long time = arrival ? item.getTimeArrival() : item.getTimeDeparture();
        Calendar calendar = Calendar.getInstance(AppConfig.getCapitalTimeZone(requireContext()));
        // A time of 0 or less counts as unset, so the calendar keeps the current moment in that
        // zone. For example, an unset departure picked as 14:30 becomes today at 14:30:00.000.
        if (time > 0) {
            calendar.setTimeInMillis(time);
        }
        // The last argument, true, selects 24-hour mode.
        new TimePickerDialog(requireContext(), (picker, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (arrival) {
                item.setTimeArrival(calendar.getTimeInMillis());
            } else {
                item.setTimeDeparture(calendar.getTimeInMillis());
            }
            adapter.notifyDataSetChanged();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
}
