/*
 * Builds a RecyclerView of stations, taking its source from haulId, which onCreate reads from the
 * fragment arguments. onCreateView sets up one delegate manager that holds both station rows and
 * letter-header rows, and hands MainAdapter the list from getStations once. Station clicks go to
 * the parent fragment only when it implements OnListItemIdClickListener. The action bar title is
 * set only when there is no parent fragment.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.adapters.delegate.StationItemDelegate;
import ru.bellania.trainnote.adapters.delegate.StationSectionDelegate;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Station;
import ru.bellania.trainnote.model.StationOnHaul;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.StationSection;

// Фрагмент CustomStationListFragment показывает станции участка (по порядку км),
// а без участка (haulId = 0) - все станции по алфавиту с разделами по первой букве

public class CustomStationListFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    private static final String ARG_HAUL_ID = "haul_id";

    /**
     * Zero means the full station table. It is also the value when no arguments were given,
     * because the field is then never assigned.
     */
    private int haulId;

    // **** Статический factory-метод для создания фрагмента CustomStationListFragment ****
    public static CustomStationListFragment newInstance(int haulId) {
        // Passing haulId through arguments instead of a constructor lets it survive when the
        // system recreates the fragment with the no-argument constructor.
        CustomStationListFragment fragment = new CustomStationListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HAUL_ID, haulId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built without newInstance. haulId then stays 0
        // and the alphabetical list with sections is shown.
        if (getArguments() != null) {
            haulId = getArguments().getInt(ARG_HAUL_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_list, container, false);
        RecyclerView stationList = view.findViewById(R.id.stations_list);

        // Нажатия на станцию получает родительский фрагмент (экран участка), если он их принимает
        OnListItemIdClickListener listener = getParentFragment() instanceof OnListItemIdClickListener
                ? (OnListItemIdClickListener) getParentFragment() : null;

        // MainAdapter asks this manager which delegate fits each item, so one list can mix Station
        // rows and StationSection headers.
        AdapterDelegatesManager<List<DisplayableItem>> delegatesManager = new AdapterDelegatesManager<>();
        delegatesManager.addDelegate(new StationItemDelegate(requireActivity(), listener));
        delegatesManager.addDelegate(new StationSectionDelegate(requireActivity()));

        stationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        stationList.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL));
        // The list is loaded once, synchronously, when the view is created. Later database changes
        // appear only after the view is built again.
        stationList.setAdapter(new MainAdapter(getStations(), delegatesManager));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Заголовок ставим только если список открыт как отдельный экран
        if (getParentFragment() == null) {
            ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            if (actionBar != null) actionBar.setTitle("Станции");
        }
    }

    // Метод возвращает список станций для показа
    private List<DisplayableItem> getStations() {
        List<Station> stations = new ArrayList<>();
        Cursor cursor;
        // For a haul, the helper's cursor order is kept as is, and no sorting or sections follow.
        if (haulId != 0) {
            cursor = StationOnHaul.getStationListCursor(DBHelper.getInstance(getActivity()), haulId);
        } else {
            // Only the _id and station columns are requested, so Station.createFromCursor gets
            // just these two from this query.
            cursor = requireActivity().getContentResolver().query(TrainContract.Stations.CONTENT_URI,
                    new String[]{"_id", "station"}, null, null, null);
        }
        // A null cursor gives an empty list. For haulId 0 that means an empty item list with no
        // section headers.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                stations.add(Station.createFromCursor(cursor));
            }
            cursor.close();
        }
        if (haulId != 0) {
            // The stations are copied into a new List<DisplayableItem>, because a List<Station>
            // cannot be returned as that type.
            return new ArrayList<>(stations);
        }

        // Все станции - по алфавиту, перед каждой новой первой буквой - раздел
        Collator collator = Collator.getInstance(new Locale("ru"));
        // A Russian Collator orders names by language rules rather than raw char values. Null
        // names count as empty, so they sort before every non-empty name.
        Collections.sort(stations, (s1, s2) -> collator.compare(getName(s1), getName(s2)));
        List<DisplayableItem> items = new ArrayList<>();
        // letter starts as null, so the first station always opens a section.
        String letter = null;
        for (Station station : stations) {
            String name = getName(station);
            // Empty or null names go under "#". For example, the sorted names Абакан, азов, Бор
            // become [А, Абакан, азов, Б, Бор], because "а" upper-cased joins the "А" header.
            String first = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
            // A header is added only when a station's first letter differs from the previous
            // station's first letter.
            if (!first.equals(letter)) {
                letter = first;
                items.add(new StationSection(letter));
            }
            items.add(station);
        }
        return items;
    }

    /**
     * Maps a null name to "", so neither the comparator nor substring ever sees null.
     */
    private static String getName(Station station) {
        return station.getStation() == null ? "" : station.getStation();
    }
}
