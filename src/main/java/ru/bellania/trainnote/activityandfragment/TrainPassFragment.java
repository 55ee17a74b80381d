/*
 * Calculates a passenger train's fuel norm from a chosen haul, a locomotive series and the user's
 * inputs, and stores the values in a Train. The haul spinner lists rows of available_haul_pass for
 * a depot, and the series spinner lists rows of available_loco_pass for the selected haul. Spinner
 * changes pull length, idle and getaway defaults from Calculation. The result button sums the
 * per-unit consumption, starting, idle and nagon parts through Calculation.finalCalc. In the edit
 * states a save button hands the Train bundle back to the host activity as its result.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.objectandbehavior.MySpinner;
import ru.bellania.trainnote.util.AppUtils;

 public class TrainPassFragment extends Fragment implements AdapterView.OnItemSelectedListener,
		  View.OnClickListener, TextWatcher {
	 /**
	  * Passed both to the Calculation constructor and to every getUdr call, so the two must stay
	  * the same.
	  */
	 private final String PASS_CALCULATION_ID = "udr_pass";

	 private LinearLayout layoutUchLength;
	 private RelativeLayout layoutUdrEdit, layoutTroganie, layoutIdle;

	 private ScrollView scroll;

	 private MySpinner spnSeriaPass, spnUchPass;
	 private SimpleCursorAdapter scaHaul, scaLoco;

	 private MeizuTextInputEditText edUchLength, edMassPass, edNagon, edStations, edProstoi, edTroganie, edUdrEdit, edProgrev;
	 private TextView edResultPass, nameUch, tCom2;
	 private TextView textResult;
	 private CheckBox uchLengthEditCheck;

	 private Button btnResultPass, btnSavePass;


	 private SQLiteDatabase sqdb;

	 /**
	  * mState picks the setup branch in switchState and decides whether the save button appears;
	  * it stays 0 unless the (int, Bundle) factory sets it.
	  */
	 private int uchLength, mState;

	 private Calculation passCalc;

	 private Bundle bundle;

	 private Activity mActivity;
	 private int depotId;
	 private Train train;

	 /**
	  * switchState overwrites depotId from the bundle's depot_id in both states it handles.
	  */
	 public static TrainPassFragment newInstance(int depotId) {
		 TrainPassFragment fragment = new TrainPassFragment();
		 fragment.setDepotId(depotId);
		 return fragment;
	 }

	 private void setDepotId(int depotId) {
		 this.depotId = depotId;
	 }

	 /**
	  * The intent's extras become the arguments, and mState keeps its default value.
	  */
	 public static TrainPassFragment newInstance(Intent intent) {
		 TrainPassFragment fragment = new TrainPassFragment();
		 fragment.setArguments(intent.getExtras());
		 return fragment;
	 }

	 /**
	  * The bundle is optional; without it getArguments returns null and train keeps its default
	  * values.
	  */
	 public static TrainPassFragment newInstance(int state, Bundle bundle) {
		 TrainPassFragment fragment = new TrainPassFragment();
		 fragment.setState(state);
		 if (bundle != null) {
			 fragment.setArguments(bundle);
		 }
		 return fragment;
	 }

	 private void setState(int state) {
		 this.mState = state;
	 }

	 /**
	  * The save button starts hidden and is shown only after a result is computed in an edit
	  * state. The fragment itself listens for all clicks and for both spinners' selections.
	  */
	 @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		 View view = inflater.inflate(R.layout.fragment_pass, container, false);

		 layoutUchLength = view.findViewById(R.id.layoutUchLength);
		 layoutUdrEdit = view.findViewById(R.id.layoutUdrEdit);
		 layoutTroganie = view.findViewById(R.id.layoutTroganie);
		 layoutIdle = view.findViewById(R.id.layoutIdle);

		 edUchLength = view.findViewById(R.id.edUchLength);
		 edUdrEdit = view.findViewById(R.id.edUdr);
		 edTroganie = view.findViewById(R.id.edTroganie);

		 spnUchPass = view.findViewById(R.id.spnUchPass);
		 nameUch = view.findViewById(R.id.nameUch);
		 spnSeriaPass = view.findViewById(R.id.spnSeriaPass);
		 edMassPass = view.findViewById(R.id.edWeightPass);
		 edStations = view.findViewById(R.id.edStopNegraf);
		 edProstoi = view.findViewById(R.id.edCommonIdleTime);
		 edNagon = view.findViewById(R.id.edNagon);

		 edResultPass = view.findViewById(R.id.edResultPass);
		 edProgrev = view.findViewById(R.id.edIdleAnHour);
		 uchLengthEditCheck = view.findViewById(R.id.button_uch_edit);

		 btnResultPass = view.findViewById(R.id.btnResultPass);
		 LinearLayout butIdle = view.findViewById(R.id.but_idle);
		 LinearLayout helpUdr = view.findViewById(R.id.help_udr);
		 LinearLayout helpTroganie = view.findViewById(R.id.help_troganie);
		 LinearLayout helpProgrev = view.findViewById(R.id.help_progrev);

		 btnSavePass = view.findViewById(R.id.btnSavePass);
		 textResult = view.findViewById(R.id.textResult);
		 tCom2 = view.findViewById(R.id.tCom2);
		 scroll = view.findViewById(R.id.scroll);

		 btnSavePass.setVisibility(View.GONE);
		 butIdle.setOnClickListener(this);
		 helpUdr.setOnClickListener(this);
		 helpTroganie.setOnClickListener(this);
		 helpProgrev.setOnClickListener(this);
		 uchLengthEditCheck.setOnClickListener(this);
		 btnResultPass.setOnClickListener(this);
		 spnUchPass.setOnItemSelectedListener(this);
		 spnSeriaPass.setOnItemSelectedListener(this);

		 return view;
	 }

	 /**
	  * The order matters: mActivity and sqdb must exist before Calculation and the adapters are
	  * built, and train is filled from the arguments before switchState reads it.
	  */
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {

		 super.onActivityCreated(savedInstanceState);
		 mActivity = getActivity();
		 sqdb = DBHelper.getInstance(mActivity).getWritableDatabase();
		 passCalc = new Calculation(PASS_CALCULATION_ID, sqdb);
		 train = new Train();
		 this.bundle = getArguments();
		 if (bundle != null) {
			 train.setFromBundle(bundle);
		 }

		 switchState();
	 }

	 //Переключение состояния в зависимости от калькулятора
	 private void switchState() {
		 // STATE_AUTO starts a new calculation with the haul spinner visible. STATE_AUTO_EDIT
		 // hides the spinner, shows the stored station names and prefills the fields from train.
		 switch (mState) {
			 case FuelHostActivity.STATE_AUTO:
				 spnUchPass.setVisibility(View.VISIBLE);
				 nameUch.setVisibility(View.GONE);

				 depotId = bundle.getInt("depot_id", 0);

				 setupHaulAdapter();
				 setupSerialAdapter();
				 break;
			 case FuelHostActivity.STATE_AUTO_EDIT:
				 spnUchPass.setVisibility(View.GONE);
				 nameUch.setVisibility(View.VISIBLE);

				 depotId = bundle.getInt("depot_id", 0);

				 // An idle value of 0 counts as not set, so the field stays empty for the
				 // calculation data to fill.
				 if (train.getIdleAnHour() != 0) {
					 edProgrev.setText(String.valueOf(train.getIdleAnHour()));
				 }

				 edMassPass.setText(train.getWeight());
				 edStations.setText(String.valueOf(train.getStopsAmount()));
				 edProstoi.setText(String.valueOf(train.getCommonIdle()));
				 edNagon.setText(String.valueOf(train.getNagon()));
				 // The haul adapter is filled even though the spinner is hidden, because
				 // setupSerialAdapter, changeUdrFields and the result button read
				 // spnUchPass.getSelectedItemId().
				 setupHaulAdapter();
				 if (train.getTrainHaulId() != 0) {
					 spnUchPass.setSelectionById(train.getTrainHaulId());
				 } else {
					 setupSerialAdapter();
				 }

				 // performClick checks the checkbox and runs its onClick branch, which calls
				 // changeUdrFields and fillCustomFields. The stored values are written afterwards,
				 // so they replace what those calls put in the fields; for example, the stored udr
				 // overrides the recomputed one.
				 if (train.getManualCalc() == 1) {
					 setHiddenFields(true);
					 uchLengthEditCheck.performClick();
					 edUchLength.setText(String.valueOf(train.getHaulLength()));
					 uchLength = train.getHaulLength();
					 edUdrEdit.setText(String.valueOf(train.getUdr()));
					 edTroganie.setText(train.getGetAwayM());
				 }

				 String stationNames = train.getStStartText() + " - " + train.getStEndText();
				 nameUch.setText(stationNames);
				 break;
		 }
	 }

	 //------ START SPN AND FIND -------------
	 //Заполнение запроса серии тепловоза
	 private void setupSerialAdapter() {
		 // The adapter is built once. Later calls only swap in a new cursor for the current haul.
		 if (scaLoco == null) {

			 String[] from = new String[]{"line"};
			 int[] to = new int[]{android.R.id.text1};

			 // The adapter starts with no cursor. changeCursor supplies rows for the currently
			 // selected haul every time the haul changes.
			 scaLoco = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			 scaLoco.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 spnSeriaPass.setAdapter(scaLoco);
		 }
		 // CursorAdapter needs an _id column, so it is selected next to the displayed line column.
		 String sql = "SELECT _id, line FROM available_loco_pass"
				 + " WHERE haul_id = " + spnUchPass.getSelectedItemId() + ";";
		 Cursor cursor = sqdb.rawQuery(sql, null);
		 scaLoco.changeCursor(cursor);
	 }

	 private void setupHaulAdapter() {
		 if (scaHaul == null) {
			 String[] from = new String[]{"haul"};
			 int[] to = new int[]{android.R.id.text1};

			 scaHaul = new SimpleCursorAdapter(mActivity, android.R.layout.simple_spinner_item, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			 scaHaul.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 spnUchPass.setAdapter(scaHaul);
		 }

		 // SELECT * must return both _id and the haul column that the adapter binds.
		 String sql = "SELECT * FROM available_haul_pass WHERE depot_id = " + depotId + ";";
		 Cursor cursor = sqdb.rawQuery(sql, null);
		 scaHaul.changeCursor(cursor);
	 }

	 private void setHiddenFields(boolean show) {
		 if (show) {
			 layoutUchLength.setVisibility(View.VISIBLE);
			 layoutUdrEdit.setVisibility(View.VISIBLE);
			 layoutTroganie.setVisibility(View.VISIBLE);
			 layoutIdle.setVisibility(View.VISIBLE);
			 // Text watchers are attached only while manual fields are shown, so mass edits update
			 // udr only in manual mode. Removing them first keeps the watcher from being
			 // registered twice, across toggles or repeated calls.
			 edUchLength.removeTextChangedListener(this);
			 edMassPass.removeTextChangedListener(this);
			 edUchLength.addTextChangedListener(this);
			 edMassPass.addTextChangedListener(this);
		 } else {
			 layoutUchLength.setVisibility(View.GONE);
			 layoutUdrEdit.setVisibility(View.GONE);
			 layoutTroganie.setVisibility(View.GONE);
			 layoutIdle.setVisibility(View.GONE);
			 edUchLength.removeTextChangedListener(this);
			 edMassPass.removeTextChangedListener(this);
		 }
	 }

	 //------ START SPN FIND -------------

	 @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long selectedItem) {
		 // updateTextFieldsFromNewData runs before train's ids are updated, so its comparisons see
		 // the previous haul or series and can spot a change. A haul change then reloads the
		 // series list for the new haul.
		 switch (parent.getId()) {
			 case R.id.spnSeriaPass:
				 updateTextFieldsFromNewData();
				 train.setSeriaIdHead((int) selectedItem);
				 break;
			 case R.id.spnUchPass:
				 updateTextFieldsFromNewData();
				 train.setTrainHaulId((int) selectedItem);
				 setupSerialAdapter();
				 break;
		 }

		 // Shows train's haul length, which the call above may have just replaced.
		 textResult.setText(getString(R.string.length_area).concat(String.valueOf(train.getHaulLength())));
	 }

	 private void updateTextFieldsFromNewData() {
		 // When the haul spinner is hidden (edit state), the haul id comes from the stored train
		 // instead.
		 boolean haulSpinnerVisible = spnUchPass.getVisibility() != View.GONE;
		 long haulId = haulSpinnerVisible
				 ? spnUchPass.getSelectedItemId()
				 : train.getTrainHaulId();

		 Calculation.CalculationData data = passCalc.getCalculationData(haulId, spnSeriaPass.getSelectedItemId());
		 if (data != null) {
			 // The length is refreshed only when the spinner is visible and either no length is
			 // set yet or the selected haul differs from train's. For example, train on haul 5
			 // with length 120, user picks haul 7 whose data length is 95: the field and train
			 // both become 95. In the edit state the stored length is kept.
			 if (haulSpinnerVisible & ((train.getHaulLength() == 0) | (train.getTrainHaulId() != spnUchPass.getSelectedItemId()))) {
				 if (train.getHaulLength() != data.getHaulLength()) {
					 /*
					  * Обновляем текст в поле и в объекте
					  * */
					 edUchLength.setText(String.valueOf(data.getHaulLength()));
					 train.setHaulLength(data.getHaulLength());
				 }
			 }

			 // Idle and getaway are refreshed from the data when either is unset (0) or the
			 // previous series differs from the data's locomotive.
			 if ((train.getIdleAnHour() == 0) | (train.getGetaway() == 0) | (train.getSeriaIdHead() != data.getLocoId())) {
				 if (train.getIdleAnHour() != data.getIdle()) {
					 edProgrev.setText(Calculation.format.format(data.getIdle()));
					 train.setIdleAnHour(data.getIdle());
				 }

				 if (train.getGetaway() != data.getGetaway()) {
					 train.setGetaway(data.getGetaway());
					 edTroganie.setText(train.getGetAwayM());
				 }
			 }
		 }
		 // The udr field is recomputed only in manual mode, where it is visible and editable.
		 if (uchLengthEditCheck.isChecked()) {
			 changeUdrFields();
		 }
	 }

	 /**
	  * Reads the mass and fills the udr field with getUdr for the selected haul and series,
	  * rounded to 2 places. If the mass is empty or not a number, it counts as 0 and the field is
	  * cleared.
	  */
	 private void changeUdrFields() {
		 int massPass = 0;
		 try {
			 massPass = AppUtils.getIntValueFromTextField(edMassPass.getText());
		 } catch (NumberFormatException | NullPointerException e) {
			 //Некорректная масса - считаем её нулевой
		 }

		 if (massPass != 0) {
			 double udrPass = passCalc.getUdr(PASS_CALCULATION_ID, massPass, 0, (int) spnUchPass.getSelectedItemId(), (int) spnSeriaPass.getSelectedItemId());
			 edUdrEdit.setText(String.valueOf(Calculation.round(udrPass, 2)));
		 } else {
			 edUdrEdit.setText("");
		 }
	 }

	 @Override public void onClick(View v) {
		 switch (v.getId()) {
			 case R.id.btnResultPass:

				 //Масса поезда в инт, нужна для расчетов
				 int mweight = AppUtils.getIntValueFromTextField(edMassPass.getText());
				 double udrPass;
				 //Если выбрана галочка
				 if (uchLengthEditCheck.isChecked()) {
					 edUchLength.setError(null);
					 edTroganie.setError(null);
					 edUdrEdit.setError(null);
					 edProgrev.setError(null);
					 if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edUchLength.getText()))) {
						 edUchLength.setError(getString(R.string.not_empty_field));
						 return;
					 }
					 if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edTroganie.getText()))) {
						 edTroganie.setError(getString(R.string.not_empty_field));
						 return;
					 }
					 if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edUdrEdit.getText()))) {
						 edUdrEdit.setError(getString(R.string.not_zero_field));
						 return;
					 }
					 if (TextUtils.isEmpty(AppUtils.getTextFromEditable(edProgrev.getText()))) {
						 edProgrev.setError(getString(R.string.not_zero_field));
						 return;
					 }
					 uchLength = AppUtils.getIntValueFromTextField(edUchLength.getText());

					 udrPass = AppUtils.getDoubleValueFromTextField(edUdrEdit.getText());
					 double troganie = AppUtils.getDoubleValueFromTextField(edTroganie.getText());
					 // The entered getaway is divided by 1000 before it is stored; for example,
					 // 2.5 becomes 0.0025.
					 troganie = troganie / 1000;
					 train.setGetaway(troganie);

					 train.setHaulLength(uchLength);
				 } else {
					 // Automatic mode takes udr from Calculation for the mass and the two selected
					 // ids.
					 udrPass = passCalc.getUdr(PASS_CALCULATION_ID, mweight, 0, (int) spnUchPass.getSelectedItemId(), (int) spnSeriaPass.getSelectedItemId());
				 }
				 // All four fields are parsed as doubles; stops, idle and nagon are cut to int
				 // when stored in train.
				 double progrev = AppUtils.getDoubleValueFromTextField(edProgrev.getText());
				 double stations = AppUtils.getDoubleValueFromTextField(edStations.getText());
				 double prostoy = AppUtils.getDoubleValueFromTextField(edProstoi.getText());
				 double nagon = AppUtils.getDoubleValueFromTextField(edNagon.getText());

				 train.setIdleAnHour(progrev);
				 train.setWeight(String.valueOf(mweight));
				 train.setStopsAmount((int) stations);
				 train.setCommonIdle((int) prostoy);
				 train.setNagon((int) nagon);

				 textResult.setText(getString(R.string.length_area).concat(String.valueOf(train.getHaulLength()))
						 .concat(getString(R.string.comma)).concat(getString(R.string.ud_rashod)).concat(String.valueOf(Calculation.round(udrPass, 3))));

				 // Starting consumption is getaway × stops × mass; for example, 0.0025 × 4 × 1000
				 // = 10.
				 double traga = (train.getGetaway() * (stations * mweight));
				 double idle = passCalc.getIdle(prostoy, spnSeriaPass.getSelectedItemId(), train.getIdleAnHour());
				 double nagonFull = passCalc.getNagon(nagon);

				 // The weight is parsed back from the string just stored from mweight.
				 double finalNorm = passCalc.finalCalc(Integer.parseInt(train.getWeight()), udrPass, train.getHaulLength(), idle, traga, 0, 0.0, nagonFull);

				 String ans = " расход на нагон = " + nagonFull + " расход на трогание =  " + traga + " расход на простой = " + idle;
				 // RoundingMode.DOWN cuts the shown value to 2 decimals, so 123.456 shows as
				 // 123.45. The fuel norm stored on the next line keeps the full value.
				 edResultPass.setText(String.valueOf(BigDecimal.valueOf(finalNorm).setScale(2, RoundingMode.DOWN).doubleValue()));
				 tCom2.setText(ans);

				 train.setFuelNorm(String.valueOf(finalNorm));

				 // Only the edit states offer saving. The scroll is posted so that it runs after
				 // layout, when btnSavePass.getBottom() has its final value.
				 switch (mState) {
					 case FuelHostActivity.STATE_AUTO_EDIT:
					 case FuelHostActivity.STATE_CUSTOM_EDIT:
						 btnSavePass.setVisibility(View.VISIBLE);
						 btnSavePass.setOnClickListener(this);
						 scroll.post(new Runnable() {
							 @Override public void run() {
								 scroll.smoothScrollTo(0, btnSavePass.getBottom());
							 }
						 });
						 break;
				 }
				 break;
			 case R.id.btnSavePass:
				 // The whole train, including the computed fuel norm, goes back as the result, and
				 // the host activity closes.
				 Intent back = new Intent();
				 back.putExtras(train.getBundle());
				 mActivity.setResult(Activity.RESULT_OK, back);
				 mActivity.finish();

				 break;
			 case R.id.but_idle:
				 showMessage("Включает в себя: время простоя на стоянках, время от начала приемки ТПС до отправления и время от прибытия до сдачи ТПС, в минутах");
				 break;
			 case R.id.button_uch_edit:
				 // Checking shows the manual fields, recomputes udr and fills empty manual fields
				 // from train; unchecking hides them and detaches the text watchers.
				 CheckBox checkBox = (CheckBox) v;
				 boolean checked = checkBox.isChecked();
				 setHiddenFields(checked);
				 if (checked) {
					 changeUdrFields();
					 fillCustomFields();
				 }
				 break;
			 case R.id.help_progrev:
				 showMessage(getString(R.string.help_progrev_message));
				 break;
			 case R.id.help_troganie:
				 showMessage(getString(R.string.help_troganie_message));
				 break;
			 case R.id.help_udr:
				 showMessage(getString(R.string.help_udr_message));
				 break;
		 }
	 }

	 /**
	  * Only fields whose parsed value is 0 are filled, so anything the user has already typed is
	  * kept.
	  */
	 private void fillCustomFields() {
		 if (AppUtils.getDoubleValueFromTextField(edUchLength.getText()) == 0) {
			 edUchLength.setText(String.valueOf(train.getHaulLength()));
		 }
		 if (AppUtils.getDoubleValueFromTextField(edTroganie.getText()) == 0) {
			 edTroganie.setText(train.getGetAwayM());
		 }
		 if (AppUtils.getDoubleValueFromTextField(edProgrev.getText()) == 0) {
			 edProgrev.setText(Calculation.format.format(train.getIdleAnHour()));
		 }
	 }

	 private void showMessage(String s) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		 builder.setMessage(s)
				 .setCancelable(true);
		 AlertDialog alert = builder.create();
		 alert.show();
	 }

	 @Override public void onDestroyView() {
		 super.onDestroyView();
		 // changeCursor closed each replaced cursor; the last ones are closed here.
		 if (scaHaul != null) scaHaul.changeCursor(null);
		 if (scaLoco != null) scaLoco.changeCursor(null);
	 }

	 @Override public void onNothingSelected(AdapterView<?> parent) {

	 }

	 /**
	  * Watchers sit only on the length and mass fields, and the Editable is compared by reference.
	  * Length edits update the length label; mass edits recompute udr.
	  */
	 @Override public void afterTextChanged(Editable s) {
		 if (s == edUchLength.getText()) {
			 textResult.setText(String.format("%s %s", getString(R.string.length_area), s));
		 } else {
			 changeUdrFields();
		 }
	 }

	 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	 }

	 @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

	 }
 }
