/*
 * Shows the pay breakdown for one saved payroll-history record whose row id comes in through the
 * fragment arguments. onCreate reads that id, and onCreateView inflates the layout and binds its
 * text views and visibility groups. onActivityCreated then looks up the record's year and month in
 * history_table and calls calculate(). calculate() asks TimeCalculation for that month's data and
 * payment components, writes them into the bound views, and reveals each optional group only when
 * its hours or coefficient is above zero.
 */
package ru.bellania.trainnote.activityandfragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.util.AppUtils;

/**
 * Фрагмент, который показывается на экране подробной выдачи зарплаты
 * Получаем на вход ID строки в таблице истории выдачи, и показываем по ней данные
 */
public class HistoryDetailActivityFragment extends Fragment {

    /**
     * Filled from the history row in onActivityCreated and read by calculate(); if no row matches,
     * they keep their previous values, which are 0 on first use.
     */
    private int month;
    private int year;
    /**
     * Zero means no record was passed in; onCreateView and onActivityCreated both check for this
     * before binding views or calculating.
     */
    private long id = 0;

    private TextView tvHoursFact;       // Фактическое количество часов
    private TextView tvHoursNorm;       // Часов по норме
    private TextView tvTariffHours;     // Тарифные часы
    private TextView tvTariffHoursPay;  // Зарплата за тарифные часы
    private TextView tvTariffText;      // Базовый тариф
    private TextView tvMonth;           // Месяц
    private TextView tvYear;
    private TextView tvPassHours;       // Пассажирские часы
    private TextView tvPassHoursPay;    // Зарплата за пассажирские часы
    private TextView tvReserveHours;    // Часы в резерве
    private TextView tvReserveHoursPay; // Деньги за часы в резерве
    private TextView tvNightHours;      // Ночные часы
    private TextView tvNightHoursPay;   // Зарплата за ночные часы
    private TextView tvHeavyLongHours;  // Часы тяжеловесности
    private TextView tvHeavyLongHoursPay; // Зарплата за тяжеловесность
    private TextView tvLongHaulHours;   // Часы за длинномерность
    private TextView tvLongHaulHoursPay;// Зарплата за длинномерность
    private TextView tvZoneK;             // лимитная зона
    private TextView tvZonePay;
    private TextView tvBamK;            // БАМ
    private TextView tvBamPay;          // БАМ - деньги
    private TextView tvTotalPay;        // Всего заработано
    private TextView tvSevK;            // Северные
    private TextView tvSevPay;
    private TextView tvRegionK;          // Районный тариф
    private TextView tvRegionPay;
    private TextView tvKlassK;          // Классность
    private TextView tvKlassPay;
    private TextView tvVredK;           // Вредность
    private TextView tvVredPay;
    private TextView tvTax;             // Оплата налогов

    private TextView tvOverTimeHalfMoneyText;  // Сверхурочка (1/2 тарифной ставки)
    private TextView tvOverTimeHalfText;
    private TextView tvOverTimeText;
    private TextView tvOverTimeMoneyText;
    private TextView tvOverTimeAllText;
    private TextView tvOverTimeAllMoneyText;
    private TextView tvKomPay;

    private Group groupPassenger;       // ГРУППЫ ВИЗИБЛ
    private Group groupNight;
    private Group groupReserve;
    private Group groupOver;
    private Group groupOverHalf;
    private Group groupOverAdd;
    private Group groupLong;            // длинномерность
    private Group groupHeavyLong;       // тяжеловесность
    private Group groupKlass;           // классность
    private Group groupNorth;           // северные надбавки
    private Group groupZoneAdd;
    private Group groupBamAdd;

    /**
     * The id is stored under the "id" key, which onCreate reads back; the arguments Bundle is kept
     * across re-creation, so the id survives a configuration change.
     */
    public static HistoryDetailActivityFragment newInstance(long id) {
        HistoryDetailActivityFragment fragment = new HistoryDetailActivityFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getLong("id");
        }

        // Casting to HistoryDetailActivity throws ClassCastException if this fragment is hosted by
        // any other activity.
        HistoryDetailActivity activity = (HistoryDetailActivity) getActivity();
        if (activity != null) {
            activity.setActionBarTitle("Расчётка");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =  inflater.inflate(R.layout.money, container, false);

        // Если не передали ID в фрагмент - ничего не делаем возвращаем пустую вьюху
        if (id == 0) return view;

        // The view fields are assigned only on this path, so calculate() must not run before
        // onCreateView has bound them for a non-zero id.
        tvHoursFact = view.findViewById(R.id.hoursFact);
        tvHoursNorm = view.findViewById(R.id.tvHoursNorm);
        tvTariffHours = view.findViewById(R.id.tarifHours);
        tvTariffHoursPay = view.findViewById(R.id.tarifHoursPay);
        tvTariffText = view.findViewById(R.id.tvTarif);
        tvMonth = view.findViewById(R.id.textViewMonth);
        tvYear = view.findViewById(R.id.tvYear);
        tvPassHours = view.findViewById(R.id.passHours);
        tvPassHoursPay = view.findViewById(R.id.passHoursPay);
        tvReserveHours = view.findViewById(R.id.reserveHours);
        tvReserveHoursPay = view.findViewById(R.id.reserveHoursPay);
        tvNightHours = view.findViewById(R.id.tvNightHours);
        tvNightHoursPay = view.findViewById(R.id.tvNightHoursPay);
        tvHeavyLongHours = view.findViewById(R.id.tvHeavyLongHours);
        tvHeavyLongHoursPay = view.findViewById(R.id.tvHeavyLongHoursPay);
        tvLongHaulHours = view.findViewById(R.id.tvLongHaulHours);
        tvLongHaulHoursPay = view.findViewById(R.id.tvLongHaulHoursPay);
        tvZoneK = view.findViewById(R.id.tvZoneK);
        tvZonePay = view.findViewById(R.id.tvZonePay);
        tvBamK = view.findViewById(R.id.bamHoursView);
        tvBamPay = view.findViewById(R.id.bamPayView);
        tvTotalPay = view.findViewById(R.id.tvTotalPay);
        tvSevK = view.findViewById(R.id.sev_k_percent);
        tvSevPay = view.findViewById(R.id.sevKPay);
        tvRegionK = view.findViewById(R.id.raionK);
        tvRegionPay = view.findViewById(R.id.raionKPay);
        tvKlassK = view.findViewById(R.id.klassK);
        tvKlassPay = view.findViewById(R.id.klassPay);
        tvVredK = view.findViewById(R.id.vredHours);
        tvVredPay = view.findViewById(R.id.vredHoursPay);
        tvTax = view.findViewById(R.id.tvNalog);

        tvOverTimeHalfMoneyText = view.findViewById(R.id.over_time_half_money);
        tvOverTimeHalfText = view.findViewById(R.id.over_time_half);
        tvOverTimeText = view.findViewById(R.id.over_time);
        tvOverTimeMoneyText = view.findViewById(R.id.over_time_money);
        tvOverTimeAllText = view.findViewById(R.id.over_time_all);
        tvOverTimeAllMoneyText = view.findViewById(R.id.over_time_all_money);
        tvKomPay = view.findViewById(R.id.tvKomPay);

        // The groups are only ever switched to VISIBLE in calculate(); their starting visibility
        // comes from the layout.
        groupPassenger = view.findViewById(R.id.group_passenger);
        groupNight = view.findViewById(R.id.group_night);
        groupKlass = view.findViewById(R.id.group_klass);
        groupNorth = view.findViewById(R.id.group_north);
        groupReserve = view.findViewById(R.id.group_reserve);
        groupOver = view.findViewById(R.id.group_over);
        groupOverHalf = view.findViewById(R.id.group_over_half);
        groupOverAdd = view.findViewById(R.id.group_over_add);
        groupBamAdd = view.findViewById(R.id.group_bam_add);
        groupZoneAdd = view.findViewById(R.id.group_zone_add);
        groupLong = view.findViewById(R.id.group_long);
        groupHeavyLong = view.findViewById(R.id.group_heavy_long);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DBHelper dbHelper = DBHelper.getInstance(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String table = "history_table";
        String[] columns = {"year", "month"};
        // id is a long, so concatenating it yields a plain numeric filter on _id.
        String selection = "_id = " + id;
        Cursor cursor = db.query(table, columns, selection, null, null, null, null);
        if (cursor != null) {
            // If several rows matched, the last row read would win; normally _id matches at most
            // one row.
            while(cursor.moveToNext()) {
                //Получаем данные по нужному месяцу
                month = cursor.getInt(cursor.getColumnIndex(columns[1]));
                year = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
            cursor.close();
            // If id was 0 the TextView fields are still null, so calculate() is skipped then, as
            // onCreateView skips binding them.
            if (id != 0) calculate();
        }
    }

    /**
     * Производим расчёт по выбранному месяцу и заполняем поля
     */
    private void calculate() {
        // All figures below come from this ContentValues and the SparseArray built from it; an
        // absent "norm_time" would make the unboxing on the next lines throw NullPointerException.
        ContentValues data = TimeCalculation.getMonthData(getActivity(), month, year);
        final long rangeMillis = AppUtils.getLongFromContentValues(data, "range_time");
        double hours = TimeCalculation.getRoundDexTime(rangeMillis);
        double hoursNorm = data.getAsDouble("norm_time");

        String [] months = getResources().getStringArray(R.array.months);

        // month is used directly as an index into R.array.months, so the stored month must fall
        // within that array's bounds.
        tvMonth.setText(months[month]);
        tvYear.setText(String.valueOf(year));
        tvHoursFact.setText(String.valueOf(hours));
        tvHoursNorm.setText(String.valueOf(Calculation.round(hoursNorm, 0)));

        // SparseArray.get returns null for a missing key, and unboxing that into a double throws
        // NullPointerException, so getPayment must fill every key read below.
        SparseArray<Double> money = TimeCalculation.getPayment(getContext(), data);
        double tariff = money.get(TimeCalculation.TARIFF);
        // Coefficients are fractions, so they are scaled to percent and truncated by the int cast:
        // 0.5 shows as "50%" and 0.155 shows as "15%".
        double region = money.get(TimeCalculation.REGION_K) * 100;
        tvRegionK.setText(String.format(Locale.getDefault(), "%d%%", (int) region));
        tvTariffText.setText(String.valueOf(tariff));

        // Сверхурочные
        double overAllHours = money.get(TimeCalculation.OVER_TIME_ALL_HOURS);
        if (overAllHours > 0) {
            double overAllPay = money.get(TimeCalculation.OVER_TIME_ALL_PAY);
            groupOver.setVisibility(View.VISIBLE);
            tvOverTimeAllText.setText(String.valueOf(Calculation.round(overAllHours, 2)));
            tvOverTimeAllMoneyText.setText(String.valueOf(Calculation.round(overAllPay, 2)));
        }
        double overHalfHours = money.get(TimeCalculation.OVER_TIME_HALF_HOURS);
        if (overAllHours > 0) {
            double overHalfPay = money.get(TimeCalculation.OVER_TIME_HALF_PAY);
            groupOverHalf.setVisibility(View.VISIBLE);
            tvOverTimeHalfText.setText(String.valueOf(Calculation.round(overHalfHours, 2)));
            tvOverTimeHalfMoneyText.setText(String.valueOf(Calculation.round(overHalfPay, 2)));
        }
        double overHours = money.get(TimeCalculation.OVER_TIME_HOURS);
        if (overHours > 0) {
            double overPay = money.get(TimeCalculation.OVER_TIME_PAY);
            groupOverAdd.setVisibility(View.VISIBLE);
            tvOverTimeText.setText(String.valueOf(Calculation.round(overHours, 2)));
            tvOverTimeMoneyText.setText(String.valueOf(Calculation.round(overPay, 2)));
        }

        // The "kom" payment, tariff hours and tariff pay are always written, with no
        // positive-value check.
        double komPay = money.get(TimeCalculation.KOM_PAY);
        tvKomPay.setText(String.valueOf(Calculation.round(komPay, 2)));
        double defPay = money.get(TimeCalculation.TARIFF_PAY);
        double defHours = money.get(TimeCalculation.TARIFF_PAY_HOURS);
        tvTariffHours.setText(String.valueOf(Calculation.round(defHours, 2)));
        tvTariffHoursPay.setText(String.valueOf(Calculation.round(defPay, 2)));

        // Night, reserve, passenger, heavy and long-haul hours are shown without rounding, while
        // their pay is rounded to two decimals.
        double nightHours = money.get(TimeCalculation.NIGHT_HOURS);
        if (nightHours > 0) {
            groupNight.setVisibility(View.VISIBLE);
            double nightPay = money.get(TimeCalculation.NIGHT_PAY);
            tvNightHours.setText(String.valueOf(nightHours));
            tvNightHoursPay.setText(String.valueOf(Calculation.round(nightPay, 2)));
        }
        // The hours shown for "vred" are the month's actual hours from range_time, not a separate
        // value; no group visibility is changed here.
        if (hours > 0) {
            double vredPay = money.get(TimeCalculation.VRED_PAY);
            tvVredK.setText(String.valueOf(Calculation.round(hours, 2)));
            tvVredPay.setText(String.valueOf(Calculation.round(vredPay, 2)));
        }

        double reserveHours = money.get(TimeCalculation.RESERVE_HOURS);
        if (reserveHours > 0) {
            groupReserve.setVisibility(View.VISIBLE);
            double reservePay = money.get(TimeCalculation.RESERVE_PAY);
            tvReserveHours.setText(String.valueOf(reserveHours));
            tvReserveHoursPay.setText(String.valueOf(Calculation.round(reservePay, 2)));
        }

        double passHours = money.get(TimeCalculation.PASS_HOURS);
        if (passHours > 0) {
            groupPassenger.setVisibility(View.VISIBLE);
            double passPay = money.get(TimeCalculation.PASS_PAY);
            tvPassHours.setText(String.valueOf(passHours));
            tvPassHoursPay.setText(String.valueOf(Calculation.round(passPay, 2)));
        }

        double heavyHours = money.get(TimeCalculation.HEAVY_LONG_HOURS);
        if (heavyHours > 0) {
            groupHeavyLong.setVisibility(View.VISIBLE);
            double heavyPay = money.get(TimeCalculation.HEAVY_LONG_PAY);
            tvHeavyLongHours.setText(String.valueOf(heavyHours));
            tvHeavyLongHoursPay.setText(String.valueOf(Calculation.round(heavyPay, 2)));
        }

        double longHours = money.get(TimeCalculation.LONG_HAUL_HOURS);
        if (longHours > 0) {
            groupLong.setVisibility(View.VISIBLE);
            double longPay = money.get(TimeCalculation.LONG_HAUL_PAY);
            tvLongHaulHours.setText(String.valueOf(longHours));
            tvLongHaulHoursPay.setText(String.valueOf(Calculation.round(longPay, 2)));
        }

        // The north, class, zone and BAM blocks use their coefficients in percent as the
        // visibility test, so a coefficient of 0 hides the row even if a pay value exists.
        double sevK = money.get(TimeCalculation.SEV_K) * 100;
        if (sevK > 0) {
            groupNorth.setVisibility(View.VISIBLE);
            double sevPay = money.get(TimeCalculation.SEV_PAY);
            tvSevK.setText(String.format(Locale.getDefault(), "%d%%", (int) sevK));
            tvSevPay.setText(String.valueOf(Calculation.round(sevPay, 2)));
        }

        double klassK = money.get(TimeCalculation.KLASS_K) * 100;
        if (klassK > 0) {
            groupKlass.setVisibility(View.VISIBLE);
            double klassPay = money.get(TimeCalculation.KLASS_PAY);
            tvKlassPay.setText(String.valueOf(Calculation.round(klassPay, 2)));
            tvKlassK.setText(String.format(Locale.getDefault(), "%d%%", (int) klassK));
        }

        double zoneK = money.get(TimeCalculation.ZONE_K) * 100;
        if (zoneK > 0) {
            groupZoneAdd.setVisibility(View.VISIBLE);
            double zonePay = money.get(TimeCalculation.ZONE_PAY);
            tvZonePay.setText(String.valueOf(Calculation.round(zonePay, 2)));
            tvZoneK.setText(String.format(Locale.getDefault(), "%d%%", (int) zoneK));
        }

        double bamK = money.get(TimeCalculation.BAM_K) * 100;
        if (bamK > 0) {
            groupBamAdd.setVisibility(View.VISIBLE);
            double bamPay = money.get(TimeCalculation.BAM_PAY);
            tvBamK.setText(String.format(Locale.getDefault(), "%d%%", (int) bamK));
            tvBamPay.setText(String.valueOf(Calculation.round(bamPay, 2)));
        }

        // The regional pay and the total are always written, whatever their value.
        double regionPay = money.get(TimeCalculation.REGION_PAY);
        tvRegionPay.setText(String.valueOf(Calculation.round(regionPay, 2)));

        double totalPay = money.get(TimeCalculation.TOTAL_PAY);
        tvTotalPay.setText(String.valueOf(Calculation.round(totalPay, 2)));

        // Tax is a flat 13% of the total: a total of 50000 gives 6500.
        double taxPay = totalPay * 0.13;
        tvTax.setText(String.valueOf(Calculation.round(taxPay, 2)));
    }

}
