/*
 * Display model for one trip row, filled by getTrip from a cursor already positioned on a train
 * row. getTrip matches each column by name and turns raw values into display strings: the report
 * and hand-over timestamps become day, date and time text in the given time zone through
 * TimeCalculation, and work time becomes a relative time string. Fuel is kept both as an int and
 * as text, and 0/1 flags become booleans. The other members are plain getters and setters.
 */
package ru.bellania.trainnote.model.delegatemodel;

import android.database.Cursor;

import java.util.TimeZone;

import ru.bellania.trainnote.calculationhelper.TimeCalculation;

/**
 * Model to hold data from Train table
 * call getTrip(cursor, timeZone) to create item
 */


public class TripItem implements DisplayableItem{
    private int _id;
    private String dayOfWeek;
    private String dayOfMonth;
    private String yavkaTime;
    private String sdachaDate;
    private String sdachaTime;
    private String rangeTime;
    private String uchastok;
    private String payment;

    /**
     * Numeric form of the calculated fuel; after getTrip, fuel holds the same value as text.
     */
    private int intFuel;

    private String fuel;
    /**
     * Actual fuel as display text, prefixed with a minus sign by setFuelRangeFact.
     */
    private String fuelRangeFact;

    private boolean reverse;
    private boolean passenger;

    /**
     * Icon coordinates, each set on its own; 0 when the row lacks that column.
     */
    private int img1, img2, img3;

    private int transit;

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getUchastok() {
        return uchastok;
    }

    public int getTransit() {
        return transit;
    }

    public void setTransit(int transit) {
        this.transit = transit;
    }

    public void setUchastok(String uchastok) {
        this.uchastok = uchastok;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public long getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getYavkaTime() {
        return yavkaTime;
    }

    public void setYavkaTime(String yavkaTime) {
        this.yavkaTime = yavkaTime;
    }

    public String getSdachaDate() {
        return sdachaDate;
    }

    public void setSdachaDate(String sdachaDate) {
        this.sdachaDate = sdachaDate;
    }

    public String getSdachaTime() {
        return sdachaTime;
    }

    public void setSdachaTime(String sdachaTime) {
        this.sdachaTime = sdachaTime;
    }

    public String getRangeTime() {
        return rangeTime;
    }

    public void setRangeTime(String rangeTime) {
        this.rangeTime = rangeTime;
    }


    /**
     * Расчетное топливо
     */
    public String getFuelRange() {
        return fuel;
    }

    public void setFuelRange(String fuel) {
        this.fuel = fuel;
    }

    /**
     * Фактическое топливо
     */

    public void setFuelRangeFact(String rangeFact) {
        // Any non-null value other than exactly "0" gets a leading minus, e.g. "35" becomes "-35";
        // "0" and null are stored as given.
        if (rangeFact != null && !rangeFact.equals("0"))
            this.fuelRangeFact = "-" + rangeFact;
        else
            this.fuelRangeFact = rangeFact;
    }

    public String getFuelRangeFact() {
        return fuelRangeFact;
    }

    /**
     * Числовое значение расчетного топлива
     */
    public int getIntFuel() {
        return intFuel;
    }

    public void setIntFuel(int intFuel) {
        this.intFuel = intFuel;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isPassenger() {
        return passenger;
    }

    public void setPassenger(boolean passenger) {
        this.passenger = passenger;
    }

    /**
     * set icon coordinate of icon from service_icons area
     */
    public void setImg1(int img1) {
        this.img1 = img1;
    }

    public void setImg2(int img2) {
        this.img2 = img2;
    }

    public void setImg3(int img3) {
        this.img3 = img3;
    }

    public int getImg1() {
        return img1;
    }

    public int getImg2() {
        return img2;
    }

    public int getImg3() {
        return img3;
    }


    /**
     * Create Trip Item and get data from cursor which already located at current item
     */
    public static TripItem getTrip(Cursor cursor, TimeZone timeZone) {
        TripItem item = new TripItem();

        // A null cursor gives an empty item with null strings, zero numbers and false flags.
        if (cursor != null) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String column = cursor.getColumnName(i);
                switch (column) {
                    case "_id":
                        // Uses the loop position i while the other cases look the index up by
                        // name; for distinct column names both give the same index.
                        item.setId(cursor.getInt(i));
                        break;
                    case "transit":
                        item.setTransit(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                    case "haul":
                        item.setUchastok(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "yavka_time_stamp":
                        // The variable timeStamp is declared in this case and reused by the next
                        // one, since all cases share the switch's scope.
                        long timeStamp = cursor.getLong(cursor.getColumnIndex(column));
                        // All three report fields come from one timestamp and the same timeZone,
                        // so day of week, day of month and time stay consistent.
                        item.setDayOfWeek(TimeCalculation.getDayOfWeek(timeStamp, timeZone));
                        item.setDayOfMonth(TimeCalculation.getDayOfMonth(timeStamp, timeZone));
                        item.setYavkaTime(TimeCalculation.getTime(timeStamp, timeZone));
                        break;
                    case "sdacha_time_stamp":
                        timeStamp = cursor.getLong(cursor.getColumnIndex(column));
                        item.setSdachaTime(TimeCalculation.getTime(timeStamp, timeZone));
                        item.setSdachaDate(TimeCalculation.getShortDateWithDayOfWeek(timeStamp, timeZone));
                        break;
                    case "work_time":
                        // The stored duration is kept only as the formatted string; no numeric
                        // copy is saved on the item.
                        item.setRangeTime(TimeCalculation.getRelativeTimeString(cursor.getLong(cursor.getColumnIndex(column))));
                        break;
                    case "fuel_range":
                        item.setIntFuel(cursor.getInt(cursor.getColumnIndex(column)));
                        // The text form is built from the stored int, so both fields agree, e.g.
                        // 140 gives intFuel 140 and fuel "140".
                        item.setFuelRange(String.valueOf(item.getIntFuel()));
                        break;
                    case "fuel_range_fact":
                        // Read as a string, unlike fuel_range, and handed unchanged to
                        // setFuelRangeFact, which adds the sign.
                        item.setFuelRangeFact(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "passenger":
                        item.setPassenger(getBooleanFromData(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    case "reverse":
                        item.setReverse(getBooleanFromData(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    case "payment":
                        item.setPayment(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "img1":
                        item.setImg1(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                    case "img2":
                        item.setImg2(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                    case "img3":
                        item.setImg3(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                }
            }
        }
        return item;
    }

    /**
     * Only exactly 1 maps to true; 0, 2 or -1 all give false.
     */
    private static boolean getBooleanFromData(int i) {
        return i == 1;
    }

    /**
     * Returns 0 for every argument, so any two items compare as equal.
     */
    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }
}
