/*
 * Turns epoch-millisecond timestamps into display strings, and works out a month's work-time
 * totals and the pay derived from them. getMonthData reads the month's norm hours and every shift
 * that overlaps the month, joined with its trains and hauls. It groups the rows by
 * yavka_time_stamp and feeds each group to getPaymentValues, which adds that shift's figures into
 * one ContentValues shared across groups. getPayment then combines those totals with rates from
 * SharedPreferences into a SparseArray keyed by the int constants below. Months are zero-based, as
 * in Calendar.
 */
package ru.bellania.trainnote.calculationhelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.TripData;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.AppUtils;

public class TimeCalculation {

    /**
     * HOUR_IN_MILLIS and MINUTE_IN_MILLIS are int products that fit before widening to long;
     * ONE_DAY is computed in long and equals 86,400,000.
     */
    public static final long HOUR_IN_MILLIS = 60 * 60 * 1000;
    public static final long MINUTE_IN_MILLIS = 60 * 1000;
    private static final long SECOND_IN_MILLIS = 1000;
    public static final long ONE_DAY = 24 * 60 * MINUTE_IN_MILLIS;

    /**
     * The int constants from here down are keys of the SparseArray that getPayment returns.
     * Together they take every number from 1 to 39 except 15, and no two are equal, so no put
     * overwrites another. A new key must avoid the numbers already taken.
     */
    public static final int TARIFF_PAY_HOURS = 25;
    public static final int TARIFF_PAY = 39;
    public static final int TOTAL_PAY = 38;

    public static final int PASS_PAY = 29;
    public static final int PASS_HOURS = 10;

    public static final int RESERVE_PAY = 28;
    public static final int RESERVE_HOURS = 11;

    public static final int NIGHT_PAY = 26;
    public static final int NIGHT_K = 0x5;
    public static final int NIGHT_HOURS = 12;


    public static final int VRED_PAY = 27;
    public static final int VRED_K = 0x4;

    public static final int KLASS_PAY = 30;
    /**
     * Under KLASS_K, SEV_K, REGION_K, ZONE_K and BAM_K, getPayment stores fractions rather than
     * percents: a preference of 20 is stored as 0.2.
     */
    public static final int KLASS_K = 0x3;

    public static final int SEV_PAY = 37;
    public static final int SEV_K = 0x2;

    public static final int REGION_PAY = 36;
    public static final int REGION_K = 0x1;

    public static final int ZONE_PAY = 33;
    public static final int ZONE_K = 0x8;

    public static final int BAM_PAY = 34;
    public static final int BAM_K = 0x9;

    public static final int HEAVY_LONG_PAY = 31;
    public static final int HEAVY_LONG_HOURS = 13;
    public static final int HEAVY_LONG_K = 6;

    public static final int LONG_HAUL_PAY = 32;
    public static final int LONG_HAUL_HOURS = 14;
    public static final int LONG_HAUL_K = 7;

    public static final int SUM = 35;
    public static final int TARIFF = 16;

    public static final int OVER_TIME_PAY = 23;
    public static final int OVER_TIME_HOURS = 20;

    public static final int OVER_TIME_HALF_PAY = 22;
    public static final int OVER_TIME_HALF_HOURS_NORM = 17;
    public static final int OVER_TIME_HALF_HOURS = 19;

    public static final int OVER_TIME_ALL_PAY = 21;
    public static final int OVER_TIME_ALL_HOURS = 18;

    public static final int KOM_PAY = 24;

    /**
     * Each formatting method reassigns these scratch fields before using them, so no call relies
     * on a value left by an earlier one. Because they are static, all callers, concurrent ones
     * included, share the same two objects.
     */
    private static Calendar calendar;
    private static SimpleDateFormat sdf;
    private static final String DOT = ".";
    private static final String COMMA_SEP = ", ";


    /**
     * Splits a duration into whole hours and leftover minutes by truncating integer division.
     * Hours do not wrap at 24: 5,400,000 ms gives 1 h and 90 − 60 = 30 min, so "1:30", and 30
     * hours gives "30:00".
     */
    public static String getRelativeTimeString(long dt) {
        long deltaHours = dt / HOUR_IN_MILLIS;
        long deltaMinutes = dt / MINUTE_IN_MILLIS - 60 * deltaHours;

        StringBuilder timeSb = new StringBuilder();
        timeSb.append(deltaHours).append(":");

        // Pads the minutes to two digits, so 7 minutes reads "x:07" and not "x:7".
        if (deltaMinutes < 10)
            timeSb.append("0");
        timeSb.append(deltaMinutes);
        return timeSb.toString();
    }

    /**
     * The calendar is created in the default zone, but only its instant is passed to the
     * formatter. The fields shown therefore follow localTimeZone, which is set on sdf.
     */
    public static String getTimeAndDate(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // DOT is wrapped in quotes so the formatter treats it as literal text. The result is the
        // day without padding, a two-digit month and year, three spaces, then the 24-hour time.
        sdf = new SimpleDateFormat("d'" + DOT + "'MM'" + DOT + "'yy   HH:mm", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    /**
     * Formats the current moment in the device's default zone, because no zone is set on the
     * formatter.
     */
    public static String getCurrentTimeAndDate() {
        calendar = Calendar.getInstance();

        sdf = new SimpleDateFormat("d'" + DOT + "'MM'" + DOT + "'yy   HH:mm", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String getCurrentDate() {
        calendar = Calendar.getInstance();

        sdf = new SimpleDateFormat("d'" + DOT + "'MM'" + DOT + "'yy", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * With no zone argument, the hour and minute follow the device's default zone.
     */
    public static String getTime(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String getTime(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance(localTimeZone);
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    /**
     * Only the instant of cal is used; the formatter keeps the default zone, so cal's own zone has
     * no effect on the text.
     */
    public static String getTime(Calendar cal) {
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * A null localTimeZone leaves the formatter in the default zone instead of failing.
     */
    public static String getTime(Calendar calendar, TimeZone localTimeZone) {
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (localTimeZone != null) {
            sdf.setTimeZone(localTimeZone);
        }
        return sdf.format(calendar.getTime());
    }


    /**
     * Same as getTime(long, TimeZone), with seconds appended.
     */
    public static String getTimeWithSec(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance(localTimeZone);
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    public static String getDate(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d'" + DOT + "'MM'" + DOT + "'yy", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * The day, month and year shown follow localTimeZone, which is set on the formatter.
     */
    public static String getDate(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance(localTimeZone);
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d'" + DOT + "'MM'" + DOT + "'yy", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    public static String getDate(Calendar cal) {
        sdf = new SimpleDateFormat("d'" + DOT + "'MM'" + DOT + "'yy", Locale.getDefault());
        return sdf.format(cal.getTime());
    }


    /**
     * Gives the unpadded day, a comma and space, and the locale's short weekday name. The Calendar
     * overload further down uses a different pattern, with the month name and no comma.
     */
    public static String getShortDateWithDayOfWeek(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d" + COMMA_SEP + "EEE", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String getShortDateWithDayOfWeek(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d" + COMMA_SEP + "EEE", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    public static String getShortDate(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d'" + DOT + "'MM", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String getShortDateWithDayOfWeek(Calendar cal) {
        sdf = new SimpleDateFormat("d MMM EEE", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String getShortTimeDate(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d MMM EEE HH:mm", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * The day-of-month and weekday helpers follow the default zone unless a zone is passed, in
     * which case it is set on the formatter.
     */
    public static String getDayOfMonth(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String getDayOfMonth(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("d", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    public static String getDayOfWeek(long timestamp) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String getDayOfWeek(long timestamp, TimeZone localTimeZone) {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        sdf.setTimeZone(localTimeZone);
        return sdf.format(calendar.getTime());
    }

    public static String getShortTimeDate(Calendar cal) {
        sdf = new SimpleDateFormat("d MMM EEE HH:mm", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String getMonth(Calendar cal) {
        sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * timeZone is applied only to the calendar, not to the formatter. The month name is therefore
     * taken in the default zone.
     */
    public static String getMonth(long timestamp, TimeZone timeZone) {
        calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp);

        sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns Calendar.MONTH in timeZone, which is zero-based: January is 0.
     */
    public static int getMonthNumber(long timestamp, TimeZone timeZone) {
        calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.MONTH);
    }

    public static String getYear(Calendar cal) {
        sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static int getYear(long timestamp, TimeZone timeZone) {
        calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp);

        return calendar.get(Calendar.YEAR);
    }


    /**
     * Parses "h:mm" or a bare hour count into decimal hours. For example, "7:30" sets sum to 30
     * and hours to 7, giving 30/60 + 7 = 7.5, while "8" gives 8.0. Null gives 0, and a part that
     * is not numeric makes Double.valueOf throw NumberFormatException.
     */
    public static double convertFromStringToHours(String time) {

        double sum = 0;
        if (time != null) {

            int separatorIndex = time.indexOf(":");
            if (separatorIndex == -1) {
                separatorIndex = time.length();
            } else {
                // The text after the colon is read as minutes, and it is divided by 60 once the
                // hours are known.
                sum = Double.valueOf(time.substring(separatorIndex + 1));
            }
            double hours = Double.valueOf(time.substring(0, separatorIndex));
            sum = sum / 60 + hours;
        }
        return sum;
    }

    public static Calendar getCapitalTimeZonedCalendar(Context context) {
        return Calendar.getInstance(AppConfig.getCapitalTimeZone(context));
    }

    public static Calendar getLocalTimeZonedCalendar(Context context) {
        return Calendar.getInstance(AppConfig.getLocalTimeZone(context));
    }

    /**
     * Builds the month summary: norm hours, the shift totals collected by getPaymentValues, and
     * the total work time as "h:mm". month is zero-based and year is the full year.
     */
    public static ContentValues getMonthData(Context context, int month, int year) {

        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // When several rows exist for the year, the last row read wins. When none exist, normTime
        // stays 0, which later turns off overtime in getPayment.
        Cursor cursor = db.rawQuery("SELECT * FROM norm_time WHERE year = " + year, null);
        int normTime = 0;
        // Maps the zero-based month to the columns month1 to month12.
        String monthColumn = "month" + (month + 1);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                normTime = cursor.getInt(cursor.getColumnIndex(monthColumn));
            }
            cursor.close();
        }

        Calendar begin = TimeCalculation.getLocalTimeZonedCalendar(context);
        // clear() resets every field, milliseconds included, so begin is exactly midnight on the
        // 1st in the local zone.
        begin.clear();
        begin.set(year, month, 1, 0, 0, 0);
        long beginTime = begin.getTimeInMillis();

        TimeZone localTimeZone = AppConfig.getLocalTimeZone(context);
        // Sets the 1st again and adds one month to get the exclusive end of the range. For
        // December, Calendar rolls over to January of the next year.
        begin.set(year, month, 1, 0, 0, 0);
        begin.add(Calendar.MONTH, 1);
        long endTime = begin.getTimeInMillis();
        // Selects each shift that ends after the month starts and begins before it ends, so shifts
        // crossing either boundary are included. The LEFT JOINs keep shifts that have no train
        // rows. The ordering keeps all rows of one shift adjacent, with its trains sorted by
        // arrival, which the grouping below and the segment logic in getPaymentValues both rely
        // on.
        cursor = db.rawQuery("SELECT " +
                        "common_table.reverse, " +
                        "common_table.yavka_time_stamp, " +
                        "common_table.sdacha_time_stamp, " +
                        "common_table.work_time, " +
                        "common_table.fuel_range, " +
                        "train_list.uchastok, " +
                        "train_list.weight, " +
                        "train_list.haul_length, " +
                        "train_list.train_ud, " +
                        "train_list.arrival, " +
                        "train_list.departure, " +
                        "train_list.type, " +
                        "hauls.weight_norm, " +
                        "hauls.train_length_norm, " +
                        "hauls.speed_norm" +
                        " FROM common_table" +
                        " LEFT JOIN train_list" +
                        " ON common_table.yavka_time_stamp = train_list.yavka_time_stamp" +
                        " LEFT JOIN hauls" +
                        " ON train_list.uchastok = hauls._id" +
                        " WHERE " +
                        " common_table.sdacha_time_stamp > ? AND common_table.yavka_time_stamp < ?" +
                        " ORDER BY " +
                        "common_table.yavka_time_stamp, " +
                        "train_list.arrival, " +
                        "train_list.departure",
                new String[]{String.valueOf(beginTime), String.valueOf(endTime)});
        long sum = 0;
        ContentValues cv = new ContentValues();
        if (cursor != null) {
            if (cursor.isAfterLast()) cursor.moveToFirst();

            long currentTimeStamp = 0;

            List<TripData> tripDataList = null;

            // Holds one list of trains per shift, keyed by yavka_time_stamp. The grouping works
            // only because the query orders rows by that column.
            LongSparseArray<List<TripData>> map = new LongSparseArray<List<TripData>>();
            while (cursor.moveToNext()) {

                TripData data = TripData.getFromCursor(cursor);

                long yavkaTimeStamp = cursor.getLong(cursor.getColumnIndex("yavka_time_stamp"));

                // A change of timestamp starts a new shift's list.
                if (yavkaTimeStamp != currentTimeStamp) {
                    // mark new uchastok
                    currentTimeStamp = yavkaTimeStamp;

                    //init with new list
                    tripDataList = new ArrayList<>();
                    tripDataList.add(data);
                    map.put(currentTimeStamp, tripDataList);
                } else {
                    // A first row whose yavka_time_stamp is 0 matches the initial currentTimeStamp
                    // while no list exists yet, so it is skipped.
                    if (tripDataList != null) {
                        tripDataList.add(data);
                    }
                }
            }
            cursor.close();

            // Every group is folded into the same cv, so each call adds to the totals left by the
            // previous one.
            for (int i = 0; i < map.size(); i++) {

                long key = map.keyAt(i);
                List<TripData> list = map.get(key);
                cv = getPaymentValues(list, cv, localTimeZone, beginTime, endTime);
            }
            // sum is range_time, the clipped shift durations added across all groups.
            sum += AppUtils.getLongFromContentValues(cv, "range_time");
        }

        // For example, 613,800,000 ms is stored as "170:30".
        cv.put("work_time", TimeCalculation.getRelativeTimeString(sum));
        cv.put("norm_time", normTime);
        cv.put("month", month);
        cv.put("year", year);

        return cv;
    }

    /**
     * Applies no clipping to a month: the bounds Long.MIN_VALUE and Long.MAX_VALUE leave the
     * shift's times unchanged.
     */
    public static ContentValues getPaymentValues(List<TripData> list, ContentValues cv, TimeZone localTimeZone) {

        return getPaymentValues(list, cv, localTimeZone, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Reads the running totals from cv, adds one shift's figures, and writes them back under the
     * same keys. This lets the caller chain calls over many shifts. All entries in list share the
     * shift's yavka_time_stamp and sdacha_time_stamp because of the join.
     */
    private static ContentValues getPaymentValues(List<TripData> list, ContentValues cv, TimeZone localTimeZone, long beginOfMonth, long endOfMonth) {

        if (list != null) {
            int voidCount = AppUtils.getIntFromContentValues(cv, "void_count");
            int fuelTotal = AppUtils.getIntFromContentValues(cv, "fuel_total");
            int travelCount = AppUtils.getIntFromContentValues(cv, "travels");
            int restCount = AppUtils.getIntFromContentValues(cv, "rest");
            int allTripsCount = list.size();
            // Index of the last train. The last train's segment runs to the end of the shift
            // instead of to its own arrival.
            int lastUchastok = allTripsCount - 1;

            long nightMillis = AppUtils.getLongFromContentValues(cv, "night_time");
            long totalMillis = AppUtils.getLongFromContentValues(cv, "range_time");
            long passangerMillis = AppUtils.getLongFromContentValues(cv, "passenger_time");
            long reserveMillis = AppUtils.getLongFromContentValues(cv, "reserve_time");
            long heavyAndLongMillis = AppUtils.getLongFromContentValues(cv, "heavy_and_long_train_time");
            long longHaulMillis = AppUtils.getLongFromContentValues(cv, "long_haul_time");
            int totalLength = 0;

            // Total route length: the first train counts whatever its type, and later trains count
            // only for types 1, 2, 3 and 7. For example, lengths 120, 90 (type 1) and 60 (type 5)
            // give 210, which is under the 250 threshold used below.
            for (int j = 0; j < allTripsCount; j++) {
                TripData data = list.get(j);
                int currentUchastokLength = data.getHaulLength();
                int currentUchastokType = data.getType();

                if (j == 0) {
                    totalLength = currentUchastokLength;
                } else if (currentUchastokType == 1) {
                    totalLength = totalLength + currentUchastokLength;
                } else if (currentUchastokType == 2) {
                    totalLength = totalLength + currentUchastokLength;
                } else if (currentUchastokType == 3) {
                    totalLength = totalLength + currentUchastokLength;
                } else if (currentUchastokType == 7) {
                    totalLength = totalLength + currentUchastokLength;
                }
            }

            for (int j = 0; j < allTripsCount; j++) {

                // initial trip data
                TripData trip = list.get(j);
                long baseArrivalTime = trip.getArrival();
                long departureTime = trip.getDeparture();
                int currentUchastokType = trip.getType();
                int currentUchastokWeight = trip.getWeight();
                int currentTrainUd = trip.getTrainUd();
                double currentUchastokMaxTrainWeight = trip.getWeighNorm();
                int currentUchastokMaxTrainUd = trip.getTrainLengthNorm();

                long yavkaTimeStamp = trip.getYavkaTimeStamp();
                long sdachaTimeStamp = trip.getSdachaTimeStamp();

                // begin of timerange;
                long begin = Math.max(yavkaTimeStamp, beginOfMonth);
                long sdacha = Math.min(sdachaTimeStamp, endOfMonth);

                // first trip: shift totals, fuel, travel/rest counts and night time
                if (j == 0) {

                    int fuelRange = trip.getFuelRange();
                    // Because the shift bounds are the same on every row, this runs once per
                    // shift. Math.abs makes the order of the two bounds irrelevant.
                    totalMillis = totalMillis + Math.abs(sdacha - begin);

                    // A shift with a fuel range of 0 is counted in void_count instead of adding to
                    // fuel_total.
                    if (fuelRange == 0) {
                        voidCount++;
                    } else {
                        fuelTotal = fuelTotal + fuelRange;
                    }
                    Log.d("MyTag", "getPaymentValues: endWork time " + TimeCalculation.getTime(sdachaTimeStamp));
                    Log.d("MyTag", "getPaymentValues: endTime " + TimeCalculation.getTime(endOfMonth));
                    // Travel and rest are counted only when the shift ends before endOfMonth. A
                    // shift that crosses into the next month is therefore counted once, in the
                    // month where it ends.
                    if (sdachaTimeStamp < endOfMonth) {
                        if (trip.getReverse() == 1) {
                            travelCount++;
                        } else {
                            restCount++;
                        }
                    }
                    Log.d("MyTag", "getMonthData: ------------------ NIGHT TIME --------------------");
                    // Night minutes are measured over the clipped shift, not over each train's
                    // segment.
                    nightMillis = getNightTime(begin, sdacha, localTimeZone) + nightMillis;
                    Log.d("MyTag", "getMonthData: nightTime = " + TimeCalculation.getRelativeTimeString(nightMillis));
                    Log.d("MyTag", "getMonthData: ------------------ ----- ---- --------------------");
                }

                // Example for a shift from 08:00 to 20:00 with arrivals at 11:00, 16:00 and 19:00:
                // the segments are 08:00–11:00, 11:00–16:00 and 16:00–20:00. A single-train shift
                // keeps the whole clipped shift.
                if (allTripsCount > 1) {
                    // trip bounds: shift start or previous arrival, up to own arrival
                    if (j > 0) {
                        // get prev arrivalTime;
                        long prevArrival = list.get(j - 1).getArrival();
                        // When the previous train has no arrival, the segment starts at this
                        // train's own departure.
                        if (prevArrival != 0) {
                            departureTime = prevArrival;
                        }
                    } else {
                        departureTime = begin;
                    }
                    if (j < lastUchastok) {
                        // Earlier trains end at their arrival, but never later than the clipped
                        // shift end.
                        sdacha = Math.min(baseArrivalTime, sdacha);
                    }
                    begin = departureTime;
                }

                Log.d("MyTag", "getMonthData: начало отсчёта для  " + j + " поезда:" + TimeCalculation.getTimeAndDate(begin, localTimeZone));
                Log.d("MyTag", "getMonthData: конец отсчёта для  " + j + " поезда:" + TimeCalculation.getTimeAndDate(sdacha, localTimeZone));
                // Intervals with a zero bound are skipped because they would add an epoch-sized
                // span. A bound taken from a neighbouring train's arrival may lie outside the
                // month: it is clipped to the month, so a train wholly outside adds nothing.
                if (begin != 0 & sdacha != 0) {
                    begin = Math.min(Math.max(begin, beginOfMonth), endOfMonth);
                    // sdacha is already at most endOfMonth, from the min on the shift end and on
                    // arrivals, so only the lower bound is applied here.
                    sdacha = Math.max(sdacha, beginOfMonth);
                    // Long-haul time counts only type 1 or 2 segments, and only when the shift's
                    // total length from the loop above exceeds 250.
                    if (totalLength > 250) {

                        if (currentUchastokType == 1 | currentUchastokType == 2) {
                            longHaulMillis = longHaulMillis + Math.abs(sdacha - begin);
                        }
                    }
                    // & binds tighter than ||, so the test is (weight norm set and weight above
                    // norm + 100) or (length norm set and train length above its norm). For
                    // example, a norm of 6000 with a weight of 6150 qualifies. A norm of 0
                    // disables its half of the test.
                    if (currentUchastokMaxTrainWeight != 0 & (currentUchastokWeight > currentUchastokMaxTrainWeight + 100) || (currentUchastokMaxTrainUd != 0 & currentTrainUd > currentUchastokMaxTrainUd)) {
                        if (currentUchastokType == 1 | currentUchastokType == 2) {
                            Log.d("MyTag", "getPaymentValues: norm weight " + currentUchastokMaxTrainWeight);
                            Log.d("MyTag", "getPaymentValues: weight " + currentUchastokWeight);
                            Log.d("MyTag", "getPaymentValues: norm length " + currentUchastokMaxTrainUd);
                            Log.d("MyTag", "getPaymentValues: length " + currentTrainUd);
                            heavyAndLongMillis = heavyAndLongMillis + Math.abs(sdacha - begin);
                        }
                    }
                    // Reserve (types 3 and 7) and passenger (type 9) exclude each other. A type 1
                    // or 2 segment can add to both long-haul and heavy time.
                    if (currentUchastokType == 3 | currentUchastokType == 7) {
                        reserveMillis = reserveMillis + Math.abs(sdacha - begin);
                    } else if (currentUchastokType == 9) {
                        passangerMillis = passangerMillis + Math.abs(sdacha - begin);
                    }
                }
            }

            Log.d("MyTag", "getMonthData: heave and long time " + TimeCalculation.getRelativeTimeString(heavyAndLongMillis));
            Log.d("MyTag", "getMonthData: passenger time " + TimeCalculation.getRelativeTimeString(passangerMillis));
            Log.d("MyTag", "getMonthData: reserve time " + TimeCalculation.getRelativeTimeString(reserveMillis));
            Log.d("MyTag", "getMonthData: long haul time " + TimeCalculation.getRelativeTimeString(longHaulMillis));
            // Writes back every total read at the top, so the next call continues from these
            // values.
            cv.put("passenger_time", passangerMillis);
            cv.put("reserve_time", reserveMillis);
            cv.put("heavy_and_long_train_time", heavyAndLongMillis);
            cv.put("long_haul_time", longHaulMillis);
            cv.put("travels", travelCount);
            cv.put("rest", restCount);
            cv.put("night_time", nightMillis);
            cv.put("fuel_total", fuelTotal);
            cv.put("void_count", voidCount);
            cv.put("range_time", totalMillis);
        }

        return cv;
    }


    /**
     * Adds the parts of [begin, end) that fall between 00:00 and 06:00 or between 22:00 and 24:00
     * of each local day, walking one day per pass. For example, 20:00 to 07:00 the next day gives
     * 2 h on the first day and 6 h on the second, 8 h in all. It returns 0 when begin ≥ end.
     */
    private static long getNightTime(long begin, long end, TimeZone localTimeZone) {

        long night_time = 0;
        Calendar cal = Calendar.getInstance(localTimeZone);
        cal.setTimeInMillis(begin);

        while (cal.getTimeInMillis() < end) {

            cal.clear(Calendar.HOUR_OF_DAY);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);


            // On the first pass dayStart is no later than begin, and on later passes it is
            // midnight. Either way, from below is the later of dayStart and begin.
            long dayStart = cal.getTimeInMillis();

            cal.set(Calendar.HOUR_OF_DAY, 6);
            long nightTo = cal.getTimeInMillis();

            cal.set(Calendar.HOUR_OF_DAY, 22);
            long nightFrom = cal.getTimeInMillis();

            cal.set(Calendar.HOUR_OF_DAY, 0);

            // Moves cal to the next midnight. This is both the day's end and the start of the next
            // pass, and the loop stops once it reaches end.
            cal.add(Calendar.DATE, 1);

            long dayEnd = cal.getTimeInMillis();

            if (end >= dayStart) {

                long from = Math.max(dayStart, begin);
                long to = Math.min(dayEnd, end);

                Log.d("MyTag", "getMonthData: начало расчёта " + TimeCalculation.getTimeAndDate(begin, localTimeZone) + " / " + begin);
                Log.d("MyTag", "getMonthData: конец расчёта " + TimeCalculation.getTimeAndDate(end, localTimeZone) + " / " + end);
                Log.d("MyTag", "getMonthData: ночь с " + TimeCalculation.getTimeAndDate(from, localTimeZone));
                Log.d("MyTag", "getMonthData: ночь до " + TimeCalculation.getTimeAndDate(to, localTimeZone));

                // Morning window: from `from` up to 06:00, or up to `to` if that comes earlier.
                if (nightTo > from) {
                    if (to > nightTo) {
                        night_time = night_time + (nightTo - from);
                    } else {
                        night_time = night_time + (to - from);
                    }
                }
                // Evening window: from 22:00, or from `from` if it is already past 22:00, up to
                // `to`, which is at most the next midnight.
                if (from < nightFrom) {
                    if (to > nightFrom) {

                        night_time = night_time + (to - nightFrom);
                    }
                } else {
                    night_time = night_time + (to - from);
                }
            }
        }
        return night_time;
    }

    /**
     * Converts the totals in contentValues into hours and pay using the tariff and rates from
     * preferences. Every stored value is a double under one of the class's int keys. Hours come
     * from getRoundDexTime.
     */
    public static SparseArray<Double> getPayment(Context context, ContentValues contentValues) {

        SparseArray<Double> map = new SparseArray<>();

        double fullTime = TimeCalculation.getRoundDexTime(AppUtils.getLongFromContentValues(contentValues, "range_time"));
        double fullNorm = AppUtils.getIntFromContentValues(contentValues, "norm_time");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        double kom = AppUtils.getDoubleFromPreference(sp, "kom", null);
        double tariff = AppUtils.getDoubleFromPreference(sp, "tarif", null);
        double percentRuralCoefficient = AppUtils.getDoubleFromPreference(sp, "raion", null);
        double severCoefficient = AppUtils.getDoubleFromPreference(sp, "sever", null);
        double klassCoefficient = AppUtils.getDoubleFromPreference(sp, "klass", null);
        double percentTimezoneCoefficient = AppUtils.getDoubleFromPreference(sp, "zone", null);
        double percentBamCoefficient = AppUtils.getDoubleFromPreference(sp, "bam", null);

        // Preferences hold percents; dividing by 100 turns them into multipliers.
        percentRuralCoefficient = percentRuralCoefficient / 100;
        severCoefficient = severCoefficient / 100;
        klassCoefficient = klassCoefficient / 100;
        percentTimezoneCoefficient = percentTimezoneCoefficient / 100;
        percentBamCoefficient = percentBamCoefficient / 100;

        map.put(TARIFF, tariff);
        map.put(KLASS_K, klassCoefficient);
        map.put(SEV_K, severCoefficient);
        map.put(REGION_K, percentRuralCoefficient);
        map.put(ZONE_K, percentTimezoneCoefficient);
        map.put(BAM_K, percentBamCoefficient);

        double longHaul;
        double heavyLongHaul;

        // The kom payment is a fixed amount per shift counted in "rest".
        int komQuantity = AppUtils.getIntFromContentValues(contentValues, "rest");

        long reserveMillis = AppUtils.getLongFromContentValues(contentValues, "reserve_time");
        long passangerMillis = AppUtils.getLongFromContentValues(contentValues, "passenger_time");
        long nightMillis = AppUtils.getLongFromContentValues(contentValues, "night_time");
        long heavyAndLongMillis = AppUtils.getLongFromContentValues(contentValues, "heavy_and_long_train_time");
        longHaul = TimeCalculation.getRoundDexTime(AppUtils.getLongFromContentValues(contentValues, "long_haul_time"));

        double reserve = TimeCalculation.getRoundDexTime(reserveMillis);
        double passanger = TimeCalculation.getRoundDexTime(passangerMillis);
        double night = TimeCalculation.getRoundDexTime(nightMillis);
        heavyLongHaul = TimeCalculation.getRoundDexTime(heavyAndLongMillis);

        map.put(LONG_HAUL_HOURS, longHaul);
        map.put(RESERVE_HOURS, reserve);
        map.put(PASS_HOURS, passanger);
        map.put(NIGHT_HOURS, night);
        map.put(HEAVY_LONG_HOURS, heavyLongHaul);

        double overTimeAllHours = 0;
        double overTimeHalfHours = 0;
        double overTimeHours = 0;
        double overTimeAllPay = 0;
        double overTimeHalfPay = 0;
        double overTimePay = 0;

        int numberOfTrips = AppUtils.getIntFromContentValues(contentValues, "travels");
        // Each travel allows 2 hours of overtime paid at half rate; 4 travels allow 8 hours.
        double overTimeHalfHoursNorm = numberOfTrips * 2;

        // Overtime exists only when the month's time exceeds a nonzero norm. For example, 180 h
        // against a norm of 160 with 4 travels gives 20 h in all, 8 h at half rate and 12 h at
        // full rate. With no travels, all 20 h go to full rate.
        if (fullTime > fullNorm & fullNorm != 0) {

            overTimeAllHours = fullTime - fullNorm;

            if (overTimeHalfHoursNorm == 0) {
                overTimeHours = overTimeAllHours;
            } else {
                if (overTimeAllHours > overTimeHalfHoursNorm) {
                    overTimeHours = overTimeAllHours - overTimeHalfHoursNorm;
                    overTimeHalfHours = overTimeHalfHoursNorm;
                } else {
                    overTimeHalfHours = overTimeAllHours;
                }
            }
        }

        // overTimeAllPay covers all overtime hours, while the half and full parts are priced
        // separately. All three are added into sum below.
        overTimeAllPay = overTimeAllHours * tariff;
        overTimeHalfPay = overTimeHalfHours * tariff * 0.5;
        overTimePay = overTimeHours * tariff;

        map.put(OVER_TIME_HALF_HOURS_NORM, overTimeHalfHoursNorm);
        map.put(OVER_TIME_ALL_HOURS, overTimeAllHours);
        map.put(OVER_TIME_HALF_HOURS, overTimeHalfHours);
        map.put(OVER_TIME_HOURS, overTimeHours);

        map.put(OVER_TIME_ALL_PAY, overTimeAllPay);
        map.put(OVER_TIME_HALF_PAY, overTimeHalfPay);
        map.put(OVER_TIME_PAY, overTimePay);


        //_____________________________________COMMON_____________________________________

        double komPay = komQuantity * kom;
        // time without passenger trips
        double deltaTime = fullTime - passanger;

        // Tariff hours are the month's time less passenger, reserve and all overtime hours, since
        // those are paid under their own entries.
        double tarifPayTime = (deltaTime - reserve) - overTimeAllHours;
        double tarifTotal = tarifPayTime * tariff;

        // Fixed multipliers: night at 40% of tariff, 4% of the pay for all hours, and 10% for
        // heavy and for long-haul hours.
        double nightPay = night * tariff * 0.4;
        double obrashPay = fullTime * tariff;
        double vredPay = obrashPay * 0.04;
        double reservePay = reserve * tariff;
        double passPay = passanger * tariff;

        // The klass rate applies to the time without passenger trips. The zone and BAM rates apply
        // to the full time.
        double klassPay = deltaTime * tariff * klassCoefficient;
        double heavyAndLongPay = heavyLongHaul * tariff * 0.1;
        double longHaulPay = tariff * longHaul * 0.1;
        double timezonePayPerCent = fullTime * tariff * percentTimezoneCoefficient;
        double bamPayPerCent = fullTime * tariff * percentBamCoefficient;


        //________________________Sum______________________________________________

        double totalSum;
        // sum is the base to which the region and north percentages are applied.
        double sum = tarifTotal + nightPay + vredPay + reservePay + passPay + klassPay + heavyAndLongPay + timezonePayPerCent + bamPayPerCent + longHaulPay + overTimeAllPay + overTimeHalfPay + overTimePay;


        // Both percentages apply to sum only, so komPay, added afterwards, is not raised by them.
        // For example, a sum of 50,000 with 20% and 30% adds 10,000 and 15,000.
        double regionPay = sum * percentRuralCoefficient;
        double severnayaPay = sum * severCoefficient;

        totalSum = sum + regionPay + severnayaPay + komPay;

        map.put(KOM_PAY, komPay);

        map.put(TARIFF_PAY_HOURS, tarifPayTime);
        map.put(TARIFF_PAY, tarifTotal);

        map.put(NIGHT_PAY, nightPay);
        map.put(VRED_PAY, vredPay);

        map.put(RESERVE_PAY, reservePay);
        map.put(PASS_PAY, passPay);

        map.put(KLASS_PAY, klassPay);
        map.put(HEAVY_LONG_PAY, heavyAndLongPay);
        map.put(LONG_HAUL_PAY, longHaulPay);

        map.put(ZONE_PAY, timezonePayPerCent);
        map.put(BAM_PAY, bamPayPerCent);

        map.put(SUM, sum);

        map.put(REGION_PAY, regionPay);
        map.put(SEV_PAY, severnayaPay);

        map.put(TOTAL_PAY, totalSum);

        return map;
    }

    /**
     * Decimal hours passed to Calculation.round with the argument 2.
     */
    public static double getRoundDexTime(long millis) {
        return Calculation.round(getRelativeTimeInDex(millis), 2);
    }

    /**
     * hours already holds the fractional part, so minutes comes out as about 0 and the result is
     * about millis / 3,600,000. For example, 5,400,000 ms gives 1.5 hours, 90 − 90 = 0 minutes,
     * and 1.5.
     */
    public static double getRelativeTimeInDex(long millis) {
        double hours = millis / (double) HOUR_IN_MILLIS;
        double minutes = millis / (double) MINUTE_IN_MILLIS - 60 * hours;
        return hours + minutes / 60;
    }
}
