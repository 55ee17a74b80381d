/*
 * Lets the user enter a new temporary speed limit, or edit an existing one, with an on-screen
 * digit keypad, and stores it in the shared EMap list. onCreate reads the map data, the initial
 * sector and the way number. onCreateView wires up the views. onViewCreated then loads the edited
 * limit or creates a new one, and init pushes every field into its view. Each keypad digit goes to
 * whichever field has focus and passes through that field's change method, which applies the
 * field's own limits and updates its text. OK checks the km/picket range against the chosen
 * sector's bounds and checks the speed, then saves, posts a "limit_edit" fragment result and
 * closes; Cancel closes without saving.
 */
package ru.bellania.trainnote.tracker;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import ru.bellania.trainnote.R;

/**
 * This fragment can be used to enter a new temp speed limit.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 */
public class TempSpeedLimitEditorFragment extends Fragment implements View.OnClickListener {
    /**
     * Index of the edited limit in eMap's list, read from the "position" argument; saveLimit
     * appends the limit only when this is below zero.
     */
    private int mPosition;

    /**
     * Kept so the Next button can find the focused view and so error snackbars have an anchor.
     */
    private View rootView;

    private EMap eMap;
    private TextView curSectorTextView;
    private TextView haulNameTextView;
    private TextView fromToTextView;
    private TextView wayNumberTextView;
    private TextView startKmTextView;
    private TextView startPkTextView;
    private TextView endKmTextView;
    private TextView endPkTextView;
    private TextView speedTextView;
    /**
     * Text of the sector field in the form "current/max"; it stays null until changeSector first
     * runs.
     */
    private String sectorText;
    private int currentSector = 0;
    /**
     * Km points for each sector number; the first and last point of a sector give its start and
     * end ordinate.
     */
    private SparseArray<ArrayList<KmPoint>> kmPoints;
    private int wayNumber = 1;
    private int speed = 0;
    private int startKm = 0;
    private int startPicket = 0;
    private int endKm = 0;
    private int endPicket = 0;
    /**
     * Highest sector number; switching sectors wraps between 1 and this value.
     */
    private int maxSector;
    /**
     * Limit being edited or created; prepareNewLimit copies the field values into it before
     * saving.
     */
    private TempSpeedLimit limit;
    private String wayNumberText;
    /**
     * Ordinates of the current sector's first and last km point, set by changeSectorBounds and
     * used both for the from-to text and for validation.
     */
    private int sectorStartCoordinate;
    private int sectorEndCoordinate;

    public TempSpeedLimitEditorFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments may carry "position" to edit an existing limit and "way_number" for the initial
     * way.
     */
    public static TempSpeedLimitEditorFragment newInstance(Bundle arguments) {
        TempSpeedLimitEditorFragment fragment = new TempSpeedLimitEditorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step reads eMap, so it is fetched first.
        eMap = MainTrackerActivity.getEMap();

        maxSector = eMap.getMaxSector();
        kmPoints = eMap.getKmPointsArray();
        // Before the first fix there is no current sector, so a new limit starts in sector 1.
        currentSector = Math.max(1, eMap.getCurrentSector());
        if (getArguments() != null) {
            // This only sets the default; in edit mode loadDataFromEditedObject replaces it with
            // the limit's own way number.
            wayNumber = getArguments().getInt("way_number", wayNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.gles_speed_limit_editor, container, false);

        haulNameTextView = rootView.findViewById(R.id.haulName);

        fromToTextView = rootView.findViewById(R.id.from_to);

        wayNumberTextView = rootView.findViewById(R.id.wayNumber);
        wayNumberTextView.setOnClickListener(this);
        // On first creation wayNumberText and sectorText are still null; init in onViewCreated
        // fills both views.
        wayNumberTextView.setText(wayNumberText);

        rootView.findViewById(R.id.wayNumberLabel).setOnClickListener(this);

        curSectorTextView = rootView.findViewById(R.id.sector);
        curSectorTextView.setOnClickListener(this);
        curSectorTextView.setText(sectorText);

        startKmTextView = rootView.findViewById(R.id.startKm);
        // The start km field takes focus first, so keypad digits go there until the user moves on.
        startKmTextView.requestFocus();
        startKmTextView.setOnClickListener(this);

        startPkTextView = rootView.findViewById(R.id.startPk);
        startPkTextView.setOnClickListener(this);

        endKmTextView = rootView.findViewById(R.id.endKm);
        endKmTextView.setOnClickListener(this);

        endPkTextView = rootView.findViewById(R.id.endPk);
        endPkTextView.setOnClickListener(this);

        speedTextView = rootView.findViewById(R.id.speed);
        speedTextView.setOnClickListener(this);

        // The digit buttons and delete share one handler, which reads the button label as the
        // digit.
        rootView.findViewById(R.id.button1).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button2).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button3).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button4).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button5).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button6).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button7).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button8).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button9).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button0).setOnClickListener(this::clickNumberButton);
        rootView.findViewById(R.id.button_delete).setOnClickListener(this::clickNumberButton);

        Button nextButton = rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(this);

        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        rootView.findViewById(R.id.button_cancel).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The values must be loaded before init runs, and init needs the views, so this runs here
        // rather than in onCreate.
        if (isEditMode()) {
            loadDataFromEditedObject();
        } else {
            limit = new TempSpeedLimit();
        }

        init();
    }

    /**
     * Method for changing or deleting a limit. Checks arguments for a position to edit.
     *
     * @return if the fragments starts for edit mode
     */
    private boolean isEditMode() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Assigns mPosition as a side effect; the default of -1 means the fragment creates a
            // new limit.
            if ((mPosition = arguments.getInt("position", -1)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads field values from the edited limit.
     */
    private void loadDataFromEditedObject() {
        this.mPosition = getArguments().getInt("position", -1);
        // The limit is taken from the shared list; prepareNewLimit later changes this object
        // through its setters, and saveLimit does not add it again.
        limit = eMap.getTempSpeedLimits().get(mPosition);

        currentSector = limit.getSector();
        wayNumber = limit.getWayNumber();
        speed = limit.getSpeed();
        startKm = limit.getStartKm();
        startPicket = limit.getStartPk();
        endKm = limit.getEndKm();
        endPicket = limit.getEndPk();
    }

    /**
     * Change text dynamically based on given values. Default and edit mode use the same behaviour.
     */
    private void init() {
        // The way number is set first because changeSector looks up station names for the current
        // way number; changeSector also sets the sector bounds that validation reads.
        changeWayNumber(wayNumber);
        changeSector(currentSector);
        changeStartKm(startKm);
        changeEndKm(endKm);
        changeStartPk(startPicket);
        changeEndPk(endPicket);
        changeSpeed(speed);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wayNumberLabel:
                wayNumberTextView.requestFocus();
                break;
            case R.id.speedLabel:
                speedTextView.requestFocus();
                break;
            case R.id.haulName:
                curSectorTextView.requestFocus();
                break;
            case R.id.button_next:
                selectNextViewOrSector();
                break;
            case R.id.button_ok:
                // Null means both checks passed, and only then is anything saved.
                String errorString = validateLimit();
                if (errorString == null) {
                    applyResult();
                } else {
                    showAlert(errorString);
                }
                break;
            case R.id.button_cancel:
                // Leaves without calling prepareNewLimit, so neither the limit nor the list is
                // changed.
                closeFragment();
                break;
        }
    }

    /**
     * Method for button to change focus if needed.
     */
    private void selectNextViewOrSector() {
        View focusedChild = rootView.findFocus();
        // When no view has focus, Next does nothing.
        if (focusedChild != null) {
            // On the sector field, Next cycles through the sectors instead of moving focus.
            if (focusedChild.getId() == R.id.sector) {
                switchToNextSector();
            } else {
                selectNextView(focusedChild);
            }
        }
    }

    /**
     * Depending on the focused view get next one.
     */
    private void selectNextView(View focusedChild) {
        // Focus moves to the nearest focusable view to the right; when there is none, focus stays
        // where it is.
        View next = focusedChild.focusSearch(View.FOCUS_RIGHT);
        if (next != null) {
            next.requestFocus();
        }
    }

    /**
     * Method for next button to change sector and load haulName dynamically.
     */
    private void switchToNextSector() {
        // Wraps around: with 12 sectors, 5 becomes 6 and 12 becomes 1.
        int newSector = (currentSector < maxSector) ? (currentSector + 1) : 1;
        changeSector(newSector);
    }

    /**
     * Method for validating input data separated by corresponding fields. Collects error message if any.
     *
     * @return error text or null if no error
     */
    private String validateLimit() {
        // The range check runs first, so when both checks fail only its message is shown.
        if (!isLimitInSector()) return "Введёный километр выходит за пределы участка";
        if (!speedIsValid()) return "Скорость должна быть больше 10 или равна 0";
        return null;
    }

    /**
     * Validates limit by km in sector params.
     *
     * @return boolean value being true or false
     */
    private boolean isLimitInSector() {
        // Converts km and picket to an ordinate, with km 1 picket 1 as 0: km 5 picket 3 gives 4000
        // + 200 = 4200. getFromToName applies the inverse.
        int startLimitLong = (startKm - 1) * 1000 + (startPicket - 1) * 100;
        int endLimitLong = (endKm - 1) * 1000 + (endPicket - 1) * 100;

        boolean limitStartValid = true;
        // A point that maps to 0 or below, such as a km of 0, is not checked and passes.
        if (startLimitLong > 0) {
            // The bounds are inclusive: for a sector from 3000 to 9000, 4200 passes and 9100
            // fails.
            limitStartValid = !(startLimitLong > sectorEndCoordinate | startLimitLong < sectorStartCoordinate);
        }
        boolean limitEndValid = true;
        if (endLimitLong > 0) {
            limitEndValid = !(endLimitLong > sectorEndCoordinate | endLimitLong < sectorStartCoordinate);
        }
        return limitStartValid & limitEndValid;
    }

    /**
     * Speed must be 0 or at least 10.
     *
     * @return boolean value being true or false
     */
    private boolean speedIsValid() {
        // 0 and 10 pass and 5 fails; prepareNewLimit saves a speed of 0 under the name "ост.".
        return speed >= 10 | speed == 0;
    }

    private void applyResult() {
        // The list is updated before the "limit_edit" result is posted, and the fragment closes
        // last.
        saveLimit();
        sendResult();
        closeFragment();
    }

    public void saveLimit() {
        prepareNewLimit();

        // A new limit is appended here; an edited limit was taken from the list and is not added
        // again.
        if (!(mPosition > -1)) {
            eMap.getTempSpeedLimits().add(limit);
        }
    }

    private void sendResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("resultKey", true);
        // Delivered through the parent fragment manager under the request key "limit_edit".
        getParentFragmentManager().setFragmentResult("limit_edit", bundle);
    }

    /**
     * Changes values of an object for saving.
     */
    private void prepareNewLimit() {
        limit.setSpeed(speed);
        limit.setSector(currentSector);
        limit.setWayNumber(wayNumber);
        // Saving resets the played flag, for edited limits as well as new ones.
        limit.setPlayed(false);
        limit.setStartKm(startKm);
        limit.setStartPk(startPicket);
        limit.setEndKm(endKm);
        limit.setEndPk(endPicket);
        if (speed == 0) {
            limit.setName("ост.");
        } else {
            limit.setName(String.valueOf(speed));
        }
        // Both ordinates come from the limit's getters, after the km and picket values above have
        // been set.
        int start = limit.getStartLineCoordinate();
        int end = limit.getEndLineCoordinate();

        if (end < 0) { // no valid end: the limit ends where it starts
            limit.setEndKm(startKm);
            limit.setEndPk(startPicket);
            end = start;
        }

        // The length is one picket of 100 plus the distance between the ends, and the line starts
        // at the smaller ordinate, so reversed ends give the same result: start 4700 and end 4200
        // give coordinate 4200 and length 600.
        int baseLenght = 100;
        int length = baseLenght + Math.abs(start - end);
        int minCoordinate = Math.min(start, end);
        limit.setLineCoordinate(minCoordinate);
        limit.setLength(length);
    }

    /**
     * Shows a snackbar with the given error text.
     *
     * @param errorString - text to be shown
     */
    private void showAlert(String errorString) {
        // Skipped when the fragment is not attached to a context.
        if (getContext() != null) {
            Snackbar.make(rootView, errorString, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Method for input via onscreen keyboard. Only input fields values in focus can be changed.
     */
    private void clickNumberButton(View view) {
        int id = view.getId();
        // Delete contributes an empty string; every other button contributes its label text.
        String numberText = id != R.id.button_delete ? (String) ((Button) view).getText() : "";

        // Only the focused field changes; when no field has focus, the press is ignored.
        if (wayNumberTextView.isFocused()) {
            int newWay = id == R.id.button_delete ? deleteLastDigit(wayNumber) : getWayNumberFromText(numberText);
            changeWayNumber(newWay);

        } else if (curSectorTextView.isFocused()) {
            // Delete on the sector field steps back one sector, wrapping from 1 to maxSector.
            int newSector = id == R.id.button_delete ? (currentSector > 1 ? currentSector - 1 : maxSector) : prepareSector(numberText);
            changeSector(newSector);

        } else if (startKmTextView.isFocused()) {
            // The digit is appended to the displayed text, so 12 followed by 5 gives 125;
            // changeStartKm drops results of 11000 or more.
            int newStartKm = id == R.id.button_delete ? deleteLastDigit(startKm) : Integer.parseInt(startKmTextView.getText().toString().concat(numberText));
            changeStartKm(newStartKm);

        } else if (startPkTextView.isFocused()) {
            // The digit is appended, and changeStartPk reduces any result above 10 to its last
            // digit.
            int newStartPk = Integer.parseInt(startPkTextView.getText().toString().concat(numberText));
            changeStartPk(newStartPk);

        } else if (endKmTextView.isFocused()) {
            int newEndKm = id == R.id.button_delete ? deleteLastDigit(endKm) : Integer.parseInt(endKmTextView.getText().toString().concat(numberText));
            changeEndKm(newEndKm);

        } else if (endPkTextView.isFocused()) {
            int newEndPk = Integer.parseInt(endPkTextView.getText().toString().concat(numberText));
            changeEndPk(newEndPk);

        } else if (speedTextView.isFocused()) {
            // Speeds of 200 or more are dropped by changeSpeed, which keeps the previous value.
            int newSpeed = id == R.id.button_delete ? deleteLastDigit(speed) : Integer.parseInt(speedTextView.getText().toString().concat(numberText));
            changeSpeed(newSpeed);

        }
    }

    /**
     * Removes the last decimal digit: 125 gives 12, and any single digit gives 0.
     */
    private int deleteLastDigit(int intValue) {
        String oldValue = String.valueOf(intValue);
        return oldValue.length() > 1 ? Integer.parseInt(deleteLastChar(oldValue)) : 0;
    }

    private String deleteLastChar(String oldValue) {
        return oldValue.substring(0, oldValue.length() - 1);
    }

    private int getWayNumberFromText(String text) {
        // Allows up to three digits: 12 followed by 3 gives 123, while 123 followed by 4 gives
        // 1234, which is too long, so the way number restarts at 4.
        int newWay = Integer.parseInt(String.valueOf(wayNumber).concat(text));
        if (newWay > 999) {
            newWay = Integer.parseInt(text);
        }
        return newWay;
    }

    private void changeWayNumber(int newWay) {
        wayNumber = newWay;
        wayNumberText = String.valueOf(wayNumber);
        wayNumberTextView.setText(wayNumberText);
    }

    /**
     * Appends the typed digit while the result stays within maxSector, otherwise restarts from the
     * digit, using 1 when the digit is 0. With 12 sectors, sector 1 followed by 5 gives 5, not 15.
     * A digit beyond maxSector itself is not taken.
     */
    private int prepareSector(String text) {
        int newSector = Integer.parseInt(String.valueOf(currentSector).concat(text));
        if (newSector > eMap.getMaxSector()) {
            newSector = Math.max(1, Integer.parseInt(text));
        }
        return newSector > eMap.getMaxSector() ? currentSector : newSector;
    }

    /**
     * The bounds are updated before the from-to text is built, because that text reads them; the
     * haul name uses the current way number.
     */
    private void changeSector(int newSector) {
        currentSector = newSector;
        sectorText = newSector + "/" + maxSector;
        changeSectorBounds();
        curSectorTextView.setText(sectorText);
        String fromTo = getFromToName();
        fromToTextView.setText(fromTo);
        String name = getHaulName(newSector);
        haulNameTextView.setText(name);
    }

    private String getHaulName(int sector) {
        ArrayList<Station> stationList = eMap.getStationListForWayNumber(wayNumber).get(sector);

        int waysNumber = 1; // fall back to other way numbers that have stations for this sector
        // Stops at the first way number from 1 to 30 that has a list for this sector; if none has
        // one, the name shows that there are no stations.
        while (waysNumber < 31 && stationList == null) {
            stationList = eMap.getStationListForWayNumber(waysNumber).get(sector);
            waysNumber++;
        }

        String name;
        if (stationList == null || stationList.size() == 0) {
            name = "Нет станций";
        } else {
            int count = stationList.size();
            // Shows the first and the last station of the list.
            name = stationList.get(0).getName() + " - " + stationList.get(count - 1).getName();
        }
        return name;
    }

    private String getFromToName() {
        // Inverse of the conversion in isLimitInSector: 4200 gives 5 km 3 pk.
        int startMetersWithin1000 = sectorStartCoordinate % 1000;
        int endMetersWithin1000 = sectorEndCoordinate % 1000;
        String start = (sectorStartCoordinate / 1000 + 1) + " км " + ((startMetersWithin1000 / 100) + 1) + "пк";
        String end = (sectorEndCoordinate / 1000 + 1) + " км " + ((endMetersWithin1000 / 100) + 1) + " пк";
        return start + " - " + end;
    }

    private void changeSectorBounds() {
        // Requires a non-empty point list for currentSector; its first and last entries give the
        // bounds.
        KmPoint start = kmPoints.get(currentSector).get(0);
        KmPoint end = kmPoints.get(currentSector).get(kmPoints.get(currentSector).size() - 1);
        sectorStartCoordinate = start.getOrdinate();
        sectorEndCoordinate = end.getOrdinate();
    }

    private void changeSpeed(int newSpeed) {
        // Values of 200 or more are ignored and the field keeps its text: 19 followed by 9 gives
        // 199, but 199 followed by 0 is dropped.
        if (newSpeed < 200) {
            speed = newSpeed;
            speedTextView.setText(String.valueOf(newSpeed));
        }
    }

    private void changeEndPk(int newEndPk) {
        // A picket above 10 keeps only its last digit: 1 followed by 5 gives 15, which is stored
        // as 5, while 1 followed by 0 gives 10, which is kept.
        if (newEndPk > 10) {
            newEndPk = newEndPk % 10;
        }
        endPicket = newEndPk;
        endPkTextView.setText(String.valueOf(newEndPk));
    }

    private void changeEndKm(int newEndKm) {
        // Km values of 11000 or more are ignored: 1099 followed by 9 is accepted, but 10999
        // followed by 1 is not.
        if (newEndKm < 11000) {
            endKm = newEndKm;
            endKmTextView.setText(String.valueOf(newEndKm));
        }
    }

    private void changeStartPk(int newStartPk) {
        // Same rule as in changeEndPk.
        if (newStartPk > 10) {
            newStartPk = newStartPk % 10;
        }
        startPicket = newStartPk;
        startPkTextView.setText(String.valueOf(newStartPk));
    }

    private void changeStartKm(int newStartKm) {
        // Same limit as in changeEndKm.
        if (newStartKm < 11000) {
            startKm = newStartKm;
            startKmTextView.setText(String.valueOf(newStartKm));
        }
    }

    private void closeFragment() {
        // Closes through the activity's back handling, and does nothing when the fragment is
        // detached.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
