/*
 * Header for one month of trips, holding the year, month name and the month's work and norm
 * totals. getSection(context, ...) queries the history content provider for the row matching a
 * month and year, reads the first row through the private cursor overload, assigns an id computed
 * from month and year, and closes the cursor. getName joins the fields into the header text.
 */
package ru.bellania.trainnote.model.delegatemodel;

import android.content.Context;
import android.database.Cursor;

import ru.bellania.trainnote.database.TrainContract;

/**
 * Model for header of month row
 */

public class TripSection implements DisplayableItem{
    private String year, month;
    private String workTime, normTime;
    private String sectionText;
    /**
     * Stays -1 until a month column is read; then it holds the raw month number from the row.
     */
    private int backgroundImageSrc = -1;
    private int id;

    public void setId(int _id) {
        id = _id;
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

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSectionText() {
        return sectionText;
    }

    public void setSectionText(String sectionText) {
        this.sectionText = sectionText;
    }

    public int getBackgroundImageSrc() {
        return backgroundImageSrc;
    }

    public void setBackgroundImageSrc(int backgroundImageSrc) {
        this.backgroundImageSrc = backgroundImageSrc;
    }

    public String getName() {
        // E.g. year "2020", month "March", work "160:00", norm "168:00" give "2020 March - 160:00
        // / 168:00"; unset fields print as "null".
        return String.format("%s %s - %s / %s", year, month, workTime, normTime);
    }


    /**
     * Create section from two params and by data from Database
     */
    public static TripSection getSection(Context context, String[] months, int _month, int _year) {
        // Only the first matching row is used; on an empty result the overload below skips all
        // columns and the item gets only its id.
        Cursor cursor = getCursorForSection(context, _month, _year);
        cursor.moveToFirst();

        TripSection item = getSection(cursor, months);
        // Id example: month 3, year 2020 gives 3*31 + 2020*11 - 7 = 93 + 22220 - 7 = 22306.
        item.setId(_month * 31 + _year * 11 - 7);
        // Closed only after every value has been copied into the item as strings, so the item
        // never reads the cursor again.
        cursor.close();
        return item;
    }

    /**
     * Create section from cursor
     */
    private static TripSection getSection(Cursor cursor, String[] months) {
        TripSection item = new TripSection();
        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String column = cursor.getColumnName(i);
                switch (column) {
                    case "month":
                        // The month number indexes months and must lie within the array; the same
                        // number also becomes the background value.
                        item.setMonth(months[cursor.getInt(cursor.getColumnIndex(column))]);
                        item.setBackgroundImageSrc(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                    case "year":
                        item.setYear(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "work_time":
                        item.setWorkTime(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "norm_time":
                        item.setNormTime(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                }
            }
        }
        return item;
    }

    /**
     * get cursor for section period by defined _month and _year
     * @return history rows of the period
     */
    private static Cursor getCursorForSection(Context context, int _month, int _year) {
        String[] projection = {
                "year",
                "month",
                "work_time",
                "norm_time"
        };
        // Values are passed through selectionArgs to the ? placeholders rather than joined into
        // the SQL text, so the provider binds them as parameters.
        String selection = "month = ? AND year = ? ";


        String month = String.valueOf(_month);
        String year = String.valueOf(_year);

        String[] selectionArgs = {month, year};

        // A null sort order leaves the provider's default order, and the caller reads only the
        // first row.
        return context.getContentResolver().query(TrainContract.HistoryTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns 0 for every argument, so any two sections compare as equal.
     */
    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }
}
