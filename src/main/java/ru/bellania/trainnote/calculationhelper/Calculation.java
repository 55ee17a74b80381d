/*
 * Reads haul, locomotive and norm tables from an SQLite database and turns them into the numbers
 * of a trip calculation: idle, average axle load, haul and pushing lengths, a rate interpolated
 * along a table row, and a final total. The constructor runs one joined query over the given table
 * and caches each row as a CalculationData, which getCalculationData later searches without
 * touching the database. The other lookups query the database on every call, return 0 when no row
 * matches and keep the last row read when several match. round and format are static helpers that
 * need no instance.
 */
package ru.bellania.trainnote.calculationhelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Calculation {
    private final String MY_TAG = getClass().getSimpleName();
    /**
     * Prints at most one fractional digit and drops a zero fraction: 3.14 becomes "3.1" and 3.0
     * becomes "3".
     */
    public final static NumberFormat format = new DecimalFormat("0.#");
    private final String table;
    /**
     * Distance over which the pushing norm in getRashodTolk is given; finalCalc writes the same
     * 10000 as a literal.
     */
    private final int probeg = 10000;
    private List<CalculationData> calculationDataList = new ArrayList<>();
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Headings for the passenger table in getUdr, 22 values from 60 to 1320 in steps of 60,
     * compared against the raw load.
     */
    private float[] nagrOsPass = {60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 660, 720, 780, 840, 900, 960, 1020, 1080, 1140, 1200, 1260, 1320};
    /**
     * Headings for the cargo and work tables, 21 values from 5 to 25, compared against the average
     * axle load.
     */
    private float[] nagrOsNew = {5,6, 7, 8, 9, 10, 11, 12, 13, 14, 15,16, 17, 18, 19, 20, 21, 22, 23, 24, 25};


    public Calculation(String table, SQLiteDatabase sqLiteDatabase) {
        this.table = table;
        this.sqLiteDatabase = sqLiteDatabase;
        // Filling the cache here means getCalculationData sees only the rows present when this
        // object was built.
        setHaulDataFromDB();

    }

    public static double round(double value, int places) {
        return round(value, places, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * BigDecimal keeps the exact binary value of the double before rounding; for example,
     * round(0.125, 2) with HALF_UP gives 0.13.
     */
    public static double round(double value, int places, int round) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, round);
        return bd.doubleValue();
    }

    private void setHaulDataFromDB() {

        setHaulDataFromDB(table);
    }

    private void setHaulDataFromDB(String table) {
        // The table name is spliced into the SQL text, so it must name a table with loco_id,
        // haul_id, idle, gateaway and shunting columns; the inner join drops rows whose haul has
        // no match.
        String query = "SELECT hauls.length_of_haul, " + table + ".loco_id, " + table + ".haul_id, " + table + ".idle, " + table + ".gateaway, " + table + ".shunting FROM " + table + " JOIN hauls ON " + table + ".haul_id = hauls._id";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                calculationDataList.add(getCalculationDataFromCursor(cursor));
            }
            cursor.close();
        }
    }


    public double getIdle(double minutes, long loco_id, double norma) {
        // A locomotive missing from the loco table counts as 0 sections, which makes the result 0.
        return getIdle(minutes, getSectionsAmount(loco_id), norma);
    }


    public double getIdle(double minutes, int sections, double norma) {

        // Minutes become hours and are then scaled by the norm and the section count: 90 minutes,
        // norm 2 and 2 sections give 1.5 * 2 * 2 = 6.0.
        return                round(minutes / 60 * norma * sections, 2);

    }

    private int getKmOfStation(long station_id, long haul_id) {
        int km = 0;

        Cursor cursor = sqLiteDatabase.query("station_on_haul", new String[]{"km"}, "station_id=? AND haul_id=?", new String[]{String.valueOf(station_id), String.valueOf(haul_id)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // When several rows match, the last one read wins; when none does, km stays 0.
                km =  cursor.getInt(cursor.getColumnIndex("km"));
            }
            cursor.close();
        }

        return km;
    }

    public int getSectionsAmount(long locoId) {
        int sections = 0;

        Cursor cursor = sqLiteDatabase.query("loco", new String[]{"sections"}, "_id = " + locoId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                sections = cursor.getInt(cursor.getColumnIndex("sections"));
            }
            cursor.close();
        }
        return sections;
    }

    /**
     * Divides weight by axle count and rounds to two places, so 1000 over 64 axles gives 15.625
     * and then 15.63; zero axles give 0 instead of dividing.
     */
    public double getSrOsi(int weight, int axis) {
        double srOsi = 0;
        if (axis != 0)
            srOsi = round((double)weight / axis, 2);
        return srOsi;
    }

    public int getUchLength(int haulId) {
        int length = 0;
        Cursor cursor = sqLiteDatabase.query("hauls", new String[]{"length_of_haul"}, "_id =?", new String[]{String.valueOf(haulId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                length = cursor.getInt(cursor.getColumnIndex("length_of_haul"));
                Log.d(MY_TAG, "length = " + length);
            }
            cursor.close();
        }
        return length;
    }


    public int getHaulTolkLength(long start, long end, long haulId) {

        // The absolute difference makes the order of start and end irrelevant; a station missing
        // on the haul counts as km 0.
        return Math.abs(getKmOfStation(start, haulId) - getKmOfStation(end, haulId));
    }

    /**
     * Получает удельный расход для грузового малодеп и рабочего пассажирского
     * @param table статус гружености
     */
    public double getUdr(String table, int gruz, int os, int haulId, int locoId) {

        double x = 0;
        float[] tableValues;
        double chisOrSrOsi;


        // Cargo and work tables are looked up by average axle load and the passenger table by the
        // load itself; any other table name returns 0 without a query.
        switch (table) {
            case "udr_cargo":
            case "udr_work":
                tableValues = nagrOsNew;
                chisOrSrOsi = getSrOsi(gruz, os);
                break;
            case "udr_pass":
                tableValues = nagrOsPass;
                chisOrSrOsi = gruz;
                break;
            default:
                return 0;
        }
        // The first three columns of each norm row are skipped, and the next ones line up with the
        // headings, one column per heading.
        int columns = tableValues.length + 3;
        List<Double> values = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.query(table, null, "haul_id =? AND loco_id =?", new String[]{String.valueOf(haulId), String.valueOf(locoId)}, null, null, null);
        if (cursor != null && cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {

                for (int i = 3; i < columns; i++) {
                    // Zero cells are dropped, so the remaining values are paired with headings by
                    // position from the first heading on; values from several matching rows are
                    // appended in turn.
                    if (cursor.getDouble(i) != 0) {
                        values.add(cursor.getDouble(i));
                    }
                }
            }

            cursor.close();

            if (values.size() > 0) {
                // Only the first values.size() headings take part, so a shorter row narrows the
                // range that can be searched.
                int index = getIndexAccurate(chisOrSrOsi, tableValues, values.size());
                // Interpolation runs only when the load lies strictly inside the filled headings;
                // at or beyond either end, the end value is returned unchanged.
                boolean middle = chisOrSrOsi < tableValues[values.size() - 1] & chisOrSrOsi > tableValues[0];
                if (middle) {
                    int nextIndex = index + 1;
                    x = (values.get(index) - values.get(nextIndex)) * (chisOrSrOsi - tableValues[index]) / (tableValues[nextIndex] - tableValues[index]);
                    Log.d(MY_TAG, "удельный = " + values.get(index));
                    Log.d(MY_TAG, "корреляция = " + x);
                    Log.d(MY_TAG, "Корреляция = " + "(уд справа " + values.get(nextIndex) + " - уд слева " + values.get(index) + ")" +
                            " * (нагр на ось " + chisOrSrOsi + " - нагр слева " + tableValues[index] + ")" + " / (нагр справа "
                            + tableValues[nextIndex] + " - нагр слева " + tableValues[index] + ") равно");
                    Log.d(MY_TAG, Math.abs(values.get(nextIndex) - values.get(index)) + " * " + Math.abs(chisOrSrOsi - tableValues[index]) + " / " + (tableValues[nextIndex] - tableValues[index]));
                }
                // Linear interpolation between neighbouring values: headings 5 and 6 with values
                // 10 and 8 and a load of 5.5 give index 0, x = (10 - 8) * 0.5 / 1 = 1, and a
                // result of 10 - 1 = 9.
                x = values.get(index) - x;
                Log.d(MY_TAG, " уд расход = " + x);
            }
        }
        return x;
    }

    /**
     * Returns the index of the heading at or just below the load, limited to the first filledCount
     * headings; a load below the first heading gives 0.
     */
    private int getIndexAccurate(double chisOrSrOsi, float[] tableValues, int filledCount) {

        Log.d(MY_TAG, "getIndex: длина таблицы шапочных значений = " + filledCount);
        Log.d(MY_TAG, "getIndex: длина таблицы удельного расхода  = " + tableValues.length);
        Log.d(MY_TAG, "ср нагр на ось = " + chisOrSrOsi);
        int index = 0;
        for (int i = 0; i < filledCount; i++) {
            // This clamp is tested on the first pass, so a load at or above the last filled
            // heading picks that heading without scanning.
            if (chisOrSrOsi >= tableValues[filledCount - 1]) {
                index = filledCount - 1;
                break;
            } else if (chisOrSrOsi <= tableValues[i]) {
                boolean left = i == 0;
                boolean center = chisOrSrOsi == tableValues[i];
                // Otherwise the heading below is taken: with headings 5, 6 and 7, a load of 6.5
                // stops at i = 2 and yields index 1.
                index = left | center ? i : i - 1;
                break;
            }
        }
        Log.d(MY_TAG, "Индекс = " + index + ", при средней нагрузке на ось " + tableValues[index]);
        return  index;
    }


    /**
     * Возвращает только расход для резервного локомотива, можно сразу умножить на нужное количество
     */
    public double getReserveUdr(int haulId, int locoId) {
        double x = 0;

        // Rows are filtered on the line column using the locomotive id; the last matching udr_res
        // is returned, or 0 when none matches.
        Cursor cursor = sqLiteDatabase.query("udr_reserve", null, "haul_id =? AND line =?", new String[]{String.valueOf(haulId), String.valueOf(locoId)}, null, null, null);
        if (cursor != null && cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {

                x = cursor.getDouble(cursor.getColumnIndex("udr_res"));
            }
            cursor.close();
        }
        return x;
    }
    private CalculationData getCalculationDataFromCursor(Cursor cursor) {
        CalculationData haulData = new CalculationData();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Columns are matched by name, so their order in the query does not matter and unknown
            // ones are ignored.
            switch (cursor.getColumnName(i)) {

                case "length_of_haul":
                    haulData.setHaulLength(cursor.getInt(i));
                    break;
                case "loco_id":
                    haulData.setLocoId(cursor.getLong(i));
                    break;
                case "haul_id":
                    haulData.setHaulId(cursor.getLong(i));
                    break;
                case "idle":
                    haulData.setIdle(cursor.getDouble(i));
                    break;
                case "gateaway":
                    haulData.setGetaway(cursor.getDouble(i));
                    break;
                case "shunting":
                    haulData.setShunting(cursor.getDouble(i));
                    break;
            }

        }
        return haulData;
    }

    public CalculationData getCalculationData(long selectedHaul, long selectedLoco) {
        if (!calculationDataList.isEmpty()) {
            for (CalculationData data : calculationDataList) {
                // Returns the first cached row whose haul and locomotive both match, or null when
                // none does, including when the cache is empty.
                if (data.getHaulId() == selectedHaul & data.getLocoId() == selectedLoco)
                    return data;
            }
        }
        return null;
    }

    public double finalCalc(int mass, double norma, int mileage, double idle, double getaway, int startMileage, double tolk, double nagon) {
        // Mileage is the distance past startMileage, with the norm given per 10000 km and
        // multiplied by mass. Example: 2 * (5000 * 3 / 10000) = 3, plus the additive terms.
        return (mass * ((mileage - startMileage) * norma / 10000)) + idle + getaway
                + tolk + nagon;
    }

    public double getNagon(double tolkLength) {
        // Four times the pushing length, so 2.5 gives 10.
        return tolkLength*4;
    }

    /**
     * Расход на участке толкания длиной tolkLength: норма nakat задана на probeg километров.
     */
    public double getRashodTolk(int mass, int headSections, int backSections, double nakat, int tolkLength) {
        // Equal head and rear section counts, including both zero, split the mass in half;
        // otherwise the head takes its share. For example, mass 4000 with 2 head and 1 rear
        // sections, norm 50 and length 10 gives 4000 * 2 / 3 * 10 * 50 / 10000 ≈ 133.3, against
        // 100 for an even split.
        return headSections == backSections  ? (((double) mass / 2) *  tolkLength * nakat) / probeg :
                (((double) mass * headSections / (headSections + backSections)) * tolkLength * nakat) / probeg;

    }

    /**
     * Holds one row of the joined query run in the constructor; as an inner class, each instance
     * belongs to the Calculation that built it.
     */
    public class CalculationData {
        private long locoId;
        private long haulId;
        private int haulLength;
        private double idle;
        private double shunting;
        private double getaway;

        public int getHaulLength() {
            return haulLength;
        }

        public void setHaulLength(int haulLength) {
            this.haulLength = haulLength;
        }

        public double getIdle() {
            return idle;
        }

        public void setIdle(double idle) {
            this.idle = idle;
        }

        public double getShunting() {
            return shunting;
        }

        public void setShunting(double shunting) {
            this.shunting = shunting;
        }

        public double getGetaway() {
            return getaway;
        }

        public void setGetaway(double getaway) {
            this.getaway = getaway;
        }

        public long getHaulId() {
            return haulId;
        }

        public void setHaulId(long haulId) {
            this.haulId = haulId;
        }

        public long getLocoId() {
            return locoId;
        }

        public void setLocoId(long locoId) {
            this.locoId = locoId;
        }
    }
}
