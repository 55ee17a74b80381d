/*
 * Presents a dialog for entering or editing a station name. The dialog pre-fills the name and
 * lists the stations already stored for the given haul, ordered by km. onAttach keeps the host
 * activity and context, which onCreate uses to build the list adapter and load the stations, and
 * onCreateDialog uses to build the AlertDialog around that adapter. Tapping a listed station
 * copies its name into the edit field. OK publishes the typed name and the original item position
 * as a fragment result on the parent fragment manager.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.adapters.delegate.StationIdleListItemDelegate;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.Station;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

public class InputNameDialogFragment extends DialogFragment implements OnListItemIdClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String HAUL_ID = "haul_id";
    public static final String ITEM_NAME = "item_name";
    public static final String ITEM_POSITION = "item_position";

    private DBHelper dbHelper;

    /**
     * Set in onAttach before onCreate and onCreateDialog use them; the cast throws
     * ClassCastException if the host is not an AppCompatActivity.
     */
    private AppCompatActivity activity;
    private Context context;
    private String name = "";
    private int itemPosition = 0;
    /**
     * Stays null until onCreateDialog inflates the view, which is why itemClick checks it first.
     */
    private EditText nameEditText;

    /**
     * Created in onCreate with an empty list, so the dialog can attach it even when no haul
     * stations are loaded.
     */
    private MainAdapter adapter;

    /**
     *
     * @param haulId - Id of the haul this station belongs
     * @param name - name of the station to edit
     * @param itemPosition - position of the edited item to return back to adapter
     * @return - new DialogFragment
     */
    static DialogFragment newInstance(long haulId, String name, int itemPosition) {
        DialogFragment f = new InputNameDialogFragment();

        Bundle args = new Bundle();
        args.putLong(HAUL_ID, haulId);
        args.putString(ITEM_NAME, name);
        args.putInt(ITEM_POSITION, itemPosition);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdapterDelegatesManager<List<DisplayableItem>> delegatesManager = new AdapterDelegatesManager<>();
        // Passing this as the listener routes taps on station rows to itemClick.
        delegatesManager.addDelegate(new StationIdleListItemDelegate(activity, this));
        adapter = new MainAdapter(new ArrayList<>(), delegatesManager);

        // Stays 0 when no arguments are present, which onCreate treats as a new haul with no
        // stations to list.
        long haulId = 0;

        dbHelper = DBHelper.getInstance(context);

        Bundle bundle = getArguments();
        if (bundle != null) {
            haulId = bundle.getLong(HAUL_ID, 0);
            name = bundle.getString(ITEM_NAME, "");
            itemPosition = bundle.getInt(ITEM_POSITION, 0);
        }

        //  If this is an existing haul - put stations of this haul to list, else do nothing
        if (haulId > 0) adapter.swapItems(getItemList(haulId));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null root because the AlertDialog, not a parent view, hosts this layout.
        View v = inflater.inflate(R.layout.dialog_new_station, null);

        nameEditText = v.findViewById(R.id.folderName);
        nameEditText.setText(name);

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);   // не изменяется размер списка
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // The position is copied into an effectively final local so the OK lambda can capture it.
        int position = this.itemPosition;

        builder.setTitle("Станция");
        builder.setView(v);
        // The result is sent only from OK; the empty Cancel handler just lets the dialog dismiss
        // itself.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String newName = nameEditText.getText().toString();
            sendResult(newName, position);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });

        return builder.create();
    }

    private void sendResult(String newName, int position) {
        Bundle result = new Bundle();
        result.putString("station_name", newName);
        result.putInt("station_position", position);
        // A listener registered on the same fragment manager under "input_name_request_key"
        // receives "station_name" and "station_position".
        getParentFragmentManager().setFragmentResult("input_name_request_key", result);
    }

    /**
     * Обработчик кликов на станции
     * При нажатии на название станции - подставляем во всплывающее окно
     *
     * @param pos - позиция элемента в списке, на который нажали
     */
    @Override
    public void itemClick(long pos) {
        if (nameEditText != null) {
            // The cast to Station holds because the adapter is filled only from getItemList, which
            // creates only Station objects.
            Station station = (Station) adapter.getAdapterData().get((int) pos);
            nameEditText.setText(station.getStation());
        }
    }

    /**
     * Возвращает список станций для диалогового окна
     * @param haulId - ID состава
     * @return - Возвращаем список элементов в виде объектов Station
     */
    private List<DisplayableItem> getItemList(long haulId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<DisplayableItem> stationList = new ArrayList<>();

        //Выбираем станции для этого состава
        String query = "SELECT haul, station, _id FROM station_with_haul"
                + " WHERE haul_id = " + haulId + " ORDER BY km ASC";
        Cursor c = db.rawQuery(query, null);
        if (c != null) {
            while(c.moveToNext()) {
                stationList.add(Station.createFromCursor(c));
            }
            c.close();
        }
        return stationList;
    }

    @Override
    public void itemClick(long pos, int clickID) {
    }
}
