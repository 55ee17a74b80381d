/*
 * Collects a cargo train's parameters and computes its fuel norm, in one of four FuelHostActivity
 * modes taken from the "state" argument. onCreateView binds the views, and onActivityCreated opens
 * the database, builds a Train from the arguments and hands off to loadDataForState. The spinner
 * modes fill their adapters from database queries and a CursorLoader, and spinner selections and
 * text watchers update derived fields on the shared Train and on uchLength and haulTolkLength. The
 * custom modes hide the spinners and take typed values instead. The result button validates the
 * inputs and computes the norm through Calculation, and in the edit modes the save button returns
 * the Train bundle to the host activity and finishes it.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.Haul;
import ru.bellania.trainnote.model.StationOnHaul;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.objectandbehavior.MySpinner;
import ru.bellania.trainnote.util.AppUtils;

/**
 * One instance serves as loader callbacks, spinner listener, click listener and text watcher, and
 * each callback tells its sources apart by view id, loader id or Editable identity.
 */
public class TrainCargoFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener,
        View.OnClickListener, TextWatcher {

    /**
     * Identifies the pusher-locomotive loader both in initLoader and in the loader callbacks; it
     * is the only loader this fragment starts.
     */
    private static final int LOCO_PUSH_LOADER = 3;
    /**
     * scaLoco feeds the head series spinner from a per-haul query, scaHaul feeds the haul spinner,
     * and scaLocoPush feeds the back series spinner from the loader. All three are created with a
     * null cursor, which is swapped in later.
     */
    private SimpleCursorAdapter scaLoco, scaHaul, scaLocoPush;
    private SQLiteDatabase sqdb;
    private DBHelper db;
    private Activity mActivity;
    private TextView tCom, tCom2, edResult;
    private TextInputLayout edUdrInput;
    private MeizuTextInputEditText edMass, edOsi, edStations, edStartWithTolk, edCommonIdle, edTroganie;
    private MeizuTextInputEditText edIdleAnHour, edBack, edHead, edUdrEdit, edHaulLength, edTolkLength;
    /**
     * uchLength holds the last parsed haul length; haulTolkLength comes from the tolk station
     * spinners through Calculation in the spinner modes, or from edTolkLength in the custom modes.
     * Both are shown in tCom and read by the result step.
     */
    private int uchLength, haulTolkLength;
    private CheckBox manualCheckBox, tolkCheckBox;
    private RelativeLayout layoutStartNorm, layoutIdle, layoutUdrEdit, cardStopTolk;
    private LinearLayout layoutUchLength, manualContainer, headContainer, backContainer,
            tolkLengthContainer,spnSerialContainer, spnSerialBackContainer, spnStStartContainer, spnStEndContainer, cardTolk;
    private MySpinner spnSerial, spnSerialBack, spnUch, spnStStart, spnStEnd;
    private TextView nameUch, nameUchLabel;
    private Calculation myCalc;
    private ScrollView scroll;
    private Button btnSave;
    /**
     * Built from the fragment arguments, it carries every value read and written here; its bundle
     * goes back to the host on save and into the saved instance state.
     */
    private Train train;
    /**
     * depotId filters the haul query. mState picks the mode and stays -1 without arguments, which
     * matches no case in loadDataForState, so no adapters are set up.
     */
    private int depotId = 0, mState = -1;
    /**
     * Lazily filled cache of the haul_view rows, built on the first getHaulById call and kept for
     * the fragment's life.
     */
    private List<Haul> haulList;

    /**
     * The bundle must carry the Train fields plus "depot_id" and "state", which onActivityCreated
     * reads.
     */
    public static TrainCargoFragment newInstance(Bundle b) {
        TrainCargoFragment fragment = new TrainCargoFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and listeners here; data loading waits for onActivityCreated, where the
        // activity and the arguments are available.
        View view = inflater.inflate(R.layout.fragment_gruz, container, false);

        spnUch = view.findViewById(R.id.spnHaul);
        nameUch = view.findViewById(R.id.nameUch);
        nameUchLabel = view.findViewById(R.id.nameUchLable);
        spnStStart = view.findViewById(R.id.spnStStartTolk);
        spnStEnd = view.findViewById(R.id.spnStTolkEnd);
        tolkCheckBox = view.findViewById(R.id.tolk_check);
        cardTolk = view.findViewById(R.id.tolk_card);
        cardStopTolk = view.findViewById(R.id.layoutTrogTolk);
        spnSerialBack = view.findViewById(R.id.spnSeriaIdBack);
        spnSerial = view.findViewById(R.id.spnSeriaHead);
        layoutUchLength = view.findViewById(R.id.layoutUchLength);
        layoutUdrEdit = view.findViewById(R.id.layoutUdrEdit);
        layoutStartNorm = view.findViewById(R.id.layoutTroganie);
        layoutIdle = view.findViewById(R.id.layoutIdle);
        edHaulLength = view.findViewById(R.id.edUchLength);
        edUdrEdit = view.findViewById(R.id.edUdr);
        edTroganie = view.findViewById(R.id.edTroganie);
        manualCheckBox = view.findViewById(R.id.button_uch_edit);
        edMass = view.findViewById(R.id.edWeight);
        edIdleAnHour = view.findViewById(R.id.edIdleAnHour);
        edOsi = view.findViewById(R.id.edOsi);
        edStations = view.findViewById(R.id.edStop);
        edStartWithTolk = view.findViewById(R.id.edStopTolk);
        edCommonIdle = view.findViewById(R.id.edIdleTime);

        edUdrInput = view.findViewById(R.id.edUdInput);
        edResult = view.findViewById(R.id.edResult);
        Button btnResult = view.findViewById(R.id.btnResult);
        LinearLayout helpUdr = view.findViewById(R.id.help_udr);
        LinearLayout helpIdle = view.findViewById(R.id.but_idle);
        LinearLayout helpTrog = view.findViewById(R.id.help_trog);
        LinearLayout helpTrogTolk = view.findViewById(R.id.help_trog_tolk);
        LinearLayout helpTroganie = view.findViewById(R.id.help_troganie);
        LinearLayout helpProgrev = view.findViewById(R.id.help_progrev);
        headContainer = view.findViewById(R.id.headContainer);
        backContainer = view.findViewById(R.id.backContainer);
        tolkLengthContainer = view.findViewById(R.id.tolkLengthContainer);
        edHead = view.findViewById(R.id.edHead);
        edBack = view.findViewById(R.id.edBack);
        edTolkLength = view.findViewById(R.id.edTolkLength);
        manualContainer = view.findViewById(R.id.manual_container);
        spnSerialContainer = view.findViewById(R.id.spnSeriaContainer);
        spnSerialBackContainer = view.findViewById(R.id.spnBackContainer);
        spnStStartContainer = view.findViewById(R.id.spnStStartContainer);
        spnStEndContainer = view.findViewById(R.id.spnStEndContainer);

        btnSave = view.findViewById(R.id.btnSave);

        tCom = view.findViewById(R.id.tCom);
        tCom2 = view.findViewById(R.id.tCom2);



        scroll = view.findViewById(R.id.scroll_gruz);

        // Every help panel and the result button go to the single onClick switch, which shows a
        // dialog or runs the calculation.
        helpUdr.setOnClickListener(this);
        helpIdle.setOnClickListener(this);
        helpTrog.setOnClickListener(this);
        helpTrogTolk.setOnClickListener(this);
        helpTroganie.setOnClickListener(this);
        helpProgrev.setOnClickListener(this);
        btnResult.setOnClickListener(this);

        // The save button stays hidden until a result is computed in an edit mode, and the tolk
        // card stays hidden until the tolk box is checked.
        btnSave.setVisibility(View.GONE);
        cardTolk.setVisibility(View.GONE);

        // The checkboxes use click listeners, so performClick in fillTrainFields both toggles a
        // box and runs the same onClick code a user tap would.
        tolkCheckBox.setOnClickListener(this);
        manualCheckBox.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        db = DBHelper.getInstance(mActivity);
        // This single writable database is used by the raw queries here and by Calculation.
        sqdb = db.getWritableDatabase();

        // Calculation is bound to the "udr_cargo" table, the same table getUdr and the series
        // query use.
        myCalc = new Calculation("udr_cargo", sqdb);

        Bundle b = getArguments();
        train = new Train(b);

        if (b != null) {

            // Missing keys fall back to depot 0 and state -1.
            depotId = b.getInt("depot_id", 0);
            mState = b.getInt("state", -1);
        }

        loadDataForState(mState);
    }

    /**
     * Series adapters are created before fillTrainFields and setupHaul because those select
     * spinner items by id and read spinner selections. In AUTO_EDIT the haul spinner is replaced
     * by a fixed name, so updateTextFieldsFromNewData takes the haul id from the train.
     */
    private void loadDataForState(int state) {
        switch (state) {
            case FuelHostActivity.STATE_AUTO_EDIT:
                nameUch.setVisibility(View.VISIBLE);
                spnUch.setVisibility(View.GONE);
                createSeriesSpinnerAdapter();

                fillTrainFields();
                setupHaul();

                String nameHaul = train.getStStartText() + " - " + train.getStEndText();
                nameUch.setText(nameHaul);
                break;
            case FuelHostActivity.STATE_AUTO:
                // In AUTO, setupHaul runs from setHaulAdapter once the haul cursor is in place.
                nameUchLabel.setVisibility(View.GONE);

                createSeriesSpinnerAdapter();
                createHaulSpinnerAdapter();

                setHaulAdapter();
                break;
            case FuelHostActivity.STATE_CUSTOM_EDIT:
                // CUSTOM_EDIT only adds the fixed haul name, then shares all of CUSTOM's setup.
                nameUch.setVisibility(View.VISIBLE);

                String haul = train.getStStartText() + " - " + train.getStEndText();
                nameUch.setText(haul);

                // fall through
            case FuelHostActivity.STATE_CUSTOM:
                // The custom modes always count as manual: the spinners are hidden, and head, back
                // and tolk length are typed as numbers.
                train.setManualCalc(1);

                manualContainer.setVisibility(View.GONE);
                spnUch.setVisibility(View.GONE);
                spnSerialContainer.setVisibility(View.GONE);
                spnSerialBackContainer.setVisibility(View.GONE);
                spnStStartContainer.setVisibility(View.GONE);
                spnStEndContainer.setVisibility(View.GONE);
                spnSerial.setVisibility(View.GONE);
                spnSerialBack.setVisibility(View.GONE);
                headContainer.setVisibility(View.VISIBLE);
                backContainer.setVisibility(View.VISIBLE);
                tolkLengthContainer.setVisibility(View.VISIBLE);

                setHiddenFields(true);

                fillTrainFields();
                // The watcher is added only in the custom modes, so afterTextChanged keeps
                // haulTolkLength in step with the typed tolk length.
                edTolkLength.addTextChangedListener(this);
                break;
        }
    }

    /**
     * Copies stored train values into the fields. The performClick calls toggle a box and fire
     * onClick, which for the manual box recomputes the udr field and fills empty manual fields,
     * and for the tolk box shows the tolk cards and loads the station adapters.
     */
    private void fillTrainFields() {
        edOsi.setText(train.getOs());
        edMass.setText(train.getWeight());
        edStations.setText(String.valueOf(train.getStopsAmount()));
        edCommonIdle.setText(String.valueOf(train.getCommonIdle()));
        if (train.getManualCalc() != 0) {
            manualCheckBox.performClick();
        }
        if (train.getTolkCheck() != 0) {
            tolkCheckBox.performClick();
            edStartWithTolk.setText(String.valueOf(train.getStopsWithTolkAmount()));
        }

        if (mState == FuelHostActivity.STATE_CUSTOM_EDIT) {
            edHaulLength.setText(String.valueOf(train.getHaulLength()));
            edUdrEdit.setText(String.valueOf(train.getUdr()));
            edHead.setText(String.valueOf(train.getSeriaIdHead()));
            edBack.setText(String.valueOf(train.getSeriaIdBack()));
            // In CUSTOM_EDIT the tolk length is kept in the tolk start station field, matching
            // what the save branch writes.
            edTolkLength.setText(String.valueOf(train.getStTolkStartId()));
            edIdleAnHour.setText(Calculation.format.format(train.getIdleAnHour()));
            edTroganie.setText(train.getGetAwayM());
        }
    }

    private void createHaulSpinnerAdapter() {
        // The "haul" column of the cursor is shown in the standard text1 view; the cursor itself
        // arrives in setHaulAdapter.
        scaHaul = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null,
                new String[]{"haul"}, new int[]{android.R.id.text1}, 0);
        scaHaul.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnUch.setAdapter(scaHaul);
    }

    private void createSeriesSpinnerAdapter() {
        // Head and back series spinners both show the "line" column; the head cursor comes from
        // setSerialAdapter and the back cursor from the pusher loader.
        scaLoco = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null,
                new String[]{"line"}, new int[]{android.R.id.text1}
                , 0);
        scaLoco.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSerial.setAdapter(scaLoco);

        scaLocoPush = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null,
                new String[]{"line"}, new int[]{android.R.id.text1},
                0);
        scaLocoPush.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSerialBack.setAdapter(scaLocoPush);
    }

    /**
     * Shows or hides the four manual-entry layouts together. It also adds or removes the haul
     * length watcher, so uchLength is tracked from typing only while those fields are visible.
     */
    private void setHiddenFields(boolean isChecked) {
        if (isChecked) {
            layoutUchLength.setVisibility(View.VISIBLE);
            layoutUdrEdit.setVisibility(View.VISIBLE);
            layoutStartNorm.setVisibility(View.VISIBLE);
            layoutIdle.setVisibility(View.VISIBLE);
            edHaulLength.addTextChangedListener(this);
        } else {
            layoutUchLength.setVisibility(View.GONE);
            layoutUdrEdit.setVisibility(View.GONE);
            layoutStartNorm.setVisibility(View.GONE);
            layoutIdle.setVisibility(View.GONE);
            edHaulLength.removeTextChangedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getId()) {
            case R.id.spnStStartTolk:
                train.setStTolkStartId((int) id);
                haulTolkLength = myCalc.getHaulTolkLength
                        (id, train.getStTolkEndId(), train.getTrainHaulId());
                break;
            case R.id.spnStTolkEnd:
                train.setStTolkEndId((int) id);
                haulTolkLength = myCalc.getHaulTolkLength
                        (train.getStTolkStartId(), id, train.getTrainHaulId());
                break;
            case R.id.spnHaul:
                // Runs before setTrainHaulId so it can compare the stored haul with the new
                // selection; the series cursor is then reloaded for the new haul, and the tolk
                // stations too when tolk is checked.
                updateTextFieldsFromNewData();

                train.setTrainHaulId((int) id);
                setSerialAdapter();
                if (tolkCheckBox.isChecked()) {
                    setTolkAdapters();
                }
                break;
            case R.id.spnSeriaHead:
                // Runs before setSeriaIdHead, so the stored head id still differs from the new one
                // and idle and getaway get refreshed.
                updateTextFieldsFromNewData();

                train.setSeriaIdHead((int) id);
                break;
            case R.id.spnSeriaIdBack:
                train.setSeriaIdBack((int) id);
                break;
        }
        // The summary line is rebuilt after every selection, including a back series change, from
        // the stored haul length and the current haulTolkLength.
        tCom.setText(getString(R.string.length_area).concat(" ")
                .concat(String.valueOf(train.getHaulLength()))
                .concat(getString(R.string.comma)).concat(" ")
                .concat(getString(R.string.uch_tolk)).concat(" ")
                .concat(String.valueOf(haulTolkLength)));
    }

    private void updateTextFieldsFromNewData() {
        // The haul spinner is visible only in AUTO; otherwise the haul id stored on the train is
        // used.
        boolean isDefaultHaul = spnUch.getVisibility() != View.GONE;
        long newClickedHaulId = 0;
        if (isDefaultHaul)
            newClickedHaulId = spnUch.getSelectedItemId();
        else
            newClickedHaulId = train.getTrainHaulId();

        // Looks up reference data for the haul and the selected head series; a null result leaves
        // the fields as they are.
        Calculation.CalculationData data = myCalc.getCalculationData(newClickedHaulId,
                spnSerial.getSelectedItemId());
        if (data != null) {
            // The haul length is replaced only when the spinner is visible and either its
            // selection differs from the stored haul or no length is stored yet. For example, with
            // haul 4 stored at length 120 and haul 7 newly chosen at length 95, the field and the
            // train both become 95.
            if (isDefaultHaul &
                    ((train.getTrainHaulId() != spnUch.getSelectedItemId()) |
                            (train.getHaulLength() == 0))) {
                if (train.getHaulLength() != data.getHaulLength()) {
                    edHaulLength.setText(String.valueOf(data.getHaulLength()));
                    train.setHaulLength(data.getHaulLength());
                }
            }
            // Idle and getaway are refreshed when the head series changed or either value is still
            // 0. The field shows train.getGetAwayM(), and the result step divides that field by
            // 1000 before storing it back as getaway.
            if (train.getSeriaIdHead() != data.getLocoId() |
                    train.getIdleAnHour() == 0 | train.getGetaway() == 0) {
                if (train.getIdleAnHour() != data.getIdle()) {
                    edIdleAnHour.setText(Calculation.format.format(data.getIdle()));
                    train.setIdleAnHour(data.getIdle());
                }
                if (train.getGetaway() != data.getGetaway()) {
                    train.setGetaway(data.getGetaway());
                    edTroganie.setText(train.getGetAwayM());
                }
            }
        }
        // In manual mode the udr field follows the new haul or series.
        if (manualCheckBox.isChecked()) {
            changeUdrFields();
        }
    }

    private void setHaulAdapter() {
        // Lists only the hauls of the current depot. The haul spinner adapter exists only in AUTO,
        // so the rest runs only there.
        Cursor crs = sqdb.rawQuery("SELECT _id, haul FROM available_haul_cargo WHERE depot_id = ?;",
                new String[]{String.valueOf(depotId)});
        if (scaHaul != null) {
            scaHaul.swapCursor(crs);

            // Restores the stored haul when the train already has one; haul id 0 means none is
            // chosen yet.
            if (train.getTrainHaulId() != 0) {
                spnUch.setSelectionById(train.getTrainHaulId());
            }

            setupHaul();
        }
    }

    /**
     * Resolves the Haul for the current haul id, and does nothing if that id is not in haul_view,
     * for example 0. Both endpoint spinners share one adapter, so they list the same stations.
     */
    private void setTolkAdapters() {
        Haul haul = getHaulById(train.getTrainHaulId());
        if (haul != null) {
            Cursor c = StationOnHaul.getTolkStationListCursor(db, haul.getId());

            SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(mActivity
                    , android.R.layout.simple_spinner_item, null,
                    new String[]{"station"}, new int[]{android.R.id.text1},
                    0);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The adapter of the previous haul is replaced; its cursor is closed below.
            SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) spnStStart.getAdapter();
            spnStStart.setAdapter(mAdapter);
            spnStStart.setOnItemSelectedListener(this);
            spnStEnd.setAdapter(mAdapter);
            spnStEnd.setOnItemSelectedListener(this);
            mAdapter.swapCursor(c);
            if (oldAdapter != null) oldAdapter.changeCursor(null);
            // Stored selections are reapplied after the new cursor is in place. The back series is
            // also set in onLoadFinished, which may deliver its cursor after this runs.
            spnSerialBack.setSelectionById(train.getSeriaIdBack());
            spnStStart.setSelectionById(train.getStTolkStartId());
            spnStEnd.setSelectionById(train.getStTolkEndId());

        }
    }

    private void setSerialAdapter() {
        // Lists only series that have a udr_cargo row for the current haul, so getUdr can find a
        // value for any choice. changeCursor closes the previous series cursor.
        String sql = "SELECT loco._id, line FROM loco JOIN udr_cargo ON loco._id = udr_cargo.loco_id WHERE haul_id = ?;";

        Cursor localCursor = sqdb.rawQuery(sql, new String[]{String.valueOf(train.getTrainHaulId())});
        scaLoco.changeCursor(localCursor);
    }

    /**
     * Watchers on mass and axles route through afterTextChanged into changeUdrFields. The series
     * and tolk cursors are loaded, and the pusher loader is started.
     */
    private void setupHaul() {
        edMass.addTextChangedListener(this);
        edOsi.addTextChangedListener(this);
        setSerialAdapter();
        setTolkAdapters();

        // initLoader reuses an existing loader with this id and redelivers its last cursor instead
        // of querying again.
        getLoaderManager().initLoader(LOCO_PUSH_LOADER, null, this);

        // Listeners are attached only once, so repeated setupHaul calls do not stack them. The
        // head selection is restored before updateTextFieldsFromNewData reads it.
        if (spnUch.getOnItemSelectedListener() == null) {
            spnUch.setOnItemSelectedListener(this);
        }
        if (train.getSeriaIdHead() != 0) {
            spnSerial.setSelectionById(train.getSeriaIdHead());
        }
        if (spnSerial.getOnItemSelectedListener() == null) {
            spnSerial.setOnItemSelectedListener(this);
        }
        updateTextFieldsFromNewData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_progrev:
                showMessage(getString(R.string.help_progrev_message));
                break;
            case R.id.help_trog_tolk:
                showMessage(getString(R.string.help_trog_tolk_message));
                break;
            case R.id.help_trog:
                showMessage(getString(R.string.help_trog_message));
                break;
            case R.id.help_udr:
                showMessage(getString(R.string.help_udr_message));
                break;
            case R.id.help_troganie:
                showMessage(getString(R.string.help_troganie_message));
                break;
            case R.id.but_idle:
                showMessage(getString(R.string.help_idle_message));
                break;
            case R.id.btnResult:
                // Clears old errors, then stops at the first field that reads 0 and marks it, so
                // the train is not changed before mass and axles pass.
                edMass.setError(null);
                edOsi.setError(null);
                edStations.setError(null);
                edStartWithTolk.setError(null);
                edCommonIdle.setError(null);

                double result, tolkRashod;
                int mass = AppUtils.getIntValueFromTextField(edMass.getText());
                int osi = AppUtils.getIntValueFromTextField(edOsi.getText());
                double stations = 0.0;
                double withTolk = 0.0;

                if (mass == 0) {
                    edMass.setError(getString(R.string.not_zero_field));
                    return;
                }
                if (osi == 0) {
                    edOsi.setError(getString(R.string.not_zero_field));
                    return;
                }
                // Tolk stops are read only when tolk is checked; otherwise they stay 0.
                if (tolkCheckBox.isChecked()) {
                    withTolk = AppUtils.getDoubleValueFromTextField(edStartWithTolk.getText());
                }
                train.setWeight(String.valueOf(mass));
                train.setOs(String.valueOf(osi));


                double idle;
                int headSec = 0;
                int backSec = 0;
                double udr;
                // Manual path, taken when the manual box is checked or in either custom mode.
                // Length, getaway, udr and idle per hour are checked in that order, and the first
                // zero stops the calculation.
                if (manualCheckBox.isChecked() ||
                        ((mState == FuelHostActivity.STATE_CUSTOM_EDIT) | (mState == FuelHostActivity.STATE_CUSTOM))) {
                    edHaulLength.setError(null);
                    edTroganie.setError(null);
                    edUdrEdit.setError(null);
                    edIdleAnHour.setError(null);
                    edBack.setError(null);
                    edHead.setError(null);
                    edTolkLength.setError(null);

                    uchLength = AppUtils.getIntValueFromTextField(edHaulLength.getText());
                    double idleAnHour = AppUtils.getDoubleValueFromTextField(edIdleAnHour.getText());
                    // The getaway field is divided by 1000 before use; for example, 2 in the field
                    // becomes 0.002.
                    double trog = AppUtils.getDoubleValueFromTextField(edTroganie.getText()) / 1000;
                    udr = AppUtils.getDoubleValueFromTextField(edUdrEdit.getText());

                    if (uchLength == 0) {
                        edHaulLength.setError(getString(R.string.not_zero_field));
                        return;
                    } else if (trog == 0) {
                        edTroganie.setError(getString(R.string.not_zero_field));
                        return;
                    } else if (udr == 0) {
                        edUdrEdit.setError(getString(R.string.not_zero_field));
                        return;
                    } else if (idleAnHour == 0) {
                        edIdleAnHour.setError(getString(R.string.not_zero_field));
                        return;
                    }

                    // Custom modes also need head sections. Back sections and tolk length are
                    // required only with tolk checked; otherwise haulTolkLength is forced to 0 so
                    // the calculation gets no tolk length.
                    if ((mState == FuelHostActivity.STATE_CUSTOM_EDIT) | (mState == FuelHostActivity.STATE_CUSTOM)) {
                        if (tolkCheckBox.isChecked()) {
                            backSec = AppUtils.getIntValueFromTextField(edBack.getText());

                            if (backSec == 0) {
                                edBack.setError(getString(R.string.not_zero_field));
                                return;
                            }
                            haulTolkLength = AppUtils.getIntValueFromTextField(edTolkLength.getText());
                            if (haulTolkLength == 0) {
                                edTolkLength.setError(getString(R.string.not_zero_field));
                                return;
                            }
                        } else {
                            haulTolkLength = 0;
                        }
                        headSec = AppUtils.getIntValueFromTextField(edHead.getText());
                        if (headSec == 0) {
                            edHead.setError(getString(R.string.not_zero_field));
                            return;
                        }
                    }

                    // Stored on the train because the calculation below reads getaway, idle per
                    // hour and haul length through its getters.
                    train.setIdleAnHour(idleAnHour);
                    train.setGetaway(trog);
                    train.setHaulLength(uchLength);
                } else {
                    // Auto path: udr is looked up for the mass, axles, haul and selected head
                    // series.
                    udr = myCalc.getUdr("udr_cargo", mass, osi,
                            train.getTrainHaulId(), (int) spnSerial.getSelectedItemId());
                }
                stations = AppUtils.getDoubleValueFromTextField(edStations.getText());
                double commonIdle = AppUtils.getDoubleValueFromTextField(edCommonIdle.getText());

                // Counts are stored as ints, dropping any fraction; for example, 3.7 stops are
                // stored as 3.
                train.setStopsWithTolkAmount((int) withTolk);
                train.setStopsAmount((int) stations);
                train.setCommonIdle((int) commonIdle);
                train.setUdr(udr);

                // Each stop with tolk counts as half a stop for the getaway term; for example, 10
                // stops with 4 of them with tolk give 8.
                stations = stations - (withTolk / 2);
                if ((mState == FuelHostActivity.STATE_AUTO) | (mState == FuelHostActivity.STATE_AUTO_EDIT)) {
                    // In the spinner states, the section counts come from the head and the
                    // pusher locomotive spinners.
                    headSec = myCalc.getSectionsAmount(spnSerial.getSelectedItemId());
                    backSec = myCalc.getSectionsAmount(spnSerialBack.getSelectedItemId());
                }

                // For example, 8 stops, mass 5000 and getaway 0.002 give 8 * 5000 * 0.002 = 80.
                double trogRashod = stations * mass * train.getGetaway();
                idle = myCalc.getIdle(commonIdle, headSec, train.getIdleAnHour());
                tolkRashod = myCalc.getRashodTolk(mass, headSec, backSec, udr, haulTolkLength);

                // Rounded to 0 decimal places and then cast, so for example 1234.0 becomes the
                // string "1234" stored as the fuel norm.
                result = Calculation.round(myCalc.finalCalc(mass, udr, train.getHaulLength(), idle, trogRashod, haulTolkLength, tolkRashod, 0.0), 0);

                String res = String.valueOf((int) result);
                train.setFuelNorm(res);

                // The detail line shows udr rounded to 3 places, the per-axle load, the getaway
                // consumption rounded to 2 places and the idle value.
                String tCom2String = getString(R.string.ud_rashod).concat(" ")
                        .concat(String.valueOf(Calculation.round(udr, 3))).concat(", ")
                        .concat(getString(R.string.nagr_os)).concat(" ")
                        .concat(String.valueOf(myCalc.getSrOsi(mass, osi)))
                        .concat(", ")
                        .concat(getString(R.string.gateway_text)).concat(" ")
                        .concat(String.valueOf(Calculation.round(trogRashod, 2)))
                        .concat(", ")
                        .concat(getString(R.string.idle_text)).concat(" ").concat(String.valueOf(idle));

                tCom2.setText(tCom2String);

                edResult.setText(res);
                // Save appears only in the edit modes. The scroll is posted so it runs after
                // layout, when btnSave.getBottom() holds its laid-out position.
                if ((mState == FuelHostActivity.STATE_AUTO_EDIT) | (mState == FuelHostActivity.STATE_CUSTOM_EDIT)) {
                    btnSave.setVisibility(View.VISIBLE);
                    btnSave.setOnClickListener(this);
                    this.scroll.post(() -> scroll.smoothScrollTo(0, btnSave.getBottom()));
                }
                break;
            case R.id.btnSave:
                // Checkbox states are saved as 1 or 0 flags, which fillTrainFields reads back to
                // replay the clicks.
                train.setTolkCheck(tolkCheckBox.isChecked() ? 1 : 0);
                train.setManualCalc(manualCheckBox.isChecked() ? 1 : 0);

                if (mState == FuelHostActivity.STATE_CUSTOM_EDIT) {
                    // the tolk length is kept in the tolk start station field in this state
                    train.setStTolkStartId(haulTolkLength);
                    // In CUSTOM_EDIT the typed head and back numbers are stored in the series id
                    // fields; an empty field keeps the old value.
                    if ((edHead.getText() != null) && !edHead.getText().toString().isEmpty()) {
                        train.setSeriaIdHead(Integer.parseInt(edHead.getText().toString()));
                    }
                    if ((edBack.getText() != null) && !edBack.getText().toString().isEmpty()) {
                        train.setSeriaIdBack(Integer.parseInt(edBack.getText().toString()));
                    }
                }

                // The whole train goes back as extras, and the host receives it as RESULT_OK after
                // finish.
                Intent mIntent = new Intent();
                mIntent.putExtras(train.getBundle());
                mActivity.setResult(Activity.RESULT_OK, mIntent);
                mActivity.finish();
                break;
            case R.id.tolk_check:
                // Checking loads the stations for the current haul; unchecking only hides the
                // cards and leaves the stored tolk values on the train.
                if (((CheckBox) v).isChecked()) {
                    cardTolk.setVisibility(View.VISIBLE);
                    cardStopTolk.setVisibility(View.VISIBLE);
                    setTolkAdapters();
                } else {
                    cardTolk.setVisibility(View.GONE);
                    cardStopTolk.setVisibility(View.GONE);
                }
                break;
            case R.id.button_uch_edit:
                CheckBox myCheckBox = (CheckBox) v;
                this.setHiddenFields(myCheckBox.isChecked());
                // Checking recomputes udr from the tables and fills only the empty manual fields
                // from the train.
                if (myCheckBox.isChecked()) {
                    changeUdrFields();
                    fillCustomFields();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills only fields that read 0, so values the user already typed are kept.
     */
    private void fillCustomFields() {
        if (AppUtils.getDoubleValueFromTextField(edHaulLength.getText()) == 0) {
            edHaulLength.setText(String.valueOf(train.getHaulLength()));
        }
        if (AppUtils.getDoubleValueFromTextField(edTroganie.getText()) == 0) {
            edTroganie.setText(train.getGetAwayM());
        }
        if (AppUtils.getDoubleValueFromTextField(edIdleAnHour.getText()) == 0) {
            edIdleAnHour.setText(Calculation.format.format(train.getIdleAnHour()));
        }
    }

    private void showMessage(String s) {
        // The dialog has no buttons and is closed by back or by tapping outside.
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        adb.setMessage(s).setCancelable(true);
        AlertDialog dialog = adb.create();
        dialog.show();
    }

    /**
     * Linear search of the cached list: it returns the first Haul with a matching id, or null. The
     * cache is read from haul_view once and not refreshed.
     */
    private Haul getHaulById(int haulId) {
        Cursor cHaul;
        if (haulList == null) {
            haulList = new ArrayList<>();
            cHaul = sqdb.query("haul_view", null, null, null, null, null, null);
            haulList = Haul.createHaulsList(cHaul, mActivity);
        }
        Haul haul, result;
        result = null;
        for (int j = 0; j < haulList.size(); j++) {
            haul = haulList.get(j);
            if (haul.getId() == haulId) {
                result = haul;
                break;
            }
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // For LOCO_PUSH_LOADER the loader queries the pusher locomotive URI, projecting the _id
        // and line columns the back series adapter shows.
        CursorLoader cursorLoader = new CursorLoader(mActivity);
        if (loaderId == LOCO_PUSH_LOADER) {
            cursorLoader.setUri(TrainContract.LocoTable.LOCO_PUSH_URI);
            cursorLoader.setProjection(new String[]{"_id", "line"});
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, because the loader owns it. The stored back
        // series is reselected, and the listener is attached only once.
        if (loader.getId() == LOCO_PUSH_LOADER) {
            scaLocoPush.swapCursor(cursor);
            spnSerialBack.setSelectionById(train.getSeriaIdBack());
            if (spnSerialBack.getOnItemSelectedListener() == null) {
                spnSerialBack.setOnItemSelectedListener(this);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The cursor reference is dropped before the loader closes that cursor.
        if (cursorLoader.getId() == LOCO_PUSH_LOADER) {
            scaLocoPush.swapCursor(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable == edHaulLength.getEditableText()) {
            try {
                uchLength = Integer.parseInt(editable.toString());
            } catch (NumberFormatException e) {
                uchLength = 0;
            } finally {
                String tCom1String = getString(R.string.length_area).concat(" ")
                        .concat(String.valueOf(uchLength))
                        .concat(getString(R.string.comma)).concat(" ")
                        .concat(getString(R.string.uch_tolk)).concat(" ")
                        .concat(String.valueOf(haulTolkLength));
                tCom.setText(tCom1String);
            }
        } else if (editable == edTolkLength.getEditableText()) {
            try {
                haulTolkLength = Integer.parseInt(editable.toString());
            } catch (NumberFormatException e) {
                haulTolkLength = 0;
            } finally {
                String tCom1String = getString(R.string.length_area).concat(" ")
                        .concat(String.valueOf(uchLength))
                        .concat(getString(R.string.comma)).concat(" ")
                        .concat(getString(R.string.uch_tolk)).concat(" ")
                        .concat(String.valueOf(haulTolkLength));
                tCom.setText(tCom1String);
            }
        } else
            changeUdrFields();

    }

    /**
     * Acts only when mass and axles are both nonzero and both the haul and the head series id are
     * set. It then shows the per-axle load in the hint and fills the udr field, rounded to 2
     * places.
     */
    private void changeUdrFields() {

        int haulWeight = AppUtils.getIntValueFromTextField(edMass.getText());
        int haulOs = AppUtils.getIntValueFromTextField(edOsi.getText());

        boolean haulWeightOrOsi = (haulWeight != 0) & (haulOs != 0);
        if (haulWeightOrOsi) {
            int udrTrainHaulId = train.getTrainHaulId();
            int udrLoco = (int) spnSerial.getSelectedItemId();

            if (udrTrainHaulId != 0 && udrLoco != 0) {
                String hint = "Уд расход  при "
                        + myCalc.getSrOsi(haulWeight, haulOs)
                        + " т/ось";
                edUdrInput.setHint(hint);
                double udr = myCalc.getUdr("udr_cargo", haulWeight, haulOs, udrTrainHaulId, udrLoco);
                edUdrEdit.setText(String.valueOf
                        (Calculation.round(udr, 2)));
            }
        }
    }

    /**
     * The current train bundle is merged into the saved state alongside the framework's own
     * entries.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putAll(train.getBundle());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * onActivityCreated overwrites depotId whenever arguments exist, so this value reaches the
     * haul query only when set after that or when there are no arguments.
     */
    public void setDepotId(int depotId) {
        this.depotId = depotId;
    }
}
