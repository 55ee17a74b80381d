package ru.bellania.trainnote.activityandfragment.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.util.AppUtils;

// Фрагмент добавления станции на участок

public class CustomStationEditFragment extends Fragment {

    private static final String ARG_HAUL_ID = "haul_id";

    private int haulId;

    private MeizuTextInputEditText stationNameEdit, //EditText название станции
            stationKmEdit; //EditText километр станции на участке

    // Статичный метод для создания фрагмента добавления станции на участок haulId
    public static CustomStationEditFragment newInstanceAdd(int haulId) {
        CustomStationEditFragment fragment = new CustomStationEditFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HAUL_ID, haulId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            haulId = getArguments().getInt(ARG_HAUL_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_edit, container, false);
        setHasOptionsMenu(true);
        stationNameEdit = view.findViewById(R.id.edStationName);
        stationKmEdit = view.findViewById(R.id.edStationKm);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle("Добавление станции");
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        menu.findItem(R.id.action_save).setVisible(true);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.action_stat_add).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Метод сохраняет станцию (новую или уже имеющуюся в БД с тем же названием) на участке
    private void saveData() {
        if (!checkInputData()) {
            return;
        }
        String name = AppUtils.getTextFromEditable(stationNameEdit.getText());
        int km = AppUtils.getIntValueFromTextField(stationKmEdit.getText());

        long stationId = 0;
        Cursor cursor = requireActivity().getContentResolver().query(TrainContract.Stations.CONTENT_URI,
                new String[]{"_id"}, "station = ?", new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stationId = cursor.getLong(0);
            }
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        if (stationId == 0) {
            cv.put("station", name);
            Uri uri = requireActivity().getContentResolver().insert(TrainContract.Stations.CONTENT_URI, cv);
            stationId = ContentUris.parseId(uri);
            cv.clear();
        }

        cv.put("station_id", stationId);
        cv.put("haul_id", haulId);
        cv.put("km", km);
        requireActivity().getContentResolver().insert(TrainContract.StationOnHaul.CONTENT_URI, cv);

        // Возвращаемся к экрану участка
        getParentFragmentManager().popBackStack();
    }

    // Метод проверяет, что обязательные поля заполнены
    private boolean checkInputData() {
        boolean passed = true;
        if (AppUtils.getTextFromEditable(stationNameEdit.getText()).isEmpty()) {
            stationNameEdit.setError("Поле не должно быть пустым");
            passed = false;
        }
        if (AppUtils.getTextFromEditable(stationKmEdit.getText()).isEmpty()) {
            stationKmEdit.setError("Поле не должно быть пустым");
            passed = false;
        }
        return passed;
    }
}
