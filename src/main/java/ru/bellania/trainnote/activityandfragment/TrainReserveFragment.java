/*
 * Works out a train's fuel norm for a haul and, in the edit states, hands the result back to the
 * host activity. The series comes either from a haul-and-series pick out of the database or from a
 * typed series number. The state from newInstance or the arguments decides in switchState which
 * inputs show and what is prefilled from the Train built out of the arguments. Picking a haul
 * fills its length and reloads the series list. Calculate reads the fields and computes the norm
 * through Calculation, and only after that can Save pack the Train into the activity result and
 * finish.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.objectandbehavior.MySpinner;
import ru.bellania.trainnote.util.AppUtils;

public class TrainReserveFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private MySpinner spnSerial, spnUch;
    private TextView result, nameUch, nameUchLabel, tCom;
    private MeizuTextInputEditText edCommonIdle, edUchLength, edIdleAnHour;
    private LinearLayout headContainer;
    private MeizuTextInputEditText edHead;
    private Button btnSave;
    private ScrollView scroll;

    private Activity mActivity;
    private SQLiteDatabase sqdb;
    private int mState;
    private Train train;
    private Calculation myCalc;
    private double uchLength;

    /**
     * The state is kept in a field; onCreate takes it back from the "state" argument that the host
     * also puts there, so a recreated fragment keeps it.
     */
    public static TrainReserveFragment newInstance(int state, Bundle args) {
        TrainReserveFragment fragment = new TrainReserveFragment();
        fragment.setState(state);
        if (args != null) fragment.setArguments(args);

        return fragment;
    }

    private void setState(int state) {
        mState = state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field value is the default, so the state given to newInstance survives when the
        // arguments carry no "state" key.
        if (getArguments() != null) mState = getArguments().getInt("state", mState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reserve, container, false);

        spnSerial = rootView.findViewById(R.id.spnSeriaReserve);
        spnUch = rootView.findViewById(R.id.spnUchReserve);
        nameUch = rootView.findViewById(R.id.nameUch);
        nameUchLabel = rootView.findViewById(R.id.nameUchLable);
        result = rootView.findViewById(R.id.edResultReserve);
        tCom = rootView.findViewById(R.id.tCom);
        edCommonIdle = rootView.findViewById(R.id.edIdleTime);
        edUchLength = rootView.findViewById(R.id.edUchLength);
        edIdleAnHour = rootView.findViewById(R.id.edIdleAnHour);

        Button btnResult = rootView.findViewById(R.id.btnResult);
        LinearLayout butIdle = rootView.findViewById(R.id.but_idle);
        LinearLayout helpProgrev = rootView.findViewById(R.id.help_progrev);

        headContainer = rootView.findViewById(R.id.headContainer);
        edHead = rootView.findViewById(R.id.edHead);
        btnSave = rootView.findViewById(R.id.btnSave);
        scroll = rootView.findViewById(R.id.scroll);
        // Save stays hidden until a calculation in an edit state reveals it, so an unchanged
        // result cannot be returned.
        btnSave.setVisibility(View.GONE);

        btnResult.setOnClickListener(this);
        helpProgrev.setOnClickListener(this);
        butIdle.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity and database are fetched here rather than in onCreateView; switchState
        // below needs both the views and the database, and by now both exist.
        mActivity = getActivity();
        sqdb = DBHelper.getInstance(mActivity).getWritableDatabase();
        // The same database handle serves Calculation and the adapter queries, so both read one
        // database.
        myCalc = new Calculation("udr_pass", sqdb);

        train = new Train();
        Bundle args = getArguments();
        // The Train starts empty and takes its haul, series, idle and length values from the
        // arguments, which the edit states use to prefill fields.
        if (args != null) train.setFromBundle(args);
        switchState();

        spnUch.setOnItemSelectedListener(this);
        spnSerial.setOnItemSelectedListener(this);
    }

    private void switchState() {
        switch (mState) {
            case FuelHostActivity.STATE_CUSTOM: {
                edIdleAnHour.setText("0");
            }
            // state 0 continues into the head-number setup shared with state 3
            case FuelHostActivity.STATE_CUSTOM_EDIT: {
                headContainer.setVisibility(View.VISIBLE);
                spnUch.setVisibility(View.GONE);

                if (mState == FuelHostActivity.STATE_CUSTOM_EDIT) {
                    edHead.setText(String.valueOf(train.getSeriaIdHead()));
                }

                break;
            }
            case FuelHostActivity.STATE_AUTO_EDIT: {
                spnUch.setVisibility(View.GONE);
                setSerialAdapter();

                // A series id of 0 means none is stored, so the spinner keeps its default row.
                if (train.getSeriaIdHead() != 0) {
                    spnSerial.setSelectionById(train.getSeriaIdHead());
                }
                edCommonIdle.setText(String.valueOf(train.getCommonIdle()));
                edUchLength.setText(String.valueOf(train.getHaulLength()));
                edIdleAnHour.setText(String.valueOf(train.getIdleAnHour()));

                String haulName = train.getStStartText() + " - " + train.getStEndText();
                nameUch.setText(haulName);
                break;
            }
            case FuelHostActivity.STATE_AUTO: {
                nameUchLabel.setVisibility(View.GONE);
                nameUch.setVisibility(View.GONE);
                edIdleAnHour.setText("0");

                // The haul adapter is set first, so setSerialAdapter can fall back to the haul
                // spinner's selection when the Train has no haul yet.
                setHaulAdapter();
                setSerialAdapter();
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the haul spinner reacts; picking a series changes nothing until Calculate reads the
        // spinner.
        if (parent.getId() == R.id.spnUchReserve) {
            // With a cursor adapter, the id is the _id of the selected hauls row.
            uchLength = myCalc.getUchLength((int) id);
            edUchLength.setText(String.valueOf(uchLength));
            // Set before the series reload, so setSerialAdapter lists the series of this haul.
            train.setTrainHaulId((int) id);
            setSerialAdapter();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void setHaulAdapter() {
        SimpleCursorAdapter uchAdapter = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null,
                new String[]{"haul"}, new int[]{android.R.id.text1}, 0);
        uchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnUch.setAdapter(uchAdapter);

        // Lists only hauls that have at least one udr_reserve row, each once because of DISTINCT.
        String sqlUch = "SELECT hauls._id, hauls.haul FROM hauls WHERE hauls._id IN (SELECT DISTINCT haul_id FROM udr_reserve);";
        uchAdapter.swapCursor(sqdb.rawQuery(sqlUch, null));
    }

    private SimpleCursorAdapter createSerialAdapter() {
        SimpleCursorAdapter serialAdapter = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null,
                new String[]{"line"}, new int[]{android.R.id.text1}, 0);
        serialAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return serialAdapter;
    }

    private void setSerialAdapter() {
        // The adapter is built once and reused; each later call only swaps in a new cursor for the
        // current haul.
        SimpleCursorAdapter serialAdapter = (SimpleCursorAdapter) spnSerial.getAdapter();
        
        if (serialAdapter == null) {
            serialAdapter = createSerialAdapter();
            spnSerial.setAdapter(serialAdapter);
        }

        int uchId = train.getTrainHaulId();
        // A haul id of 0 means the Train has none yet, so the haul spinner's selected row id is
        // used instead.
        if (uchId == 0) uchId = (int) spnUch.getSelectedItemId();

        // Series come from loco rows linked to this haul through udr_reserve. The "line" column is
        // what the spinner shows, and _id becomes the selected item id.
        String sqlSerial = "SELECT loco._id, loco.line FROM loco" +
                " JOIN udr_reserve" +
                " ON loco._id = udr_reserve.line" +
                " WHERE haul_id = ?;";

        String[] mArgs = new String[]{String.valueOf(uchId)};
        Cursor cursorSerial = sqdb.rawQuery(sqlSerial, mArgs);
        serialAdapter.swapCursor(cursorSerial);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnResult: {
                int uchId;
                int serialId;
                double idle, fuelNorm, reserveUdr, reserve;

                // Both custom states take the series from the typed head field, because they show
                // no series spinner for a haul.
                if ((mState == FuelHostActivity.STATE_CUSTOM_EDIT) | (mState == FuelHostActivity.STATE_CUSTOM)) {
                    edHead.setError(null);
                    if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edHead.getText()))) {
                        // An empty head field stops the calculation and shows an error on the
                        // field.
                        edHead.setError(getString(R.string.not_zero_field));
                        return;
                    }

                    // The number typed in the head field stands for the series here.
                    serialId = AppUtils.getIntValueFromTextField(edHead.getText());
                } else {
                    myCalc.getSectionsAmount(spnSerial.getSelectedItemId());
                    serialId = (int) spnSerial.getSelectedItemId();
                }

                // The haul id comes from the Train, as set from the arguments or by a haul pick,
                // not from the spinner.
                uchId = train.getTrainHaulId();

                // Writes back what was just read, then records the series so Save returns it in
                // the bundle.
                train.setTrainHaulId(uchId);
                train.setSeriaIdHead(serialId);


                reserveUdr = myCalc.getReserveUdr(uchId, serialId);
                uchLength = AppUtils.getDoubleValueFromTextField(edUchLength.getText());
                idle = AppUtils.getDoubleValueFromTextField(edIdleAnHour.getText());
                // Total idle in minutes becomes hours and is multiplied by the hourly idle rate.
                // For example, 90 minutes at 12 per hour gives 1.5 × 12 = 18.
                reserve = (AppUtils.getDoubleValueFromTextField(edCommonIdle.getText()) / 60) * idle;
                reserve = Calculation.round(reserve, 0);
                // The specific rate applies per 100 units of haul length, plus the idle part. For
                // example, length 120, rate 25 and idle part 18 give 1.2 × 25 + 18 = 48.0.
                fuelNorm = (uchLength / 100) * reserveUdr + reserve;
                result.setText(String.valueOf(fuelNorm));
                // Shows the specific rate and the idle part that make up the result.
                String info = String.format("Удельный расход = %s , расход на простой = %s", reserveUdr, reserve);
                tCom.setText(info);

                if (mState == FuelHostActivity.STATE_AUTO_EDIT || mState == FuelHostActivity.STATE_CUSTOM_EDIT) {
                    btnSave.setVisibility(View.VISIBLE);
                    btnSave.setOnClickListener(this);
                    // Posted so the scroll runs after layout, when the newly shown Save button has
                    // a real bottom position.
                    scroll.post(() -> scroll.smoothScrollTo(0, btnSave.getBottom()));
                }
                break;
            }
            case R.id.btnSave: {
                train.setCommonIdle(AppUtils.getIntValueFromTextField(edCommonIdle.getText()));
                // The norm is stored as the text shown in the result field, so Save carries
                // whatever the last calculation displayed.
                train.setFuelNorm(result.getText().toString());
                train.setIdleAnHour(AppUtils.getDoubleValueFromTextField(edIdleAnHour.getText()));
                // Length is read back as an int here, while the calculation read it as a double.
                train.setHaulLength(AppUtils.getIntValueFromTextField(edUchLength.getText()));

                Intent intent = new Intent();
                intent.putExtras(train.getBundle());
                // Once the fragment is detached there is no activity, and the result is dropped
                // without finishing anything.
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                break;
            }
            case R.id.help_progrev: {
                showMessage(getString(R.string.help_progrev_message));
                break;
            }
            case R.id.but_idle: {
                showMessage("Включает в себя: время простоя на стоянках," +
                        " время от начала приемки ТПС до отправления и время от прибытия до сдачи ТПС, в минутах");
                break;
            }
        }
    }

    private void showMessage(String message) {
        // A dialog needs an attached activity as its context, so the message is skipped when there
        // is none.
        if (getActivity() == null) return;
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(getActivity());
        // Cancelable, so the dialog closes on back or an outside tap and needs no buttons.
        messageDialog.setMessage(message).setCancelable(true);
        messageDialog.create().show();
    }
}
