/*
 * Takes a whole number of hours with a plus or minus sign and passes the signed value to
 * DBHelper.correctTime on a background thread. The minus and plus buttons only change the sign
 * label. The launch button checks the field and starts the task. The task shows the progress bar,
 * runs the database call, then returns RESULT_OK and closes the activity.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;

public class TimeRepair extends AppCompatActivity implements View.OnClickListener {

    private EditText editText;
    private TextView sign;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_repair);

        editText = findViewById(R.id.editText);
        sign = findViewById(R.id.sign_textView);
        progressBar = findViewById(R.id.progressBar);

    }

    /**
     * Dispatches on the clicked view id. The sign label set by the first two cases is read later
     * by updateDb.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_minus: {
                sign.setText("-");
                break;
            }
            case R.id.button_plus: {
                sign.setText("+");
                break;
            }
            case R.id.button_launch: {
                updateDb();
                break;
            }
        }
    }

    private void updateDb() {
        if (!editText.getText().toString().isEmpty()) {
            editText.setError(null);
            // Integer.parseInt throws NumberFormatException for text that is not a decimal int,
            // such as a value above 2147483647; the field then shows an error.
            int hours;
            try {
                hours = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
                editText.setError("Введите целое число");
                return;
            }
            // Only a label of exactly "-" negates the value. For example, text "5" with label "-"
            // becomes -5 and is passed on as the long -5.
            if (sign.getText().toString().equals("-")) {
                hours = -hours;
            }
            new TimeRepairTask().execute((long)hours);
        } else {
            editText.setError("Поле не дожно быть пустым");
        }
    }

    /**
     * This is a non-static inner class, so it can reach the activity's views and methods.
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it and
     * may touch the views.
     */
    private class TimeRepairTask extends AsyncTask<Long, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Long... params) {
            DBHelper.getInstance(getApplicationContext()).correctTime(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // TimeZoneSettingsFragment receives this result under TIME_REPAIR_REQUEST_CODE and
            // forwards RESULT_OK to SettingsActivity.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
