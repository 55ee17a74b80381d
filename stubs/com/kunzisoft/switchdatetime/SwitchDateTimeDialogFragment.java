// Replacement for com.kunzisoft:switchdatetime (not served): a dialog with a date picker and a time
// picker that hands the chosen moment to the caller's listener.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SwitchDateTimeDialogFragment extends DialogFragment {
    private String title;
    private String positiveText;
    private String negativeText;
    private TimeZone timeZone = TimeZone.getDefault();
    private Date minimumDateTime;
    private Date defaultDateTime = new Date();
    private boolean is24Hours;
    private OnButtonClickListener listener;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positive, String negative) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.title = title;
        fragment.positiveText = positive;
        fragment.negativeText = negative;
        return fragment;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
        // This stub only checks the pattern and never stores the format. The library also uses the
        // format for the month and day text in its header.
        if (!format.toPattern().matches("[^yY]*[dM][^yY]*")) throw new SimpleDateMonthAndDayFormatException();
    }

    /**
     * Empty in this stub, so the dialog always shows its date picker and time picker together. In
     * the library, this makes the dialog open on its calendar view.
     */
    public void startAtCalendarView() {
    }

    public void set24HoursMode(boolean is24Hours) {
        this.is24Hours = is24Hours;
    }

    public void setMinimumDateTime(Date date) {
        minimumDateTime = date;
    }

    public void setDefaultDateTime(Date date) {
        defaultDateTime = date;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(defaultDateTime);
        final DatePicker datePicker = new DatePicker(requireContext());
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        if (minimumDateTime != null) datePicker.setMinDate(minimumDateTime.getTime());
        final TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(is24Hours);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getHour(), timePicker.getMinute(), 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (listener != null) listener.onPositiveButtonClick(calendar.getTime());
                })
                .setNegativeButton(negativeText, (dialog, which) -> {
                    if (listener != null) listener.onNegativeButtonClick(calendar.getTime());
                })
                .create();
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public static class SimpleDateMonthAndDayFormatException extends Exception {
    }
}
