package ru.bellania.trainnote.activityandfragment.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.activityandfragment.StationListDialogFragment;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Haul;
import ru.bellania.trainnote.model.Station;
import ru.bellania.trainnote.objectandbehavior.DialogClickItemListener;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.AppUtils;

// Фрагмент добавления и редактирования участка

public class CustomHaulEditFragment extends Fragment implements View.OnClickListener, OnListItemIdClickListener, DialogClickItemListener {

    public static final String ARG_ITEM_ID = "item_id";

    private Haul haul;
    private AppCompatActivity mActivity;
    /**
     * NEW marks a fragment opened without an existing haul; any other value is treated as the _id
     * of a row in "hauls".
     */
    private final int NEW = -1;
    /**
     * The id getInt returns when the item_id argument is absent. A zero id is treated like NEW
     * throughout, so a haul can only be edited when its id is neither -1 nor 0.
     */
    private final int NO_ITEM_ID = 0;

    private int mItemId = NEW;
    private int depotId;

    private MeizuTextInputEditText    haulStartEdit, //EditText начальной станции участка
            haulEndEdit, //EditText конечной станции участка
            haulLengthEdit, //EditText длина участка
            haulNameEdit, //EditText название участка
            haulLengthNormEdit, //EditText количество вагонов по норме
            haulWeightNormEdit; //EditText вес поезда по норме

    private TextView stationListLabel;
    private LinearLayout fromSp,//Вызов диалогового окна станций Отпр.
                         toSp; //Вызов диалогового окна станций Приб.

    /**
     * Zero means no station chosen yet; saveData inserts a new station row for either id still at
     * zero.
     */
    private long endId = 0,
            startId = 0;



    // Статичный метод для создания нового экземпляра класса CustomHaulEditFragment
    public static CustomHaulEditFragment newInstance() {
        return new CustomHaulEditFragment();
    }

    public static CustomHaulEditFragment newInstance(Bundle bundle) {
        CustomHaulEditFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }


    //---------------- Методы жизненого цикла фрагмента

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Проверим на наличие аргументов для фрагмента
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, so arguments without item_id open the
            // screen in add mode, not edit mode.
            mItemId = getArguments().getInt(ARG_ITEM_ID);
            // Without "depot_id" the haul is saved with depot_id 0.
            depotId = getArguments().getInt("depot_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Раздуваем view для этого фрагмента
        View view = inflater.inflate(R.layout.fragment_haul_edit, container, false);

        setHasOptionsMenu(true);

        // Связываем переменные с представлениями
        haulStartEdit = view.findViewById(R.id.edHaulStart);
        haulEndEdit = view.findViewById(R.id.edHaulEnd);
        haulLengthEdit = view.findViewById(R.id.edHaulLength);
        haulNameEdit = view.findViewById(R.id.edHaulName);
        haulLengthNormEdit = view.findViewById(R.id.edHaulLengthNorm);
        haulWeightNormEdit = view.findViewById(R.id.edHaulWeightNorm);
        stationListLabel = view.findViewById(R.id.listLabel);

        fromSp = view.findViewById(R.id.but_st_from);
        toSp = view.findViewById(R.id.but_st_to);

        //Назначение обработчика кнопкам выбора станций Отправления/Прибытия
        toSp.setOnClickListener(this);
        fromSp.setOnClickListener(this);

        // Возвращаем view
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar;
        if (mActivity != null) {
            // получаем ActionBar
             actionBar = mActivity.getSupportActionBar();

            // проверяем при создании View, если это новый участок,
            // то ставим в заголовок "Добавление участка"
            // иначе "Редактирование участка"
            // mItemId пришел в начале из аргументов фрагмента

            if (actionBar != null) {
                if (mItemId == NEW) {
                    actionBar.setTitle("Добавление участка");
                } else  actionBar.setTitle("Редактирование участка");
            }
        }

        Log.d("MyTag", "onCreateView: mItemId = " + mItemId);
        // The station picker buttons stay hidden until the haul exists, because the picker dialog
        // needs a haul id and the station-on-haul rows are written only after the haul insert.
        if (mItemId == 0 || mItemId == NEW) {

            Log.d("MyTag", "onCreateView: Новый участок");
            // если это добавление нового участка, то скрываем пока кнопки добавления станций
            // сначала нужно создать участок, а потом при обновлении данных
            // добавлять остальное
            fromSp.setVisibility(View.GONE);
            toSp.setVisibility(View.GONE);

        }

        //если это редактирование участка, то
        if (((mItemId != NEW) & (mItemId != NO_ITEM_ID))) {

            stationListLabel.setVisibility(View.VISIBLE);
            Log.d("MyTag", "onCreateView: Редактирование участка ");
            //Вызываем метод из этого фрагмента, который вернет нам участок
            haul = getHaul();

            //проверяем объект участка после обращения к БД
            if (haul != null) {
                //если все хорошо, то устанавливаем значения из БД в Edit-поля
                //название прежнее
                haulNameEdit.setText(haul.getHaulName());
                //сохраняем исходный ID станции и устанавлиыаем название станции
                startId = haul.getStFromId();
                // Text and ids are taken from the stored haul, so saveData keeps the same stations
                // unless the name typed matches another station.
                haulStartEdit.setText(haul.getStartStation().getStation());
                //тоже самое для конечной станции
                endId = haul.getStToId();
                haulEndEdit.setText(haul.getEndStation().getStation());
                //длина перегона
                haulLengthEdit.setText(String.valueOf(haul.getLengthOfHaul()));

                //нормы: вагоны и вес поезда
                haulLengthNormEdit.setText(String.valueOf(haul.getTrainLengthNorm()));
                haulWeightNormEdit.setText(String.valueOf(haul.getWeightNorm()));

                Log.d("MyTag",
                        "onCreateView: stId " + haul.getStartStation().getId()
                                + ", endId " + haul.getEndStation().getId());


                // The station list is a child fragment, so it is replaced inside this fragment's
                // container and shares its lifecycle.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fragmentContainer, CustomStationListFragment.newInstance(mItemId));
                ft.commit();

            } else {
                //Нужно вывести диалоговое окно и закрыть этот экран
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.attention);
                builder.setMessage("Ошибка чтения базы данных. Такого участка не существует");
                // The only button leaves the screen, so the user cannot stay on an edit form with
                // no haul behind it.
                builder.setPositiveButton(R.string.repair, (dialog, which) -> mActivity.onBackPressed());
                builder.create();
                builder.show();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        final MenuItem menuItem = menu.findItem(R.id.action_save);
        final MenuItem menuAdd = menu.findItem(R.id.action_add);
        final MenuItem menuStatAdd = menu.findItem(R.id.action_stat_add);

        //если не новый участок
        if (mItemId != NEW & mItemId != 0) {
            menuStatAdd.setVisible(true);
        } else {
            menuStatAdd.setVisible(false);
        }
        menuAdd.setVisible(false);
        menuItem.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    //При выборе на ActionBar
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_save) {
            // Вызываем метод сохранения данных об участке
            saveData();
        }

        if (id == R.id.action_stat_add) {
            // Вызываем фрагмент добавления станции
            CustomStationEditFragment fragment
                    = CustomStationEditFragment.newInstanceAdd(haul.getId());
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment, "AddStation")
                    .addToBackStack("AddStation").commit();
        }
        return super.onOptionsItemSelected(item);
    }


    // Метод getHaul() возвращает участок с id из аргументов фрагмента,
    // если такого участка нет, то вернется null
    private Haul getHaul() {
        SQLiteDatabase db = DBHelper.getInstance(getActivity()).getWritableDatabase();

        Cursor cursor = db.query("hauls", null, "_id = ?",
                new String[]{String.valueOf(mItemId)}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                haul = Haul.createFromCursor(cursor, getActivity());
            }
            cursor.close();
        }
        return haul;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Вызов диалога выбора станций Отпр/Приб
        String title = null;
        switch (id) {
            case R.id.but_st_from:
                title = "Станция отправления";
            // The from case falls through on purpose so both buttons share the dialog setup; the
            // title check keeps the from title.
            case R.id.but_st_to:
                if (title == null) title = "Станция прибытия";

                Bundle args = new Bundle();

                // The buttons are visible only in edit mode, where haul has been loaded, so
                // haul.getId() is available here.
                args.putInt("haul_id", haul.getId());
                args.putInt("view_id", view.getId());
                args.putString("title", title);
                StationListDialogFragment.newInstance(args)
                        .show(mActivity.getSupportFragmentManager(), "stations");
                break;
            case R.id.but_ok:
                saveData();
                break;
            case R.id.but_cancel:
                mActivity.onBackPressed();
                break;
        }
    }


    // Метод для сохранения участка
    private void saveData() {
        // Проверим на корректность введенных данных
        if (!checkInputData()) {
            return;
        }

        // Получим введенные данные
        String startSt = AppUtils.getTextFromEditable(haulStartEdit.getText());
        String endSt = AppUtils.getTextFromEditable(haulEndEdit.getText());
        int haulLength = AppUtils.getIntValueFromTextField(haulLengthEdit.getText());

        //Проверим есть ли такие станции в БД
        String[] projection = {"_id", "station"};
        Cursor cursorStations = mActivity.getContentResolver()
                .query(TrainContract.Stations.CONTENT_URI, projection, null, null, null);

        // A typed name that exactly matches an existing station reuses its _id; otherwise the id
        // from the loaded haul, or zero, stays.
        if (cursorStations != null) {
            while (cursorStations.moveToNext()) {
                String stBd = cursorStations.getString(
                        cursorStations.getColumnIndex("station"));
                int idBd = cursorStations.getInt(
                        cursorStations.getColumnIndex("_id"));

                if (startSt.equals(stBd)) {
                    Log.d("MyTag", "saveData: startid " + idBd);
                    startId = idBd;
                }
                if (endSt.equals(stBd)) {
                    Log.d("MyTag", "saveData: endid " + idBd);
                    endId = idBd;
                }
            }
            cursorStations.close();
        }

        ContentValues cv = new ContentValues();

        // Добавим новую станцию если небыло такой и сохраним ее ID
        // Сравниваем ID с нулем
        if (startId == 0) {
            //новой станции нет в БД
            cv.put("station", startSt);
            Uri uri = mActivity.getContentResolver()
                    .insert(TrainContract.Stations.CONTENT_URI, cv);
            // parseId reads the trailing number of the returned Uri, so insert must return a Uri
            // ending in the new row id.
            startId = (int) ContentUris.parseId(uri);
            // cv is reused for the haul values below, so it must be emptied to keep "station" out
            // of them.
            cv.clear();
        }

        if (endId == 0) {
            //новой станции нет в БД
            cv.put("station", endSt);
            Uri uri = mActivity.getContentResolver()
                    .insert(TrainContract.Stations.CONTENT_URI, cv);
            endId = (int) ContentUris.parseId(uri);
            cv.clear();
        }

        // ------------------Добавляем/обновляем участок с данными полученными раньше---------


        cv.put("haul", AppUtils.getTextFromEditable(haulNameEdit.
                getText()).isEmpty() ? AppUtils.getTextFromEditable(haulStartEdit.getText())
                + " - " + AppUtils.getTextFromEditable(haulEndEdit.getText()) :
                AppUtils.getTextFromEditable(haulNameEdit.getText()));
        cv.put("depot_id", depotId);
        cv.put("length_of_haul",
                AppUtils.getIntValueFromTextField(haulLengthEdit.getText()));
        cv.put("train_length_norm",
                AppUtils.getIntValueFromTextField(haulLengthNormEdit.getText()));
        cv.put("weight_norm",
                AppUtils.getIntValueFromTextField(haulWeightNormEdit.getText()));
        cv.put(TrainContract.Hauls.ST_FROM_ID, startId);
        cv.put(TrainContract.Hauls.ST_TO_ID, endId);

        // Если редактируется старый участок, то обновляем значения
        if (mItemId != NEW & mItemId != NO_ITEM_ID) {

            mActivity.getContentResolver().update(TrainContract.Hauls.CONTENT_URI,
                    cv, "_id =?", new String[]{String.valueOf(mItemId)});

        } else {
            // Если новый участок, то добавляем значения
            Uri uri = mActivity.getContentResolver()
                    .insert(TrainContract.Hauls.CONTENT_URI, cv);

            // The new haul id is needed next as haul_id for both station-on-haul rows.
            mItemId = (int) ContentUris.parseId(uri);
            cv.clear();

            //добавляем запись о станции начальной и конечной
            //для начальной
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            cv.put("station_id", startId);
            cv.put("haul_id", mItemId);
            // The start station sits at km 0 and the end station at km equal to the haul length,
            // for example 0 and 120 for a 120 km haul.
            cv.put("km", 0);
            ops.add(ContentProviderOperation.newInsert(TrainContract.StationOnHaul.CONTENT_URI)
                    .withValues(cv).build());
            cv.clear();
            //для конечной
            cv.put("station_id", endId);
            cv.put("haul_id", mItemId);
            cv.put("km", haulLength);
            ops.add(ContentProviderOperation.newInsert(TrainContract.StationOnHaul.CONTENT_URI)
                    .withValues(cv).build());
            //-- делаем пакет данных обновлений
            try {
                // Both station rows go in one batch; on failure only a log is written and the haul
                // row stays inserted.
                mActivity.getContentResolver().applyBatch(TrainContract.AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                Log.d("MyTag", "saveData: " + e.getMessage());
            }
        }

        Intent intent = mActivity.getIntent();
        String action = intent.getAction();
        // When opened with ACTIONNEW the caller waits for a result, so the activity is finished
        // with the same Intent instead of popping the back stack.
        if (action != null && action.equals(AppConfig.ACTION_NEW)) {
            //Если фрагмент открыт для получения результата,
            //то возвращаем результат в активити и закрываем ее
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();

        } else {
            // иначе возвращаемся назад по стеку
            mActivity.onBackPressed();
        }
    }


    // Метод checkInputData() проверит данные на корректность и возвратит true или false
    // если проверку поля не пройдут, то вылезет ошибка
    private boolean checkInputData() {
        boolean passed = true;
        if (AppUtils.getTextFromEditable(haulStartEdit.getText()).isEmpty()) {
            haulStartEdit.setError("Поле не должно быть пустым");
            passed = false;
        }
        if (AppUtils.getTextFromEditable(haulEndEdit.getText()).isEmpty()) {
            haulEndEdit.setError("Поле не должно быть пустым");
            passed = false;
        }
        if (AppUtils.getTextFromEditable(haulLengthEdit.getText()).isEmpty()) {
            haulLengthEdit.setError("Поле не должно быть пустым");
            passed = false;
        }

        // Filler text from the picker gets a prompt as its error, and the check fails so the
        // filler is not saved as a station name.
        if (AppUtils.getTextFromEditable(haulStartEdit.getText()).equals("Нет станций")) {
            haulStartEdit.setError("Добавьте станцию");
            passed = false;
        }

        if (AppUtils.getTextFromEditable(haulEndEdit.getText()).equals("Нет станций")) {
            haulEndEdit.setError("Добавьте станцию");
            passed = false;
        }
        return passed;
    }


    //Метод для обратного вызова диалоговых окон. Здесь обрабатывается ID нажатого
    //элемента в списке станций участка
    @Override
    public void onDialogItemClick(int viewId, int position, long idOfItem) {
        switch (viewId) {
            case R.id.but_st_from:
                haul.setStFromId((int) idOfItem);
                Station startSt = haul.getStationForId((int) idOfItem);
                haulStartEdit.setText(startSt.getStation());
                Station endSt = haul.getEndStation();
                // The haul length is recomputed as the km distance between the chosen stations,
                // for example |15 - 80| = 65.
                haulLengthEdit.setText(String.valueOf(Math.abs(startSt.getKm() - endSt.getKm())));
                break;

            case R.id.but_st_to:
                // The haul object is changed only in memory here; the ids written by saveData come
                // from matching the station names.
                haul.setStToId((int) idOfItem);
                Station endSt2 = haul.getStationForId((int) idOfItem);
                Station startSt2 = haul.getStartStation();
                haulEndEdit.setText(endSt2.getStation());
                haulLengthEdit.setText(String.valueOf(Math.abs(startSt2.getKm() - endSt2.getKm())));
                break;
        }
    }

    @Override
    public void itemClick(long idOfItem) { }
    @Override
    public void itemClick(long idOfItem, int viewId) { }
}
