/*
 * Computes a train's fuel consumption norm for a run over a haul, using rates read from an SQLite
 * database through Calculation. The user picks a haul and a locomotive series in two cursor-backed
 * spinners, and the series list is rebuilt for each haul. Each selection reloads the haul length,
 * getaway rate and idle rate. The calculate button reads the input fields, fills the shared Train
 * and shows the norm. When the fragment gets arguments it edits an existing train: the haul
 * spinner is hidden, the fields are preloaded from the bundle, and a save button returns the
 * train's bundle to the host activity. A checkbox shows manual fields whose text watchers keep the
 * specific-consumption field in step with weight and axles.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.objectandbehavior.MySpinner;
import ru.bellania.trainnote.util.AppUtils;

/**
 * Acts as its own click, spinner-selection and text-change listener, so every handler branches on
 * the view id, or for text changes on which editable changed.
 */
public class TrainWorkFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {
    private ScrollView scroll;
    private RelativeLayout layoutStopNorm;
    private RelativeLayout layoutIdle;
    private RelativeLayout layoutUdrEdit;
    private LinearLayout layoutUchLength;
    private MeizuTextInputEditText edIdleAnHour;
    private MeizuTextInputEditText edStations;
    private MeizuTextInputEditText edWeight;
    private MeizuTextInputEditText edOsi;
    private MeizuTextInputEditText edIdleTime;
    private MeizuTextInputEditText edUdrEdit;
    private CheckBox uchLengthEditCheck;
    private MeizuTextInputEditText edUchLength;
    private MeizuTextInputEditText edGetaway;
    private TextInputLayout edUdrInput;
    private TextView edResult;
    private Button btnSave;
    private MySpinner spnUch;
    private MySpinner spnSeria;
    /**
     * Haul length shared by the selection, manual-edit and calculation paths. It is overwritten
     * from the database on every spinner selection, and from edUchLength on calculate when manual
     * mode is checked.
     */
    private int uchLength;
    private TextView tCom;
    private TextView tCom2;
    private SQLiteDatabase sqdb;
    /**
     * Valid only between onAttach and onDetach, and used as the context for the spinner adapters.
     */
    private Context mContext;
    private int depotId;
    /**
     * Holds the train being entered or edited. It is filled from the arguments in edit mode,
     * updated by spinner selections and by calculate, and handed back as a bundle on save.
     */
    private Train train;
    private Calculation myCalc;
    /**
     * Captured in onActivityCreated, so the dialogs and the save result work only after that
     * callback has run.
     */
    private Activity mActivity;
    private Handler mHandler;
    /**
     * Keeps at most one decimal digit: 12.34 shows as "12.3" and 5.0 as "5".
     */
    private NumberFormat format = new DecimalFormat("0.#");

    public TrainWorkFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the depot id in a field rather than in arguments, so onCreateView takes the
     * no-arguments branch and shows the haul spinner.
     */
    public static TrainWorkFragment newInstance(int depotId) {
        TrainWorkFragment fragment = new TrainWorkFragment();
        fragment.setDepotId(depotId);
        return fragment;
    }

    /**
     * Passes the intent extras as arguments, which puts the fragment in edit mode. A null intent
     * leaves it in new-entry mode.
     */
    public static TrainWorkFragment newInstance(Intent intent) {
        TrainWorkFragment fragment = new TrainWorkFragment();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work, container, false);
        spnUch = view.findViewById(R.id.spnUchWork);
        TextView textLengthUch = view.findViewById(R.id.nameUch);
        spnSeria = view.findViewById(R.id.spnSeriaWork);
        edStations = view.findViewById(R.id.edStopNegraf);
        edWeight = view.findViewById(R.id.edWeightWork);
        edIdleAnHour = view.findViewById(R.id.edIdleAnHour);
        edOsi = view.findViewById(R.id.edOsi);
        edIdleTime = view.findViewById(R.id.edCommonIdleTime);
        edResult = view.findViewById(R.id.edResultWork);
        edGetaway = view.findViewById(R.id.edTroganie);
        edUdrEdit = view.findViewById(R.id.edUdr);
        edUdrInput = view.findViewById(R.id.edUdInput);
        layoutUchLength = view.findViewById(R.id.layoutUchLength);
        layoutUdrEdit = view.findViewById(R.id.layoutUdrEdit);
        layoutStopNorm = view.findViewById(R.id.layoutTroganie);
        layoutIdle = view.findViewById(R.id.layoutIdle);
        Button btnCalculate = view.findViewById(R.id.btnResultWork);
        uchLengthEditCheck = view.findViewById(R.id.button_uch_edit);
        edUchLength = view.findViewById(R.id.edUchLength);
        btnSave = view.findViewById(R.id.btnSaveWork);
        tCom = view.findViewById(R.id.textResult);
        tCom2 = view.findViewById(R.id.tCom2);
        scroll = view.findViewById(R.id.scroll);
        LinearLayout layoutIdleDesc = view.findViewById(R.id.but_idle);
        LinearLayout layoutUdrDesc = view.findViewById(R.id.help_udr);
        LinearLayout layoutTroganieDesc = view.findViewById(R.id.help_troganie);
        LinearLayout layoutProgrevDesc = view.findViewById(R.id.help_progrev);

        mHandler = new Handler();

        // Save stays hidden until a calculation has run in edit mode.
        btnSave.setVisibility(View.GONE);
        uchLengthEditCheck.setOnClickListener(this);
        train = new Train();
        Bundle bundle = getArguments();
        sqdb = DBHelper.getInstance(getActivity()).getWritableDatabase();
        // One Calculation instance, bound to the "udr_work" table, serves every rate lookup below.
        myCalc = new Calculation("udr_work", sqdb);
        if (bundle != null) {
            depotId = bundle.getInt("depot_id", 0);
        }
        // Only hauls for this depot are listed. The adapter needs the "_id" column that SELECT *
        // brings, and getSelectedItemId then returns that _id.
        String selectUch = "SELECT * FROM " + "available_haul_work" + " WHERE depot_id" + " = " + depotId + ";";
        Cursor cursorUch = sqdb.rawQuery(selectUch, null);
        // Created with no cursor and given one only after the listener is set, so the listener is
        // in place before any selection is reported.
        SimpleCursorAdapter adapterUch = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_item, null, new String[]{"haul"}, new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapterUch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnUch.setAdapter(adapterUch);
        spnUch.setOnItemSelectedListener(this);
        //Заполняем спиннер выбора участков работы
        adapterUch.swapCursor(cursorUch);

        //Расчет удельной нормы расхода и т.д.
        btnCalculate.setOnClickListener(this);

        layoutIdleDesc.setOnClickListener(this);
        layoutTroganieDesc.setOnClickListener(this);
        layoutProgrevDesc.setOnClickListener(this);
        layoutUdrDesc.setOnClickListener(this);
        if (bundle != null) {
            spnUch.setVisibility(View.GONE);
            textLengthUch.setVisibility(View.VISIBLE);
            depotId = bundle.getInt("depot_id", 0);
            train.setFromBundle(bundle);
            int trainHaulId = bundle.getInt("uchastok");
            // A non-zero manual flag means the train was saved with hand-entered values, which are
            // restored below.
            int flagEditUPC = train.getManualCalc();
            String weight;
            edStations.setText(String.valueOf(train.getStopsAmount()));
            edIdleTime.setText(String.valueOf(train.getCommonIdle()));
            spnUch.setSelectionById(trainHaulId);
            weight = bundle.getString("weight");
            edWeight.setText(weight);
            edOsi.setText(bundle.getString("os"));
            if (flagEditUPC != 0) {
                setHiddenFields(true);
                // Checks the box and runs onClick's checkbox branch, which writes the current
                // uchLength into edUchLength. The saved length is written after it so that it
                // wins.
                uchLengthEditCheck.performClick();
                edUchLength.setText(String.valueOf(train.getHaulLength()));
                uchLength = train.getHaulLength();
                edUdrEdit.setText(String.valueOf(train.getUdr()));
                // The stored getaway is shown as saved. setHaulData does not replace it while the
                // box is checked in edit mode.
                edGetaway.setText(format.format(train.getGetaway()));
            }
            // In edit mode the haul is shown as fixed text, with the start and end stations, in
            // place of the spinner.
            textLengthUch.setText(train.getStStartText() + " - " + train.getStEndText());
        } else {
            spnUch.setVisibility(View.VISIBLE);
            textLengthUch.setVisibility(View.GONE);
        }
        return view;
    }

    private void setHiddenFields(boolean flag) {
        if (flag) {
            layoutUchLength.setVisibility(View.VISIBLE);
            layoutUdrEdit.setVisibility(View.VISIBLE);
            layoutStopNorm.setVisibility(View.VISIBLE);
            layoutIdle.setVisibility(View.VISIBLE);
            // Listeners are attached only while the manual fields are visible, and removed when
            // they are hidden. Each is removed first, so repeated calls with true keep one copy.
            edUchLength.removeTextChangedListener(this);
            edWeight.removeTextChangedListener(this);
            edOsi.removeTextChangedListener(this);
            edUchLength.addTextChangedListener(this);
            edWeight.addTextChangedListener(this);
            edOsi.addTextChangedListener(this);
        } else {
            layoutUchLength.setVisibility(View.GONE);
            layoutUdrEdit.setVisibility(View.GONE);
            layoutStopNorm.setVisibility(View.GONE);
            layoutIdle.setVisibility(View.GONE);
            edUchLength.removeTextChangedListener(this);
            edWeight.removeTextChangedListener(this);
            edOsi.removeTextChangedListener(this);
        }
    }

    /**
     * Looks up the rates for the selected haul and series ids and fills the idle-per-hour and
     * getaway fields. Nothing changes when no data row is found.
     */
    private void setHaulData() {
        int haulId = (int) spnUch.getSelectedItemId();
        int lineId = (int) spnSeria.getSelectedItemId();

        Calculation.CalculationData calcData = myCalc.getCalculationData(haulId, lineId);

        if (calcData != null) {
            uchLength = calcData.getHaulLength();
            double getaway = calcData.getGetaway();
            // The getaway rate is scaled by 1000 before display, so 0.025 shows as "25".
            getaway = getaway * 1000;
            double idleAnHour = calcData.getIdle();
            edIdleAnHour.setText(format.format(idleAnHour));
            // A train being edited by hand keeps the getaway it was saved with.
            if (spnUch.getVisibility() == View.VISIBLE || !uchLengthEditCheck.isChecked()) edGetaway.setText(format.format(getaway));
        }
    }

    public void setDepotId(int depotId) {
        this.depotId = depotId;
    }

    //Прорабатываем выбор пункта спиннера
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners route here. A haul change rebuilds the series list first, so the series id
        // read by setHaulData belongs to the new haul.
        switch (parent.getId()) {
            case R.id.spnUchWork:
                setSeriaAdapter();
                setHaulData();
                if (uchLengthEditCheck.isChecked()) {
                    changeUdrFields();
                    // A train being edited keeps its own length, as its haul is fixed here.
                    if (spnUch.getVisibility() == View.VISIBLE) edUchLength.setText(String.valueOf(uchLength));
                }
                train.setTrainHaulId((int) id);
                break;
            case R.id.spnSeriaWork:
                train.setSeriaIdHead((int) id);
                setHaulData();
                if (uchLengthEditCheck.isChecked()) {
                    changeUdrFields();
                    // A train being edited keeps its own length, as its haul is fixed here.
                    if (spnUch.getVisibility() == View.VISIBLE) edUchLength.setText(String.valueOf(uchLength));
                }
                break;
        }
        // Runs for either spinner. It recomputes the haul length from the database, which
        // overwrites any length restored from the bundle, and refreshes the length label.
        setHaulData();
        uchLength = myCalc.getUchLength((int) spnUch.getSelectedItemId());
        tCom.setText(getString(R.string.length_area).concat(String.valueOf(uchLength)));
    }

    /**
     * Requeries the series available for the currently selected haul, then reselects the train's
     * series if it is in the new list.
     */
    private void setSeriaAdapter() {
        String[] columnsSer = new String[]{"line"};
        int[] columnIDsSer = new int[]{android.R.id.text1};
        // "_id" is selected explicitly because a cursor adapter requires that column, and its
        // value becomes the spinner's item id.
        String selectSer = "SELECT " + "_id" + ", " + "line"
                + " FROM " + "available_loc_work" + " WHERE haul_id = " + spnUch.getSelectedItemId() + ";";
        Cursor cursorSer = sqdb.rawQuery(selectSer, null);
        SimpleCursorAdapter adapterSer = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_item,
                null, columnsSer, columnIDsSer, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapterSer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSeria.setAdapter(adapterSer);
        spnSeria.setOnItemSelectedListener(this);
        adapterSer.swapCursor(cursorSer);
        spnSeria.setSelectionById(train.getSeriaIdHead());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // Dispatches the calculate, save, manual-mode checkbox and help-panel clicks.
        switch (v.getId()) {
            case (R.id.btnResultWork):
                // Empty numeric fields are set to "0" before parsing, so the parse calls below
                // never see an empty string.
                if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edWeight.getText()))) {
                    edWeight.setText(String.valueOf(0));
                } else edWeight.setError(null);

                if (AppUtils.getTextFromEditable(edOsi.getText()).isEmpty()) {
                    edOsi.setText(String.valueOf(0));
                }
                // An axle count of exactly "0" stops the calculation before anything is parsed or
                // stored, because it is a divisor in the per-axle load.
                if (AppUtils.getTextFromEditable(edOsi.getText()).equals("0")) {
                    edOsi.setError("Не должно быть 0");
                    return;
                } else edOsi.setError(null);

                if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edStations.getText())))
                    edStations.setText(String.valueOf(0));

                if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edIdleTime.getText())))
                    edIdleTime.setText(String.valueOf(0));

                if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edIdleAnHour.getText())))
                    edIdleAnHour.setText(String.valueOf(0));

                // Integer fields are parsed with parseInt, so weight and axles must be whole
                // numbers. Stops and idle time are parsed as doubles and stored truncated to int.
                int weight = Integer.parseInt(AppUtils.getTextFromEditable(edWeight.getText()));
                double CalcIdleHour = Double.parseDouble(AppUtils.getTextFromEditable(edIdleAnHour.getText()));
                double CalcStations = Double.parseDouble(AppUtils.getTextFromEditable(edStations.getText()));
                double CalcCommonIdle = Double.parseDouble(AppUtils.getTextFromEditable(edIdleTime.getText()));
                // The getaway rate is the one shown in the edGetaway field, which the user may edit.
                double CalcGetaway = AppUtils.getDoubleValueFromTextField(edGetaway.getText());
                int os = Integer.parseInt(AppUtils.getTextFromEditable(edOsi.getText()));
                //заполняем масив для сохранения в бд
                train.setWeight(AppUtils.getTextFromEditable(edWeight.getText()));
                train.setOs(String.valueOf(os));
                train.setStopsAmount((int) CalcStations);
                train.setCommonIdle((int) CalcCommonIdle);
                train.setIdleAnHour(CalcIdleHour);
                train.setGetaway(CalcGetaway);
                // A length typed in manual mode takes the place of the haul's length.
                if (uchLengthEditCheck.isChecked()) {
                    uchLength = AppUtils.getIntValueFromTextField(edUchLength.getText());
                    train.setHaulLength(uchLength);
                }
                //Вызываем метод для расчета удельной нормы расхода.
                double res = myCalc.getUdr("udr_work", Integer.parseInt(train.getWeight()), os, (int) spnUch.getSelectedItemId(), (int) spnSeria.getSelectedItemId());
                // Shows the haul length and the specific consumption rounded to two decimals. In
                // manual mode the length is the typed one.
                tCom.setText(getString(R.string.length_area).concat(String.valueOf(uchLength))
                        .concat(getString(R.string.comma)).concat(getString(R.string.ud_rashod))
                        .concat(String.valueOf(Calculation.round(res, 2))).concat(getString(R.string.comma)));

                //считаем расход на трогание: количество остановок, умноженное на вес/1000 и на расход на трогание
                double razgon = CalcStations * weight / 1000 * CalcGetaway; // (station_amount)* weight/1000*getaway
                //считаем расход на простой
                double idle = myCalc.getIdle(CalcCommonIdle, spnSeria.getSelectedItemId(), CalcIdleHour);
                // The razgon term is computed in double: 3 stops, 4500 t and a rate of 20 give 3 ×
                // 4500 / 1000 × 20 = 270. It is passed to finalCalc with the idle term, and
                // norm_value and the other literal arguments are zero.
                double norm_value = 0;
                //Считаем итоговую норму расхода, кг
                double fuelNorm = myCalc.finalCalc(Integer.parseInt(AppUtils.getTextFromEditable(edWeight.getText())),
                        res, uchLength, idle, razgon, 0, norm_value, 0.0);
                // The norm is shown rounded to whole units, but the train stores the unrounded
                // value.
                edResult.setText(String.valueOf(Calculation.round(fuelNorm, 0)));
                //Устанавливаем среднюю нагруженность на одну ось в т/ось
                tCom2.setText(getString(R.string.nagr_os).concat(String.valueOf(myCalc.getSrOsi(weight, os)))
                        .concat(getString(R.string.comma)).concat(getString(R.string.razgon)).concat(String.valueOf(razgon))
                        .concat(" расход на простой = " + idle));
                //запоминаем нрму расхода, для добавления в бд
                train.setFuelNorm(String.valueOf(fuelNorm));
                //Показываем кнопку сохранить

                btnSave.setOnClickListener(this);
                // The save button and the auto-scroll are only offered in edit mode. The scroll is
                // delayed 300 ms so the newly visible button is laid out before scrolling to the
                // bottom.
                if (getArguments() != null) {
                    btnSave.setVisibility(View.VISIBLE);
                    Runnable mRunnable = () -> scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    mHandler.postDelayed(mRunnable, 300L);
                }
                break;
            case R.id.btnSaveWork:
                // Returns the train's full bundle to the activity that opened this screen with
                // RESULT_OK and closes it.
                Intent intent = new Intent();
                intent.putExtras(train.getBundle());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
                break;
            case R.id.help_udr:
                showMessage(getString(R.string.help_udr_message));
                break;
            case R.id.help_troganie:
                showMessage(getString(R.string.help_troganie_message));
                break;
            case R.id.help_progrev:
                showMessage(getString(R.string.help_progrev_message));
                break;
            case R.id.button_uch_edit:
                // Toggles the manual fields and their watchers. When turned on, it fills the
                // specific consumption and the current haul length into the editable fields.
                boolean flag = ((CheckBox) v).isChecked();
                setHiddenFields(flag);
                if (flag) {
                    changeUdrFields();
                    edUchLength.setText(String.valueOf(uchLength));
                }
                break;
            case R.id.but_idle:
                showMessage("Включает в себя: время простоя на стоянках," +
                        " время от начала приемки ТПС до отправления и время от прибытия до сдачи ТПС, в минутах");
                break;
        }
    }

    /**
     * Shows a cancelable dialog with the text only and no buttons, so it is dismissed by tapping
     * outside or pressing back.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message)
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * Recomputes the specific consumption for the current weight, axles and selections, and puts
     * the per-axle load into the field's hint.
     */
    private void changeUdrFields() {

        // The non-short-circuit & evaluates all three checks. Any empty field, or an axle count of
        // "0", leaves the fields unchanged.
        if (!AppUtils.getTextFromEditable(edOsi.getText()).isEmpty() & !AppUtils.getTextFromEditable(edWeight.getText()).isEmpty() & !AppUtils.getTextFromEditable(edOsi.getText()).equals("0")) {
            int weight = 0;
            int os = 0;
            try {
                weight = Integer.parseInt(AppUtils.getTextFromEditable(edWeight.getText()));
                os = Integer.parseInt(AppUtils.getTextFromEditable(edOsi.getText()));
            } catch (NumberFormatException e) {
                // On a parse failure the weight is reset to 0, and the axle count stays at
                // whatever value was parsed before the failure.
                weight = 0;
            }
            edUdrInput.setHint("Уд расход  " + "при " + myCalc.getSrOsi(weight, os) + " т/ось");
            double udr = myCalc.getUdr("udr_work", weight, os, (int) spnUch.getSelectedItemId(), (int) spnSeria.getSelectedItemId());
            edUdrEdit.setText(String.valueOf(Calculation.round(udr, 2)));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A length edit only refreshes the length label. Weight and axle edits recompute the
        // specific consumption, and these watchers are attached only in manual mode.
        if (s == edUchLength.getEditableText()) {
            tCom.setText(getString(R.string.length_area).concat(" ").concat(s.toString()));
        } else {
            changeUdrFields();
        }
    }
}
