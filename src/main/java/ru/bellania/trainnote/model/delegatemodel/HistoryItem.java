/*
 * Holds one row of monthly history totals, built by getHistoryItem from a cursor already
 * positioned on that row. The factory walks every column of the row, matches known column names,
 * and stores the month as a display name taken from the months array, keeping all other totals as
 * the cursor's strings. The constructor is private, so instances come only from that factory and
 * are read through the getters.
 */
package ru.bellania.trainnote.model.delegatemodel;

import android.database.Cursor;

/**
 * Model to hold column of History table
 * data should select from db manually
 */
public class HistoryItem implements DisplayableItem{
    private String month;
    private String workTime;
    private String fuel;
    private String normTime;
    private String passTime;
    private String voidTrip;
    private String payment;
    private int id;


    private HistoryItem() {

    }

    /**
     * Create item and get data from cursor
     */
    public static HistoryItem getHistoryItem(Cursor cursor, String[] months) {
        HistoryItem item = new HistoryItem();
        // A null cursor is accepted and yields an item whose strings are all null and whose id is
        // 0; columns not listed below are skipped, so the projection may carry extra columns.
        if (cursor != null) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String column = cursor.getColumnName(i);
                int idx = cursor.getColumnIndex(column);
                switch (column) {
                    case "_id":
                        item.setId(cursor.getInt(idx));
                        break;

                    case "month":
                        // The stored month is an index into months, e.g. 2 with a twelve-name
                        // array starting at January gives the third name; a value outside the
                        // array throws ArrayIndexOutOfBoundsException.
                        item.setMonth(months[cursor.getInt(idx)]);
                        break;
                    case "work_time":
                        item.setWorkTime(cursor.getString(idx));
                        break;
                    case "norm_time":
                        item.setNormTime(cursor.getString(idx));
                        break;
                    case "passenger_time":
                        item.setPassTime(cursor.getString(idx));
                        break;
                    case "fuel_total":
                        item.setFuel(cursor.getString(idx));
                        break;
                    case "void_count":
                        item.setVoidTrip(cursor.getString(idx));
                        break;
                    case "payment_month":
                        // The payment_month value lands in the payment field and is read back
                        // through getMoney.
                        item.setMoney(cursor.getString(idx));
                        break;
                }
            }
        }
        return item;
    }

    private void setMoney(String payment) {
        this.payment = payment;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(int _id) {
        this.id = _id;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWorkTime() {
        return workTime;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }


    public String getNormTime() {
        return normTime;
    }

    public void setNormTime(String normTime) {
        this.normTime = normTime;
    }

    public String getPassTime() {
        return passTime;
    }

    public void setPassTime(String passTime) {
        this.passTime = passTime;
    }


    public String getFuel() {
        return fuel;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    public String getVoidTrip() {
        return voidTrip;
    }

    public void setVoidTrip(String voidTrip) {
        this.voidTrip = voidTrip;
    }

    public String getMoney() {
        return payment;
    }


    /**
     * Returns 0 for every argument, so any two items compare as equal.
     */
    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }
}
