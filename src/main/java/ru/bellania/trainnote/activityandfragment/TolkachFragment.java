/*
 * Computes a fuel norm for a pusher locomotive. The user picks a pusher haul, filtered by depot,
 * and a locomotive series from database-backed spinners, then enters mass, stops, idle and getaway
 * values. The calculate button reads the haul length and rate for that pair from udr_pusher and
 * the section count from the locomotive content provider, then shows the result. The mode comes
 * from the factory or from the "state" argument. In edit mode (1) the fields are prefilled from
 * the Train built from the arguments. In edit and choose modes (1, 3) a save button returns that
 * Train to the host activity. Views are bound in onCreateView, and onActivityCreated opens the
 * database, fills the Train, builds the adapters and only then applies the mode.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.objectandbehavior.MySpinner;
import ru.bellania.trainnote.util.AppUtils;

public class TolkachFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    // Используемые элементы разметки

    private MySpinner spnUch, spnSeria;
    private Button btnSave;
    private TextView result, tCom;
    private MeizuTextInputEditText edMass, edStop, edTroganie, edCommonIdle, edIdleAnHour;
    private ScrollView scroll;

    // Данные для расчёта
    private Activity mActivity;
    private Calculation myCalc;
    private SQLiteDatabase sqdb;
    /**
     * uchIdFromParent is non-zero only in edit mode when the Train carries a haul id, and it gates
     * both myCalc creation and setHaulData. depotId of 0 means no depot was set through
     * setDepotId. mState selects the mode handled in switchState and onClick.
     */
    private int uchIdFromParent = 0, depotId, mState;
    /**
     * A getaway of 0 means none is known yet. setHaulData loads it from Calculation only in that
     * case, so a stored or already loaded value is never replaced by a later series change.
     */
    private double gateaway = 0.0;
    private Train train;

    /**
     * No arguments bundle is set here, so getArguments is null, the Train stays empty and the mode
     * stays 0 (new).
     */
    public static TolkachFragment newInstance(int depotId) {
        TolkachFragment fragment = new TolkachFragment();
        fragment.setDepotId(depotId);
        return fragment;
    }

    /**
     * Static initialization of TolkachFragment
     *
     * @param intent - intent with arguments
     */
    public static TolkachFragment newInstance(Intent intent) {
        TolkachFragment fragment = new TolkachFragment();

        //Put intent arguments to bundle and set bundle as fragment arguments
        Bundle args = new Bundle();
        // Every intent extra becomes an argument. The mode is then taken from a "state" extra in
        // onCreate, or stays 0 if there is none.
        args.putAll(intent.getExtras());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static initialization of TolkachFragment
     *
     * @param state  - fragment mode
     * @param bundle - fragment arguments
     */
    public static TolkachFragment newInstance(int state, Bundle bundle) {
        TolkachFragment fragment = new TolkachFragment();
        // With a null bundle the state is not stored either, so the fragment runs in mode 0 with
        // no arguments.
        if (bundle != null) {
            fragment.setArguments(bundle);
            fragment.setState(state);
        }

        return fragment;
    }

    private void setState(int mState) {
        this.mState = mState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host puts the state into the arguments as well, so a recreated fragment keeps it.
        if (getArguments() != null) mState = getArguments().getInt("state", mState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tolkach, container, false);

        spnUch = view.findViewById(R.id.spnUchTolk);
        spnSeria = view.findViewById(R.id.spnSeriaTolk);
        Button btnResult = view.findViewById(R.id.btnResultTolk);
        edMass = view.findViewById(R.id.edMassTolk);
        edCommonIdle = view.findViewById(R.id.edIdleTime);
        edIdleAnHour = view.findViewById(R.id.edIdleAnHour);
        edStop = view.findViewById(R.id.edStop);
        edTroganie = view.findViewById(R.id.edTroganie);
        result = view.findViewById(R.id.textResult);
        tCom = view.findViewById(R.id.tCom);
        btnSave = view.findViewById(R.id.btnSaveTolk);
        // Hidden until a calculation succeeds in mode 1 or 3.
        btnSave.setVisibility(View.GONE);
        scroll = view.findViewById(R.id.scroll);

        LinearLayout butIdle = view.findViewById(R.id.but_idle);
        LinearLayout helpTrog = view.findViewById(R.id.help_trog);
        LinearLayout helpTroganie = view.findViewById(R.id.help_troganie);
        LinearLayout helpProgrev = view.findViewById(R.id.help_progrev);

        // Слушатели

        btnResult.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        helpTrog.setOnClickListener(this);
        helpTroganie.setOnClickListener(this);
        helpProgrev.setOnClickListener(this);
        butIdle.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        // This single connection is shared by both spinner queries, by the Calculation made in
        // switchState and by the query in onClick.
        sqdb = DBHelper.getInstance(mActivity).getWritableDatabase();

        //Get fragment arguments
        Bundle args = getArguments();

        //Create new instance of Train
        train = new Train();
        // depotId from the arguments is used only when setDepotId did not already set a non-zero
        // value.
        if (args != null) {

            //Fill Train data from bundle
            train.setFromBundle(args);

            //Get Depot id from arguments
            if (depotId == 0)
                depotId = args.getInt("depot_id", 0);
        }

        // Both adapters must exist before switchState, because edit mode selects spinner items by
        // id.
        setupHaulAdapter();
        setupSerialAdapter();
        switchState();
    }

    private void switchState() {
        switch (mState) {
            //New mode
            case 0:
                break;

            //Edit mode
            case 1:
                //Fill ui
                int stTolkStartId = train.getStTolkStartId();
                int seriaIdHead = train.getSeriaIdHead();
                uchIdFromParent = train.getTrainHaulId();

                // The same non-zero haul check guards setHaulData in onItemSelected, so myCalc is
                // never used there without being created here.
                if (uchIdFromParent != 0)
                    myCalc = new Calculation("udr_cargo", sqdb);

                // A positive stored getaway is copied into gateaway, which stops setHaulData from
                // overwriting it with the database value.
                if (train.getGetaway() > 0)
                    gateaway = train.getGetaway();

                if (stTolkStartId != 0)
                    spnUch.setSelectionById(stTolkStartId);

                // Changing the series selection can reach onItemSelected, which then fills the
                // getaway field through setHaulData.
                if (seriaIdHead != 0)
                    spnSeria.setSelectionById(seriaIdHead);

                edMass.setText(train.getWeight());
                edStop.setText(String.valueOf(train.getStopsAmount()));
                edCommonIdle.setText(String.valueOf(train.getCommonIdle()));
                // When no getaway was stored this shows 0.0 until setHaulData replaces it.
                edTroganie.setText(String.valueOf(gateaway));
                edIdleAnHour.setText(String.valueOf(train.getIdleAnHour()));
                break;

            //Read only mode
            case 2:
                break;

            //Choose mode
            case 3:
                break;

            //Custom mode
            case 4:
                break;
            default:
                break;
        }
    }

    private void setupSerialAdapter() {
        // The spinner item id is this _id. onClick uses it both as the line value in the udr query
        // and as the _id in the locomotive table query.
        String rawQuery = "SELECT _id, line FROM available_loco_push;";
        Cursor loco = sqdb.rawQuery(rawQuery, null);

        SimpleCursorAdapter adapterSerial = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null, new String[]{"line"}, new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapterSerial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSeria.setAdapter(adapterSerial);
        spnSeria.setOnItemSelectedListener(this);
        adapterSerial.swapCursor(loco);
    }

    private void setupHaulAdapter() {
        // Only pusher hauls whose parent haul belongs to depotId are listed, and each item id is
        // haul_pusher._id.
        String rawQuery = "SELECT haul_pusher._id, haul_pusher.haul_push FROM haul_pusher JOIN hauls ON haul_pusher.haul_id = hauls._id WHERE depot_id = " + depotId + ";";
        Cursor hauls = sqdb.rawQuery(rawQuery, null);

        SimpleCursorAdapter adapterUch = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null, new String[]{"haul_push"}, new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapterUch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnUch.setAdapter(adapterUch);
        spnUch.setOnItemSelectedListener(this);
        // swapCursor leaves an old cursor open. onDestroyView therefore calls changeCursor(null),
        // which closes the cursor set here.
        adapterUch.swapCursor(hauls);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapters are built again with the next view, so their cursors are closed here.
        ((SimpleCursorAdapter) spnUch.getAdapter()).changeCursor(null);
        ((SimpleCursorAdapter) spnSeria.getAdapter()).changeCursor(null);
    }

    /**
     * Both spinners report here. Only the series spinner with a haul from the parent triggers a
     * getaway lookup.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        //Load getaway data when the locomotive series changes and the haul came from the parent
        if (parent.getId() == R.id.spnSeriaTolk && uchIdFromParent != 0) setHaulData();
    }

    /**
     * Set getaway data to the gateway edit text
     */
    private void setHaulData() {

        //Check if we have a data
        if (gateaway == 0) {

            //get selected locomotive id
            int locoId = (int) spnSeria.getSelectedItemId();

            //find data for current locomotive and haul
            Calculation.CalculationData data = myCalc.getCalculationData(uchIdFromParent, locoId);

            // The value from the haul and series pair is multiplied by 1000 before it is shown.
            // With no matching data, gateaway stays 0 and a later series change tries again.
            if (data != null) gateaway = data.getGetaway() * 1000;

        }

        //Set getaway data
        edTroganie.setText(Calculation.format.format(gateaway));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The depot id lives only in this field and not in the arguments.
     */
    public void setDepotId(int depotId) {
        this.depotId = depotId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnResultTolk:
                // A mass of zero or less marks the field with an error and stops the calculation.
                double mass = AppUtils.getDoubleValueFromTextField(edMass.getText());

                //Check mass field
                if (mass <= 0) {
                    edMass.setError(getString(R.string.not_zero_field));
                    return;
                } else
                    edMass.setError(null);

                // Both ids come from the current spinner selections. If no row matches, haul
                // length and rate stay 0, and only the idle and getaway terms add to the result.
                String udrQuery = "SELECT udr, haul_length FROM udr_pusher JOIN haul_pusher ON udr_pusher.haulpush_id = haul_pusher._id WHERE line = " + (int) spnSeria.getSelectedItemId() + " AND haul_pusher._id = " + (int) spnUch.getSelectedItemId();
                Cursor udr = sqdb.rawQuery(udrQuery, null);

                //create cursor to get locomotive data from content provider
                String[] projection = {"sections"};
                String selection = "_id = ?";
                String[] selectionArgs = {String.valueOf(spnSeria.getSelectedItemId())};

                //Query loco table from content provider
                Cursor locoCursor = mActivity.getContentResolver().query(TrainContract.LocoTable.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);

                // If several rows match, the loop leaves the values of the last row.
                int haulLength = 0, ud = 0, sections = 0;

                while (udr.moveToNext()) {
                    haulLength = udr.getInt(udr.getColumnIndex("haul_length"));
                    ud = udr.getInt(udr.getColumnIndex("udr"));
                }

                udr.close();

                // A null cursor shows a toast but does not stop the calculation. The section count
                // stays 0, which zeroes the mass term.
                if (locoCursor == null)
                    Toast.makeText(getContext(), "Не удалось поулчить количество секций", Toast.LENGTH_SHORT).show();
                else {
                    while (locoCursor.moveToNext()) {
                        sections = locoCursor.getInt(locoCursor.getColumnIndex("sections"));
                    }

                    locoCursor.close();
                }

                double idleMin = AppUtils.getDoubleValueFromTextField(edCommonIdle.getText());
                double idleAnHour = AppUtils.getDoubleValueFromTextField(edIdleAnHour.getText());
                double getaway = AppUtils.getDoubleValueFromTextField(edTroganie.getText());
                // Only half of the entered stops count toward getaway use.
                double stopsOn2 = AppUtils.getDoubleValueFromTextField(edStop.getText()) / 2;
                // Idle use is minutes converted to hours times the hourly rate, rounded to 0
                // places. For example, 90 minutes at 20 per hour gives 1.5 × 20 = 30.
                double idle = Calculation.round((idleMin / 60) * idleAnHour, 0);

                tCom.setText(String.format("%s%s%s%s%s%s", getString(R.string.length_area), " " + haulLength, ", " + getString(R.string.ud_rashod), " " + ud, ", Расход на простой = ", " " + idle));

                // Mass term plus idle plus getaway per counted stop, rounded to 2 places. For
                // example, mass 4000, length 20, rate 50 and 2 sections give 2000 × 20 × 50 /
                // 10000 × 2 = 400. Adding idle 30 and getaway 500 × (4 / 2) = 1000 gives 1430.
                result.setText(String.valueOf(Calculation.round((mass / 2) * haulLength * ud / 10000 * sections + idle + getaway * stopsOn2, 2)));

                //Show save button if we are in edit or choose mode
                if (mState == 1 || mState == 3) {
                    // The button is shown only after a valid result exists, so save always reads a
                    // computed value.
                    btnSave.setVisibility(View.VISIBLE);
                    btnSave.setOnClickListener(this);
                    // Posting waits for the layout pass, so btnSave.getBottom() reflects the
                    // button that has just been made visible.
                    scroll.post(() -> scroll.smoothScrollTo(0, btnSave.getBottom()));
                }
                break;

            case R.id.btnSaveTolk:
                // The fuel norm is read back from the result text, so it is the last value
                // calculated. The spinner ids are stored as they are currently selected.
                train.setFuelNorm(result.getText().toString());
                train.setWeight(AppUtils.getTextFromEditable(edMass.getText()));
                train.setStTolkStartId((int) spnUch.getSelectedItemId());
                train.setSeriaIdHead((int) spnSeria.getSelectedItemId());
                train.setStopsAmount(AppUtils.getIntValueFromTextField(edStop.getText()));
                train.setIdleAnHour(AppUtils.getDoubleValueFromTextField(edIdleAnHour.getText()));
                train.setCommonIdle(AppUtils.getIntValueFromTextField(edCommonIdle.getText()));
                train.setGetaway(AppUtils.getDoubleValueFromTextField(edTroganie.getText()));
                Intent intent = new Intent();
                intent.putExtras(train.getBundle());
                // The updated Train travels back as the result extras, and the activity closes
                // right after.
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
                break;
            // Each help row shows its own string resource in a dialog.
            case R.id.help_trog:

                // Инструкция на экран
                String message = getString(R.string.help_trog_message);
                showMessage(message);
                break;
            case R.id.help_troganie:
                message = getString(R.string.help_troganie_message);
                showMessage(message);
                break;
            case R.id.help_progrev:
                message = getString(R.string.help_progrev_message);
                showMessage(message);
                break;
            default:
        }


    }

    /**
     * Builds a plain dialog the user can dismiss with back or an outside touch, with no buttons.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message)
                .setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
