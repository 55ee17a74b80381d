/*
 * Collects search filters and turns them into one SQL query over search_view, which it hands to
 * SearchActivity. The filters are traffic types and hauls from checkable lists, a locomotive
 * number, a weight range and a date range. onCreate fills the type and haul lists from the
 * database, wraps each in a FilterListAdapter and wires up the buttons. The date bounds live in
 * startFilterDate and endFilterDate: the month shortcut buttons or a date-time picker set them,
 * and the all-dates button clears them. The apply menu item calls createQueryString, which reads
 * every control at that moment, so filter state becomes SQL only on apply.
 */
package ru.bellania.trainnote.activityandfragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.FilterListAdapter;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.delegatemodel.FilterListItem;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.objectandbehavior.ScrolleDisabledListView;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.AppUtils;

public class FilterActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The local zone is used for the stored bound calendars and the month shortcuts; the capital
     * zone is used for the picker and the text it shows. Both are read from AppConfig in onCreate.
     */
    private TimeZone localTimeZone;
    private TimeZone capitalTimeZone;

    private MeizuTextInputEditText weightStart;
    private MeizuTextInputEditText weightEnd;
    private MeizuTextInputEditText locoNumber;
    private Button stDateButton;
    private Button endDateButton;


    /**
     * A null bound means no limit on that side; createQueryString adds a time condition only for a
     * bound that is not null.
     */
    private Calendar startFilterDate;
    private Calendar endFilterDate;

    private DBHelper db;

    /**
     * Filled by setupData and passed to the adapters; createQueryString compares the checked
     * counts against these lists' sizes.
     */
    private ArrayList<FilterListItem> hauls = new ArrayList<>();
    private ArrayList<FilterListItem> types = new ArrayList<>();

    private FilterListAdapter haulAdapter;
    private FilterListAdapter typeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        capitalTimeZone = AppConfig.getCapitalTimeZone(this);
        localTimeZone = AppConfig.getLocalTimeZone(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("Поиск");
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        stDateButton = findViewById(R.id.but_date_st);
        endDateButton = findViewById(R.id.but_date_end);
        Button curMonth = findViewById(R.id.but_date_cur_m);
        Button lastMonth = findViewById(R.id.but_date_last_m);
        Button allDates = findViewById(R.id.but_date_all);

        weightStart = findViewById(R.id.weight_start);
        weightEnd = findViewById(R.id.weight_end);

        locoNumber = findViewById(R.id.loco_number_edit);

        ScrolleDisabledListView trTypeList = findViewById(R.id.traffic_type_list);
        ScrolleDisabledListView haulList = findViewById(R.id.haul_list);

        db = DBHelper.getInstance(getApplicationContext());
        // setupData runs before the adapters are built, so each adapter is constructed over lists
        // that already hold the rows.
        setupData();

        haulAdapter = new FilterListAdapter(this, hauls);
        typeAdapter = new FilterListAdapter(this, types);

        // Both date buttons start with empty text and a hint, which matches the null bounds.
        resetTimeButtons();
        stDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        curMonth.setOnClickListener(this);
        lastMonth.setOnClickListener(this);
        allDates.setOnClickListener(this);

        trTypeList.setAdapter(typeAdapter);
        trTypeList.setOnItemClickListener(this);

        haulList.setAdapter(haulAdapter);
        haulList.setOnItemClickListener(this);

    }

    private void resetTimeButtons() {
        String currentDate = TimeCalculation.getCurrentDate();
        // The hint shows today's date while the text is cleared, so an unset bound displays only a
        // placeholder.
        stDateButton.setHint(currentDate);
        stDateButton.setText("");
        endDateButton.setHint(currentDate);
        endDateButton.setText("");
    }

    private void setupData() {
        // Reads the traffic_type rows (_id, type) and the hauls rows (_id, haul); each list is
        // cleared before filling, so a repeated call does not duplicate entries.
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("traffic_type", new String[]{"_id", "type"}, null, null, null, null, null);
        if (cursor != null) {
            types.clear();
            while (cursor.moveToNext()) {
                FilterListItem item = new FilterListItem();
                // Columns are matched by name rather than by position, so the order of the
                // projection does not matter.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        case "_id":
                            item.setId(cursor.getLong(i));
                            break;
                        case "type":
                            item.setName(cursor.getString(i));
                            break;
                    }
                }
                types.add(item);
            }
            cursor.close();
        }
        cursor = sqLiteDatabase.query("hauls", new String[]{"_id", "haul"}, null, null, null, null, null);
        if (cursor != null) {
            hauls.clear();
            while (cursor.moveToNext()) {
                FilterListItem item = new FilterListItem();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        case "_id":
                            item.setId(cursor.getLong(i));
                            break;
                        case "haul":
                            item.setName(cursor.getString(i));
                            break;
                    }
                }
                hauls.add(item);
            }
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_apply:
                // After the search activity starts, break lets the event fall through to the super
                // call below instead of returning true here.
                startSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startSearch() {
        String query = createQueryString();
        Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
        // The finished SQL text travels as the string extra "query".
        searchIntent.putExtra("query", query);
        startActivity(searchIntent);
    }

    private String createQueryString() {
        // All three text fields are read at apply time; AppUtils turns each Editable into a
        // String.
        String wStart = AppUtils.getTextFromEditable(weightStart.getText());
        String wEnd = AppUtils.getTextFromEditable(weightEnd.getText());
        String locoNum = AppUtils.getTextFromEditable(locoNumber.getText());
        ArrayList<FilterListItem> checkedTypes = typeAdapter.getCheckedList();
        ArrayList<FilterListItem> checkedHauls = haulAdapter.getCheckedList();
        String where = "";

        //query to view grouped and ordered by time stamp desc
        String query = "SELECT * FROM search_view";

        // addType returns an empty string for an empty list, so with no type checked, where stays
        // empty.
        if (!(checkedTypes.size() == 0 && checkedTypes.size() == types.size())) {
            where = addType(checkedTypes);
        }
        // The hauls fragment is joined with AND only when it is not empty, so an empty haul
        // selection adds nothing.
        if (checkedHauls.size() != 0 || !(checkedHauls.size() == hauls.size())) {
            String haulsClause = addHauls(checkedHauls);
            if (!haulsClause.isEmpty()) {
                if (!where.isEmpty()) where = where.concat(" AND ");
                where = where.concat(haulsClause);
            }
        }
        if (!locoNum.isEmpty()) {
            if (!where.isEmpty()) where = where.concat(" AND ");
            where = where.concat(" CAST (num_lok AS INTEGER) = CAST (" + DatabaseUtils.sqlEscapeString(locoNum) + " AS NUMERIC)");
        }
        if (!wEnd.isEmpty()) {
            if (!where.isEmpty()) where = where.concat(" AND ");
            where = where.concat(" CAST (weight AS INTEGER) <= CAST (" + DatabaseUtils.sqlEscapeString(wEnd) + " AS NUMERIC)");
        }
        if (!wStart.isEmpty()) {
            if (!where.isEmpty()) where = where.concat(" AND ");
            where = where.concat(" CAST (weight AS INTEGER) >= CAST (" + DatabaseUtils.sqlEscapeString(wStart) + " AS NUMERIC)");
        }
        if (startFilterDate != null) {
            if (!where.isEmpty()) where = where.concat(" AND ");
            where = where.concat(" CAST (yavka_time_stamp AS INTEGER) > " + startFilterDate.getTimeInMillis());
        }
        if (endFilterDate != null) {
            if (!where.isEmpty()) where = where.concat(" AND ");
            where = where.concat(" CAST (yavka_time_stamp AS INTEGER) < " + endFilterDate.getTimeInMillis());
        }
        // WHERE is added only when some condition exists; with no filters the query is SELECT *
        // FROM search_view GROUP BY yavka_time_stamp ORDER BY yavka_time_stamp DESC.
        if (!where.isEmpty()) query = query.concat(" WHERE ");
        query = query.concat(where).concat(" GROUP BY yavka_time_stamp ORDER BY yavka_time_stamp DESC");
        return query;
    }

    /**
     * Builds an OR group over the checked haul ids. Ids 2 and 5 give "(CAST (haul_id AS INTEGER) =
     * 2 OR CAST (haul_id AS INTEGER) = 5)", one id gives the bare term, and an empty list gives
     * "". The parentheses, added only for two or more ids, keep the ORs from binding with the
     * surrounding ANDs.
     */
    private String addHauls(ArrayList<FilterListItem> checkedHauls) {
        String haulsClause = "";
        for (int i = 0; i < checkedHauls.size(); i++) {
            if (i == 0 && checkedHauls.size() > 1) haulsClause = haulsClause.concat("(");
            haulsClause = haulsClause.concat("CAST (haul_id AS INTEGER) = " + checkedHauls.get(i).getId());
            if (i != checkedHauls.size() - 1) {
                haulsClause = haulsClause.concat(" OR ");
            } else if (checkedHauls.size() > 1) haulsClause = haulsClause.concat(")");
        }
        return haulsClause;
    }

    /**
     * Same shape as addHauls, but each term begins with a space, so ids 1 and 3 give "( CAST (type
     * AS INTEGER) = 1 OR  CAST (type AS INTEGER) = 3)".
     */
    private String addType(ArrayList<FilterListItem> checkedTypes) {
        String typesClause = "";
        for (int i = 0; i < checkedTypes.size(); i++) {
            if (i == 0 && checkedTypes.size() > 1) typesClause = typesClause.concat("(");
            typesClause = typesClause.concat(" CAST (type AS INTEGER) = " + checkedTypes.get(i).getId());
            if (i != checkedTypes.size() - 1) {
                typesClause = typesClause.concat(" OR ");
            } else if (checkedTypes.size() > 1) typesClause = typesClause.concat(")");
        }
        return typesClause;
    }


    @Override
    public void onClick(View view) {
        Calendar begin;
        switch (view.getId()) {
            // Both date buttons open the same picker; setStartEndDate branches on the button's id.
            case R.id.but_date_st:
                setStartEndDate((Button) view);
                break;
            case R.id.but_date_end:
                setStartEndDate((Button) view);
                break;
            case R.id.but_date_cur_m:
                // Current month: on 15 March this sets start to 1 March 00:00 local, then moves
                // begin to 1 April 00:00 for the end bound.
                begin = getStartPointTime();
                startFilterDate = Calendar.getInstance(localTimeZone);
                startFilterDate.setTime(begin.getTime());
                stDateButton.setText(TimeCalculation.getDate(startFilterDate));
                begin.add(Calendar.MONTH, 1);
                // The end Calendar is taken from getStartPointTime only for its zone; setTime then
                // overwrites its instant.
                endFilterDate = getStartPointTime();
                endFilterDate.setTime(begin.getTime());
                endDateButton.setText(TimeCalculation.getDate(endFilterDate));
                break;
            case R.id.but_date_last_m:
                begin = getStartPointTime();
                // Last month: end is the first of the current month at 00:00 and start is one
                // month earlier, so on 15 March the range is 1 February to 1 March.
                endFilterDate = getStartPointTime();
                endFilterDate.setTime(begin.getTime());
                endDateButton.setText(TimeCalculation.getDate(endFilterDate));
                begin.add(Calendar.MONTH, -1);
                startFilterDate = Calendar.getInstance(localTimeZone);
                startFilterDate.setTime(begin.getTime());
                stDateButton.setText(TimeCalculation.getDate(startFilterDate));
                break;
            case R.id.but_date_all:
                // Clearing both bounds removes the date conditions from the query and restores the
                // placeholder hints.
                startFilterDate = null;
                endFilterDate = null;
                resetTimeButtons();
                break;
        }
    }

    //get current month date with zero time
    private Calendar getStartPointTime() {
        // Returns a new Calendar on each call, so callers may shift it freely. Example: at 15
        // March 14:37 it gives 1 March 00:00:00.000 in the local zone.
        Calendar begin = Calendar.getInstance(localTimeZone);
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.clear(Calendar.MINUTE);
        begin.clear(Calendar.SECOND);
        begin.clear(Calendar.MILLISECOND);
        begin.set(Calendar.DAY_OF_MONTH, 1);
        return begin;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    private void setStartEndDate(final Button view) {
        // A value of 0 marks that the pressed button has no saved bound yet.
        long dateInMillis = 0;
        switch (view.getId()) {
            case R.id.but_date_st:
                if (startFilterDate != null) dateInMillis = startFilterDate.getTimeInMillis();
                break;
            case R.id.but_date_end:
                if (endFilterDate != null) dateInMillis = endFilterDate.getTimeInMillis();
                break;
        }
        // With a saved bound the picker opens on it; otherwise it opens on today at midnight in
        // the capital zone.
        final Calendar selectedDate = Calendar.getInstance(capitalTimeZone);
        if (dateInMillis != 0) {
            selectedDate.setTimeInMillis(dateInMillis);
        } else {
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            selectedDate.clear(Calendar.MINUTE);
            selectedDate.clear(Calendar.SECOND);
            selectedDate.clear(Calendar.MILLISECOND);
        }
        final SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                "Установка даты и времени",
                "OK",
                "ОТМЕНА"
        );
        try {
            SimpleDateFormat simpleDateMonthAndDayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
            dateTimeFragment.setTimeZone(capitalTimeZone);
            dateTimeFragment.setSimpleDateMonthAndDayFormat(simpleDateMonthAndDayFormat);
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
        }
        dateTimeFragment.startAtCalendarView();
        dateTimeFragment.set24HoursMode(true);

        Calendar minDate = new GregorianCalendar(capitalTimeZone);
        // Only year, month and day are set, so the picker's lower limit keeps the current time of
        // day.
        minDate.set(2014, Calendar.JANUARY, 1);
        dateTimeFragment.setMinimumDateTime(minDate.getTime());
        dateTimeFragment.setDefaultDateTime(selectedDate.getTime());
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                String dateText = "";
                switch (view.getId()) {
                    case R.id.but_date_st:
                        // The picked instant is shown in the capital zone; only its milliseconds
                        // are copied into the stored Calendar, so the instant stays the same even
                        // though that Calendar uses the local zone.
                        dateText = TimeCalculation.getDate(date.getTime(), capitalTimeZone);
                        // The bound Calendar is created on the first pick and reused afterwards.
                        if (startFilterDate == null) startFilterDate = Calendar.getInstance(localTimeZone);
                        startFilterDate.setTimeInMillis(date.getTime());
                        break;
                    case R.id.but_date_end:
                        dateText = TimeCalculation.getDate(date.getTime(), capitalTimeZone);
                        if (endFilterDate == null) endFilterDate = Calendar.getInstance(localTimeZone);
                        endFilterDate.setTimeInMillis(date.getTime());
                        break;
                }
                // view is the button that opened the dialog, captured as final, so the picked date
                // lands on the right button.
                view.setText(dateText);
            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }
        });
        dateTimeFragment.show(getSupportFragmentManager(), "dialog_time");
    }
}
