/*
 * Works out the actual average speed over one haul and returns it to the caller. A Train is
 * rebuilt from the intent extras, which supply the station names, haul length, departure and
 * arrival stamps, idle time and speed norm shown on screen. The result button divides the length
 * by the travel time less the idle minutes, in hours, and shows the speed and its share of the
 * norm. Saving writes the idle time, the computed speed and the norm back into the Train. It then
 * returns them as RESULT_OK on the launching intent. factSpeed is shared between the two steps and
 * stays 0 until a calculation has set it.
 */
package ru.bellania.trainnote.activityandfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.model.Train;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.AppUtils;

public class SpeedCalculationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Plain TextViews that only display the stamps; the times themselves come from the Train.
     */
    private TextView btnTimeDeparture;
    private TextView btnTimeArrival;
    private MeizuTextInputEditText edSpeedNorm;
    private MeizuTextInputEditText edTimeIdle;
    private TextView textResult;
    private TextView tCom;

    /**
     * Filled from the extras and sent back through getSpeedBundle on save.
     */
    private Train train;
    private TextView tripTime;

    private double normSpeed;
    /**
     * Stays 0 until calculateSpeed sets it, so saving first stores "0.0".
     */
    private double factSpeed;
    /**
     * Haul length in km, taken from the Train in onCreate; 0 without extras.
     */
    private double length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speed_calculation);
        TimeZone timeZone = AppConfig.getCapitalTimeZone(this);
        Toolbar myToolbar = findViewById(R.id.my_toolbar2);
        setSupportActionBar(myToolbar);
        setupActionBar();
        TextView tName = findViewById(R.id.haul_name);
        TextView tLen = findViewById(R.id.haul_length);
        btnTimeDeparture = findViewById(R.id.edDeparture);
        btnTimeArrival = findViewById(R.id.edArrival);
        edTimeIdle = findViewById(R.id.edStop);
        edSpeedNorm = findViewById(R.id.ed_speed_norm);
        textResult = findViewById(R.id.edResult);
        tCom = findViewById(R.id.tCom);
        tripTime = findViewById(R.id.trip_time);
        Button btnResult = findViewById(R.id.btnResult);
        btnResult.setOnClickListener(this);
        Intent intent = getIntent();
        train = new Train();
        // Also read when the activity is recreated: the train and the length live only here, and
        // the edit fields then get the user's restored text back.
        boolean hasExtras = intent.getExtras() != null;
        if (hasExtras) {
            train.setSpeedFromBundle(intent.getExtras());
            long idle = train.getIdleAtStations();
            String speedNorm = train.getSpeedNorm();
            String haulNameText = train.getStStartText() + " - " + train.getStEndText();
            String len = train.getHaulLength() + " " + "км";
            tName.setText(haulNameText);
            tLen.setText(len);
            // Idle is kept in milliseconds but edited in minutes; integer division drops any
            // partial minute.
            edTimeIdle.setText(String.valueOf(idle / TimeCalculation.MINUTE_IN_MILLIS));
            length = train.getHaulLength();
            edSpeedNorm.setText(speedNorm);

            // A zero stamp means the time is not set, so the field keeps its placeholder.
            if (train.getDeparture() != 0) {
                btnTimeDeparture.setText(getTimeAndDateString(train.getDeparture(), timeZone));
            }
            if (train.getArrival() != 0) {
                btnTimeArrival.setText(getTimeAndDateString(train.getArrival(), timeZone));
            }
            calculateDiffTime();
        }
    }

    private void calculateDiffTime() {
        if (train.getDeparture() != 0 & train.getArrival() != 0) {
            // Math.abs keeps the shown duration positive even if arrival comes before departure.
            tripTime.setText(TimeCalculation.getRelativeTimeString(Math.abs(train.getArrival() - train.getDeparture())));
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fuel, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }else if(item.getItemId()==R.id.action_save){
            saveDataAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void saveDataAndClose() {
        long idleAtStations = AppUtils.getLongFromText(AppUtils.getTextFromEditable(edTimeIdle.getText()));
        // Converts the entered minutes back to the milliseconds the Train stores.
        train.setIdleAtStations(idleAtStations * TimeCalculation.MINUTE_IN_MILLIS);
        // ROUND_DOWN truncates, e.g. 57.89 becomes "57.8", while the screen uses
        // Calculation.round.
        String result = String.valueOf(BigDecimal.valueOf(factSpeed).setScale(1, BigDecimal.ROUND_DOWN).doubleValue());
        train.setSpeedFact(result);
        // The norm is read from its field, so a save without a calculation keeps it.
        String normSpeedString = String.valueOf(BigDecimal.valueOf(AppUtils.getDoubleValueFromTextField(edSpeedNorm.getText())).setScale(1, BigDecimal.ROUND_DOWN).doubleValue());
        train.setSpeedNorm(normSpeedString);
        // The launching intent is reused, so its original extras go back along with the new
        // values.
        Intent response = getIntent();
        // The displayed text, which is empty if no calculation was made.
        response.putExtra("speed_fact", textResult.getText().toString());
        response.putExtras(train.getSpeedBundle());
        setResult(RESULT_OK, response);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnResult:
                calculateSpeed();
                break;
            // Only btnResult gets this listener in onCreate.
            case R.id.btnSave:
                saveDataAndClose();
                break;
        }
    }

    /**
     * Example: 120 km with a two-hour span and 30 idle minutes gives 1.5 h, so 80 km/h; with a
     * norm of 100 the comment reads 80.0 %.
     */
    private void calculateSpeed() {

        long dep = train.getDeparture();
        long arr = train.getArrival();
        if (AppUtils.getTextFromEditable(edSpeedNorm.getText()).isEmpty()) {
            edSpeedNorm.setError(getString(R.string.edit_empty_error));
            return;
        }
        if (!AppUtils.getTextFromEditable(edTimeIdle.getText()).isEmpty()) {

            // travel time in ms minus idle minutes
            double time = arr - dep - AppUtils.getDoubleValueFromTextField(edTimeIdle.getText()) * TimeCalculation.MINUTE_IN_MILLIS;

            // A zero or negative span (unset times, or idle longer than the trip) gives speed 0
            // rather than dividing by zero.
            if (time > 0) {
                factSpeed = length / (time / TimeCalculation.HOUR_IN_MILLIS);
            } else {
                factSpeed = 0;
            }
            normSpeed = AppUtils.getDoubleValueFromTextField(edSpeedNorm.getText());

            // factSpeed has already been updated when this check returns, so a later save keeps
            // it.
            if (normSpeed == 0) {
                edSpeedNorm.setError("Значение не должно быть равно нулю");
                return;
            }
            double roundedFactSpeed = Calculation.round(factSpeed, 1);
            textResult.setText(String.valueOf(roundedFactSpeed));

            // The %% is a literal percent sign in the format string.
            tCom.setText(String.format("Время в пути %s, скорость %s %%", TimeCalculation.getRelativeTimeString((long) time), String.valueOf(Calculation.round((factSpeed / normSpeed) * 100d, 1))));
        } else {
            edTimeIdle.setError(getString(R.string.edit_empty_error));
        }
        // Checked after the calculation, and only one of the two fields gets the error; a missing
        // departure hides a missing arrival.
        if (dep == 0) {
            btnTimeDeparture.setError(getString(R.string.edit_empty_error));
        } else if (arr == 0) {
            btnTimeArrival.setError(getString(R.string.edit_empty_error));
        }
    }

    /**
     * Date and time on separate lines, both in the given zone.
     */
    private String getTimeAndDateString(long timeStamp, TimeZone timeZone) {
        return TimeCalculation.getDate(timeStamp, timeZone) +
                "\n" +
                TimeCalculation.getTime(timeStamp, timeZone);
    }
}
