package ru.bellania.trainnote.activityandfragment.settings;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.HaulsListRecyclerAdapter;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Haul;

// Фрагмент CustomHaulListFragment реализует список сохраненных участков

public class CustomHaulListFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null only while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    private HaulsListRecyclerAdapter haulsListRecyclerAdapter; //Адаптер списка участков

    private List<Haul> hauls; //Список участков из БД

    private RecyclerView haulList; //RecyclerView для показа списка участков

    private AppCompatActivity mActivity;

    // **** Статический factory-метод для создания фрагмента CustomHaulListFragment ****
    public static CustomHaulListFragment newInstance() {
        return new CustomHaulListFragment();
    }


    // **** Методы, связанные с жизненным циклом фрагмента **** //


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_haul_list, container, false);


        //Устанавливаем для фрагмента режим меню
        this.setHasOptionsMenu(true);

        // Находим RecyclerView списка участков
        haulList = view.findViewById(R.id.hauls_list);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Получаем AppCompatActivity
        mActivity = ((AppCompatActivity) getActivity());


        // Присоединим Recycler к адаптеру
        // Создаем адаптер, передаем в него ArrayList
        ArrayList<Haul> haulArrayList = new ArrayList<>();
        haulsListRecyclerAdapter = new HaulsListRecyclerAdapter(haulArrayList);

        //Запускаем обработчик нажатия на RecyclerView
        haulsListRecyclerAdapter.setOnRecyclerClickListener(mListener);

        haulList.setAdapter(haulsListRecyclerAdapter);
        // и LayoutManager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        haulList.setLayoutManager(llm);

        // при этом данные будут всегда одинаковой размерности:
        haulList.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL);
        haulList.addItemDecoration(dividerItemDecoration);

        //заполняем лист данными
        updateListData();
    }

    //метод обновляет список участков из БД
    private void updateListData() {
        hauls = Haul.createHaulsList(getCursor(), mActivity);
        haulsListRecyclerAdapter.swapItems(hauls);
    }

    private Cursor getCursor() {
        return mActivity.getContentResolver()
                .query(TrainContract.Hauls.CONTENT_URI, null, null, null, null);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener or attaching fails at once with an
        // exception.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        //при возвращении фрагмента меняем ActionBar
        super.onResume();
        // получаем ActionBar
        ActionBar actionBar = mActivity.getSupportActionBar();

        // в заголовок "Участки"
        if (actionBar!=null) actionBar.setTitle("Участки");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {

        final MenuItem menuItem = menu.findItem(R.id.action_save);
        final MenuItem menuAdd = menu.findItem(R.id.action_add);
        final MenuItem menuStatAdd = menu.findItem(R.id.action_stat_add);

        menuAdd.setVisible(true);
        menuItem.setVisible(false);
        menuStatAdd.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }


    // Метод удаления участка по его id

    public void onDeleteItem(int itemId) {


        // При удалении участка, нужно спросить: Хотите удалить и поездки по этому участку?(+количество поездок n)
        // Иначе не выйдет удалить участок

        String[] projection = new String[]{"common_table._id"};
        String selection = "train_list.uchastok =?";
        String[] selectionArgs = new String[]{String.valueOf(itemId)};

        // Finds every trip on this haul so the user can confirm deleting them before the haul is
        // removed.
        Cursor cursor = mActivity.getContentResolver()
                .query(TrainContract.CommonTable.DELETE_CONTENT_URI,
                        projection, selection, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            int count = cursor.getCount();

            //показать диалоговое окно с предложением удалить поездки или нет
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("Будут удалены все поездки с этим участком? (" + count + ")");
            // The cursor stays open until a button or a cancel closes it, because the positive
            // action reads it later.
            builder.setPositiveButton("Да", (dialog, which) -> {
                dialog.dismiss();
                while (cursor.moveToNext()) {
                    int tripId = cursor.getInt(cursor.getColumnIndex("_id"));
                    Log.d("MyTag", "onDeleteItem: tripId " + tripId);
                    deleteTripById(tripId);
                    // Deleting the haul again on each row is repeated but leaves the same result,
                    // since the same rows are deleted each time.
                    deleteHaulById(itemId);
                    // RESULT_OK tells the activity's caller that trips were removed.
                    mActivity.setResult(Activity.RESULT_OK);
                    //Пересоздаем список участков с доступными поездками
                    hauls = Haul.createHaulsList(getCursor(), getActivity());
                    haulsListRecyclerAdapter.swapItems(hauls);
                }
                cursor.close();
            });
            builder.setNegativeButton("Отмена", (dialog, which) -> {
                cursor.close();
                dialog.dismiss();
            });
            // Back or a touch outside runs neither button, so the cursor is closed here then.
            builder.setOnCancelListener(dialog -> cursor.close());
            builder.show();
        } else {
            // With no trips the haul is deleted at once with no confirmation.
            if (cursor != null) cursor.close();
            deleteHaulById(itemId);
        }
    }

    /**
     * Deletes every station linked to the haul, including stations that other hauls also use.
     */
    private void deleteStationsByHaulId(int haulId) {
        SQLiteDatabase db;

        db = DBHelper.getInstance(mActivity.getApplicationContext()).getWritableDatabase();

        Cursor newCursor = db.rawQuery("SELECT DISTINCT station_id FROM station_on_haul " +
                "WHERE haul_id = ?", new String[]{String.valueOf(haulId)});

        if (newCursor.getCount() > 0) {
            while (newCursor.moveToNext()) {
                int stationId = newCursor.getInt(newCursor.getColumnIndex("station_id"));
                mActivity.getContentResolver()
                        .delete(
                                TrainContract.Stations.CONTENT_URI,
                                "_id = ?",
                                new String[]{String.valueOf(stationId)});
            }
        }
        newCursor.close();
    }

    private void deleteTripById(int id) {
        mActivity.getContentResolver().delete(TrainContract.CommonTable.CONTENT_URI,
                "_id =?", new String[]{String.valueOf(id)});
    }

    private void deleteHaulById(int haulId) {
        mActivity.getContentResolver().delete(TrainContract.Hauls.CONTENT_URI,
                "_id =?", new String[]{String.valueOf(haulId)});

        // The haul's station-on-haul rows are deleted with it so no link rows point to a missing
        // haul.
        mActivity.getContentResolver().delete(TrainContract.StationOnHaul.CONTENT_URI,
                "haul_id =?",
                new String[]{String.valueOf(haulId)});

        // Each delete reloads the list from the provider so the adapter matches the database.
        updateListData();
    }


    public interface OnFragmentInteractionListener {
        void onItemClick(int itemId);
        void onItemLongClick(int itemId);
    }
}
