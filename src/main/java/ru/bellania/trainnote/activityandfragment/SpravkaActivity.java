package ru.bellania.trainnote.activityandfragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.activityandfragment.settings.LayoutSettingsFragment;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.util.AppUtils;

/**
 * Справка об обеспечении поезда тормозами: по весу поезда и фактическому нажатию тормозных
 * колодок считает требуемое нажатие, нажатие на 100 тс и число осей ручных тормозов для уклона.
 * Уклон и норма нажатия на 100 тс выбираются из списков настроек, по умолчанию — значения
 * uklonSettings и press100Settings.
 */
public class SpravkaActivity extends AppCompatActivity implements View.OnClickListener {

    private MeizuTextInputEditText edWeight;
    private MeizuTextInputEditText edPress;
    private Spinner spnUklon;
    private Spinner spnPress100;
    private TextView tvRequiredPress;
    private TextView tvFactPress100;
    private TextView tvHandBrakes;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spravka);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.spravka_title));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        edWeight = findViewById(R.id.spravka_weight);
        edPress = findViewById(R.id.spravka_press);
        spnUklon = findViewById(R.id.spravka_uklon);
        spnPress100 = findViewById(R.id.spravka_press100);
        tvRequiredPress = findViewById(R.id.spravka_required_press);
        tvFactPress100 = findViewById(R.id.spravka_fact_press100);
        tvHandBrakes = findViewById(R.id.spravka_hand_brakes);
        tvResult = findViewById(R.id.spravka_result);
        Button butCalc = findViewById(R.id.spravka_calc);
        butCalc.setOnClickListener(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        setupSpinner(spnUklon, R.array.pref_spravka_uklon_entries,
                Integer.parseInt(sp.getString(LayoutSettingsFragment.UKLON, "0")));
        setupSpinner(spnPress100, R.array.pref_spravka_press_entries,
                Integer.parseInt(sp.getString(LayoutSettingsFragment.PRESS_100, "0")));
    }

    private void setupSpinner(Spinner spinner, int arrayId, int selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(arrayId));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.spravka_calc) {
            calculate();
        }
    }

    /**
     * Вес должен быть больше нуля, нажатие — заполнено; иначе поле помечается ошибкой и расчёт не
     * выполняется.
     */
    private void calculate() {
        double weight = parse(AppUtils.getTextFromEditable(edWeight.getText()));
        double press = parse(AppUtils.getTextFromEditable(edPress.getText()));
        boolean ok = true;
        if (weight <= 0) {
            edWeight.setError(getString(R.string.spravka_weight_error));
            ok = false;
        }
        if (press < 0) {
            edPress.setError(getString(R.string.spravka_press_error));
            ok = false;
        }
        if (!ok) {
            tvRequiredPress.setText("");
            tvFactPress100.setText("");
            tvHandBrakes.setText("");
            tvResult.setText("");
            return;
        }
        double uklon = parse((String) spnUklon.getSelectedItem());
        double press100 = parse((String) spnPress100.getSelectedItem());

        // Требуемое нажатие: норма на 100 тс, умноженная на вес в сотнях тонн.
        double required = Math.ceil(weight * press100 / 100);
        double fact100 = Calculation.round(press * 100 / weight, 1);
        // Ручные тормоза грузового поезда: 0,2 оси на 100 тс на площадке и ещё 0,1 на каждую
        // тысячную уклона.
        int handBrakes = (int) Math.ceil(Calculation.round(weight / 100 * (0.2 + 0.1 * uklon), 2));

        tvRequiredPress.setText(String.valueOf((long) required));
        tvFactPress100.setText(String.valueOf(fact100));
        tvHandBrakes.setText(String.valueOf(handBrakes));
        tvResult.setText(press >= required ? getString(R.string.spravka_ok) : getString(R.string.spravka_not_ok));
    }

    /**
     * Берёт число из текста («33 тс» даёт 33); пустое или нечисловое значение даёт -1.
     */
    private static double parse(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.').replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
