/*
 * Defines the names shared by the app's content provider and its callers: one authority string,
 * one content URI per table or view, and the column names of each table. Every URI is built by
 * appending one path segment to AUTHORITY_URI, so they all route to the provider registered under
 * AUTHORITY. Each nested class groups one table's URIs and columns. Classes that implement
 * BaseColumns also expose _ID, and those that implement ServerFlags also expose UPDATED.
 * buildColumnMap turns CommonTable.TRIP_LIST_PROJECTION and a few train_list and haul columns into
 * a map from qualified column names to aliased select expressions for a joined query.
 */
package ru.bellania.trainnote.database;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Class with constants for handling DB
 */
public final class TrainContract {
    /**
     * Android's ContentResolver sends a content URI only to the provider declared with this exact
     * authority. Changing this string therefore cuts every URI below off from the provider until
     * the provider's declaration is changed to match.
     */
    public static final String AUTHORITY = "ru.bellania.trainnote.provider";
    /**
     * Base of every CONTENT_URI in this class. Uri.withAppendedPath adds one encoded path segment
     * to it, so CommonTable.CONTENT_URI ends with the segment common_table.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Common table containing general information about all trips
     */
    public static class CommonTable implements BaseColumns {

        /**
         * Uri of common table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "common_table");

        /**
         * Uri of trip_list table
         */
        public static final Uri COMMON_CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "trip_list");

        /**
         * The path segment is the same string as the FOR_DELETE_TRIP_LIST column,
         * for_delete_trip_list, but this URI and that column are separate constants, and either
         * can change without the other.
         */
        public static final Uri DELETE_CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "for_delete_trip_list");

        /**
         * Columns of common table
         */
        public static final String DEPOT_ID = "depot_id";
        /**
         * Each *_TIME_STAMP column is named by the value string, not by the constant's name.
         * TrainList.YAVKA_TIME_STAMP has the same value, which is why buildColumnMap gives
         * train_list's copy a different alias.
         */
        public static final String YAVKA_TIME_STAMP = "yavka_time_stamp";
        public static final String SDACHA_TIME_STAMP = "sdacha_time_stamp";
        public static final String DAY_SEPARATOR_TIME_STAMP = "day_separator_time_stamp";
        public static final String TIME_OFFSET = "time_offset";
        public static final String UCHASTOK_NAME = "uchastok_name";
        public static final String WORK_TIME = "work_time";
        public static final String NUM_LOK = "num_lok";
        public static final String WAYBILL_NUMBER = "waybill_number";
        // whether trip was deleted or not
        public static final String DELETED = "deleted";
        // 1 - trip has been set for delete. 0 - trip is in normal mode
        public static final String FOR_DELETE_TRIP_LIST = "for_delete_trip_list";
        // for recieving data
        public static final String ERROR_STATE = "error_state";
        /**
         * Three parallel image slots, img1 to img3. All three are also in TRIP_LIST_PROJECTION, so
         * the trip list query returns them.
         */
        public static final String IMG1 = "img1";
        public static final String IMG2 = "img2";
        public static final String IMG3 = "img3";
        public static final String TRANSIT = "transit";
        public static final String PLOT_START = "plot_start";
        public static final String PLOT_EQUIP = "plot_equip";
        public static final String PLOT_END = "plot_end";
        public static final String FUEL_RANGE = "fuel_range";
        /**
         * FUEL_RANGE and FUEL_RANGE_FACT are the only fuel columns in TRIP_LIST_PROJECTION. The
         * lettered fuel and energy groups below are never returned by it.
         */
        public static final String FUEL_RANGE_FACT = "fuel_range_fact";
        /**
         * Fuel columns come in sets lettered a to d: fuel_equip_*, fuel_start_* and fuel_end_*. A
         * fifth letter needs a new constant in each of the three sets.
         */
        public static final String FUEL_EQUIP_A = "fuel_equip_a";
        public static final String FUEL_EQUIP_B = "fuel_equip_b";
        public static final String FUEL_EQUIP_C = "fuel_equip_c";
        public static final String FUEL_EQUIP_D = "fuel_equip_d";
        public static final String ENERGY_ERROR = "energy_error";
        public static final String ENERGY_HEATING_START = "energy_heating_start";
        public static final String ENERGY_HEATING_END = "energy_heating_end";
        public static final String FUEL_START_A = "fuel_start_a";
        public static final String FUEL_START_B = "fuel_start_b";
        public static final String FUEL_START_C = "fuel_start_c";
        public static final String FUEL_START_D = "fuel_start_d";
        public static final String FUEL_END_A = "fuel_end_a";
        public static final String FUEL_END_B = "fuel_end_b";
        public static final String FUEL_END_C = "fuel_end_c";
        public static final String FUEL_END_D = "fuel_end_d";
        /**
         * Energy readings come in four numbered channels. Each channel has a start and end column,
         * plus a recuperation start and end column, giving sixteen columns for channels 1 to 4.
         */
        public static final String ENERGY_START_1 = "energy_start_1";
        public static final String ENERGY_END_1 = "energy_end_1";
        public static final String ENERGY_START_2 = "energy_start_2";
        public static final String ENERGY_END_2 = "energy_end_2";
        public static final String ENERGY_START_3 = "energy_start_3";
        public static final String ENERGY_END_3 = "energy_end_3";
        public static final String ENERGY_START_4 = "energy_start_4";
        public static final String ENERGY_END_4 = "energy_end_4";
        public static final String ENERGY_START_RECUPERATION_1 = "energy_start_recuperation_1";
        public static final String ENERGY_END_RECUPERATION_1 = "energy_end_recuperation_1";
        public static final String ENERGY_START_RECUPERATION_2 = "energy_start_recuperation_2";
        public static final String ENERGY_END_RECUPERATION_2 = "energy_end_recuperation_2";
        public static final String ENERGY_START_RECUPERATION_3 = "energy_start_recuperation_3";
        public static final String ENERGY_END_RECUPERATION_3 = "energy_end_recuperation_3";
        public static final String ENERGY_START_RECUPERATION_4 = "energy_start_recuperation_4";
        public static final String ENERGY_END_RECUPERATION_4 = "energy_end_recuperation_4";
        public static final String PAYMENT = "payment";
        /**
         * The value trip_list is also the path segment of COMMON_CONTENT_URI. The two constants
         * are independent strings.
         */
        public static final String TRIP_LIST = "trip_list";
        public static final String PASSENGER = "passenger";
        public static final String EQUIP = "equip";
        public static final String REVERSE = "reverse";
        /**
         * The stored column name is the value string, which differs in spelling from the
         * constant's name. Raw SQL must use the value; code that goes through the constant is
         * unaffected.
         */
        public static final String SECTIONS_AMOUNT = "setcions_amount";
        public static final String NOTES = "notes";

        /**
         * Eleven columns, _ID first. buildColumnMap walks this array in order and emits one
         * qualified, aliased entry per column. Adding or removing a column here changes both the
         * trip list query and that map.
         */
        public static final String[] TRIP_LIST_PROJECTION = {
            _ID,
            YAVKA_TIME_STAMP,
            SDACHA_TIME_STAMP,
            WORK_TIME,
            FUEL_RANGE,
            FUEL_RANGE_FACT,
            IMG1,
            IMG2,
            IMG3,
            TRANSIT,
            PAYMENT
        };
    }
    /**
     * Builds a map from a column name a caller may request to the SQL expression that replaces it,
     * the shape that SQLiteQueryBuilder.setProjectionMap accepts. Only tableName equal to
     * common_table fills the map; any other value, including null, returns an empty map without
     * throwing. For common_table the map always has fifteen entries: eleven from
     * TRIP_LIST_PROJECTION, three from train_list and one haul entry. String concatenation turns a
     * null haulTable into the text null.
     */
    public static HashMap<String, String> buildColumnMap(String tableName, String haulTable) {
        // A new map is created on each call, so callers may add to it or change it without
        // affecting later calls.
        HashMap<String, String> map = new HashMap<>();
        if ("common_table".equals(tableName)) {
            // Example for WORK_TIME: the key is common_table.work_time and the value is
            // common_table.work_time AS work_time. The alias keeps the unqualified name for cursor
            // reads.
            for (int i = 0; i < CommonTable.TRIP_LIST_PROJECTION.length; ++i) {
                String column = CommonTable.TRIP_LIST_PROJECTION[i];
                // addPrefix is called twice with the same arguments, so the key and the start of
                // the value are always the same qualified name.
                map.put(addPrefix("common_table", column), addPrefix("common_table", column)
                        + " AS " + column);
            }
            // common_table.yavka_time_stamp is already returned under the name yavka_time_stamp.
            // The alias yavka keeps this train_list value apart from it in the joined result row.
            map.put("train_list." + TrainList.YAVKA_TIME_STAMP,
                    "train_list." + TrainList.YAVKA_TIME_STAMP + " AS yavka");
            // The key and the alias are built from different pieces: the key from
            // TrainList.UCHASTOK, the alias from a literal. Renaming the constant's value changes
            // the key but leaves the output name uchastok.
            map.put("train_list." + TrainList.UCHASTOK,
                    "train_list." + TrainList.UCHASTOK + " AS uchastok");
            // LINE comes from TrainList. LocoTable, UdrReserve and UdrPusher also define a line
            // column, so the table prefix in the key and the value is what selects train_list's
            // copy.
            map.put("train_list." + TrainList.LINE,
                    "train_list." + TrainList.LINE + " AS line");
            // haulTable is the table the haul column is taken from
            map.put(haulTable + "." + Hauls.HAUL,
                    haulTable + "." + Hauls.HAUL + " AS haul");
        }
        // Keys are qualified with a table name. A caller must request common_table.work_time, not
        // work_time, for an entry to match.
        return map;
    }

    /**
     * Joins the table and the column with a dot, for example common_table and _id give
     * common_table._id. No quoting is applied, so names are used as they are.
     */
    private static String addPrefix(String tableName, String column) {
        return tableName + "." + column;
    }

    /**
     * Defines columns of train_list table
     */
    interface TrainColumns {
        /**
         * The interface has package access, but TrainList implements it and is public. That is how
         * TrainList.UCHASTOK is reachable from buildColumnMap and from outside this package.
         * NUM_LOK has the same value, num_lok, as CommonTable.NUM_LOK.
         */
        String UCHASTOK = "uchastok";
        String NUM = "number";
        String WEIGHT = "weight";
        String SUM_VAG = "sum_vag";
        String OS = "os";
        String NUM_LOK = "num_lok";
    }

    /**
     * Twelve table classes implement this interface and so share the UPDATED column name.
     * LocoOnHauls, StationOnHaul, HistoryTable, TrainNumbers and the classes without ServerFlags
     * do not list it.
     */
    interface ServerFlags {
        // sort of column for updating on server
        // 0 - records was not updated
        // 1 - records was updated
        String UPDATED = "updated";
    }

    /**
     * Commom perent table of each trip
     */
    public static class TrainList implements BaseColumns, TrainColumns {

        /**
         * Uri of train_list table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "train_list");

        /**
         * Several stored names differ from their constant names: SECTIONS is sum_lok,
         * SECTIONS_TOLK is sum_tolk, STATIONS is sum_stat. Raw SQL must use the values.
         */
        public static final String TYPE = "type";
        public static final String TRAIN_UD = "train_ud";
        public static final String SERIA_LOK = "seria_lok";
        public static final String SECTIONS = "sum_lok";
        public static final String SECTIONS_TOLK = "sum_tolk";
        public static final String STATIONS = "sum_stat";
        public static final String STATIONS_WITH_TOLK = "sum_stat_tolk";
        public static final String LINE = "line";
        public static final String PERCENT = "percent";
        public static final String FUEL_NORM = "fuel_norm";
        public static final String FUEL_FACT = "fuel_fact";
        public static final String ST_START = "st_start";
        public static final String ST_END = "st_end";
        /**
         * ST_START and ST_END sit beside separate *_ID columns, so a station is kept both as text
         * and as an id.
         */
        public static final String ST_START_ID = "st_start_id";
        public static final String ST_END_ID = "st_end_id";
        public static final String TPS_BEGIN = "tps_begin";
        public static final String TPS_END = "tps_end";
        public static final String TOLK_START = "tolk_start";
        public static final String TOLK_END = "tolk_end";
        public static final String WHOLE_UCH = "whole_uch";
        public static final String SPEED_NORM = "speed_norm";
        public static final String SPEED_FACT = "speed_fact";
        public static final String MANUAL_CALC = "manual_calc";
        /**
         * IDLE_AT_STATIONS, IDLE_AN_HOUR and COMMON_IDLE are stored as stations_time, progrev and
         * prostoi, names unrelated to the constants.
         */
        public static final String IDLE_AT_STATIONS = "stations_time";
        public static final String IDLE_AN_HOUR = "progrev";
        public static final String PASS_IN_LOCO = "pass_in_loco";
        public static final String UDR = "udr";
        public static final String COMMON_IDLE = "prostoi";
        /**
         * HAUL_ID, HAUL, HAUL_LENGTH and GATEAWAY reuse names that Udr, Hauls and HaulPusher also
         * define, so queries joining these tables need a table prefix to tell them apart.
         */
        public static final String HAUL_ID = "haul_id";
        public static final String NAGON = "nagon";
        /**
         * Same value as CommonTable.YAVKA_TIME_STAMP. buildColumnMap returns this column under the
         * alias yavka.
         */
        public static final String YAVKA_TIME_STAMP = "yavka_time_stamp";
        public static final String ARRIVAL = "arrival";
        public static final String DEPARTURE = "departure";
        public static final String HAUL_LENGTH = "haul_length";
        public static final String HAUL = "haul";
        public static final String COMMON_ID = "common_id";
        public static final String GATEAWAY = "gateaway";
    }

    /**
     * Contains information about the user, used for personalizing the app
     */
    public static class UserData implements BaseColumns {

        /**
         * Uri of user_data table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "user_data");

        /**
         * DEPOT_ID and TIME_OFFSET have the same values as the CommonTable columns of those names.
         * They are separate constants and do not depend on each other.
         */
        public static final String DEPOT_ID = "depot_id";
        public static final String TOPIC = "topic";
        public static final String CUSTOM = "custom";
        public static final String BACKGROUND_IMG = "background_img";
        public static final String TIME_OFFSET = "time_offset";
        public static final String TRACTION = "traction";
        public static final String BRANCH_ID = "branch_id";
    }

    /**
     * Contains current timme from server
     */
    public static class CurrentTime implements BaseColumns {

        /**
         * Uri of cur_time table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "cur_time");
        /**
         * Second URI on the same class. Its path segment, cut_time_alt, is a different string from
         * cur_time, so the provider sees it as a separate path.
         */
        public static final Uri CONTENT_URI_ALT =
                Uri.withAppendedPath(AUTHORITY_URI, "cut_time_alt");

        /**
         * YEAR and MONTH appear on this class and on others, NormTime and HistoryTable among them,
         * each as its own constant with the same value.
         */
        public static final String YEAR = "year";
        public static final String MONTH = "month";
        //for idle
        public static final String DAY_1 = "day1";
        /**
         * Thirty-one day columns, day1 to day31, one for each day number a month can have. The
         * column for day n is the text day followed by n, for example day31.
         */
        public static final String DAY_2 = "day2";
        public static final String DAY_3 = "day3";
        public static final String DAY_4 = "day4";
        public static final String DAY_5 = "day5";
        public static final String DAY_6 = "day6";
        public static final String DAY_7 = "day7";
        public static final String DAY_8 = "day8";
        public static final String DAY_9 = "day9";
        public static final String DAY_10 = "day10";
        public static final String DAY_11 = "day11";
        public static final String DAY_12 = "day12";
        public static final String DAY_13 = "day13";
        public static final String DAY_14 = "day14";
        public static final String DAY_15 = "day15";
        public static final String DAY_16 = "day16";
        public static final String DAY_17 = "day17";
        public static final String DAY_18 = "day18";
        public static final String DAY_19 = "day19";
        public static final String DAY_20 = "day20";
        public static final String DAY_21 = "day21";
        public static final String DAY_22 = "day22";
        public static final String DAY_23 = "day23";
        public static final String DAY_24 = "day24";
        public static final String DAY_25 = "day25";
        public static final String DAY_26 = "day26";
        public static final String DAY_27 = "day27";
        public static final String DAY_28 = "day28";
        public static final String DAY_29 = "day29";
        public static final String DAY_30 = "day30";
        public static final String DAY_31 = "day31";
    }

    /**
     * Contains norm time per months
     */
    public static class NormTime implements BaseColumns, ServerFlags {

        /**
         * Uri of norm_time table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "norm_time");

        /**
         * Besides YEAR there are twelve columns, month1 to month12. The column for month m is the
         * text month followed by m, so December is month12.
         */
        public static final String YEAR = "year";
        public static final String MONTH1 = "month1";
        public static final String MONTH2 = "month2";
        public static final String MONTH3 = "month3";
        public static final String MONTH4 = "month4";
        public static final String MONTH5 = "month5";
        public static final String MONTH6 = "month6";
        public static final String MONTH7 = "month7";
        public static final String MONTH8 = "month8";
        public static final String MONTH9 = "month9";
        public static final String MONTH10 = "month10";
        public static final String MONTH11 = "month11";
        public static final String MONTH12 = "month12";
    }

    /**
     * Four URIs share one column set: udr_cargo, available_haul_cargo, udr_pass and udr_work.
     * Which columns each path actually has is decided by the provider.
     */
    public static class Udr implements BaseColumns, ServerFlags {

        /**
         * Uri of udr_cargo table
         */
        public static final Uri CARGO_CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "udr_cargo");
        /**
         * Uri of available_haul_cargo table
         */
        public static final Uri CARGO_AVAILABLE =
                Uri.withAppendedPath(AUTHORITY_URI, "available_haul_cargo");

        /**
         * Uri of udr_pass table
         */
        public static final Uri PASS_CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "udr_pass");

        /**
         * Uri of udr_work table
         */
        public static final Uri WORK_CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "udr_work");

        public static final String HAUL_ID = "haul_id";
        public static final String DEPOT_ID = "depot_id";
        public static final String GATEAWAY = "gateaway";
        public static final String LOCO_ID = "loco_id";
        public static final String TRAFFIC_TYPE = "traffic_type";
        public static final String HAUL = "haul";
        public static final String LIMITATION = "limitation";
        public static final String IDLE = "idle";
        public static final String SHUNTING = "shunting";

        //cargo columns
        public static final String COL_5 = "col5";
        /**
         * Together with COL_5 these are twenty-two cargo columns, numbered col5 to col26.
         */
        public static final String COL_6 = "col6";
        public static final String COL_7 = "col7";
        public static final String COL_8 = "col8";
        public static final String COL_9 = "col9";
        public static final String COL_10 = "col10";
        public static final String COL_11 = "col11";
        public static final String COL_12 = "col12";
        public static final String COL_13 = "col13";
        public static final String COL_14 = "col14";
        public static final String COL_15 = "col15";
        public static final String COL_16 = "col16";
        public static final String COL_17 = "col17";
        public static final String COL_18 = "col18";
        public static final String COL_19 = "col19";
        public static final String COL_20 = "col20";
        public static final String COL_21 = "col21";
        public static final String COL_22 = "col22";
        public static final String COL_23 = "col23";
        public static final String COL_24 = "col24";
        public static final String COL_25 = "col25";
        public static final String COL_26 = "col26";
    }

    /**
     * Only LINE and SECTIONS are defined here, besides _ID and UPDATED. This class's sections is a
     * different column name from TrainList's sum_lok.
     */
    public static class LocoTable implements BaseColumns, ServerFlags {
        /**
         * Uri of loco table
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "loco");
        /**
         * Uri of available loco cargo
         */
        public static final Uri LOCO_CARGO_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "available_loco_cargo");
        /**
         * Uri of available loco for pusher
         */
        public static final Uri LOCO_PUSH_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "available_loco_push");

        /**
         * LINE has the same value as the train_list column that buildColumnMap returns under the
         * alias line.
         */
        public static final String LINE = "line";
        public static final String SECTIONS = "sections";
    }

    /**
     * Has no ServerFlags, so no UPDATED constant is defined for loco_on_haul.
     */
    public static class LocoOnHauls implements BaseColumns {

        /**
         * Uri of loco_on_haul table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "loco_on_haul");

        /**
         * LOCO_ID, HAUL and TRAFFIC_TYPE have the same values as the Udr columns of those names.
         */
        public static final String LOCO_ID = "loco_id";
        public static final String HAUL = "haul";
        public static final String TRAFFIC_TYPE = "traffic_type";
    }

    public static class Branches implements BaseColumns, ServerFlags {

        /**
         * Uri of branches table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "branches");
        /**
         * Second path for the same class, custom_branch. It carries no columns of its own beyond
         * BRANCH_NAME.
         */
        public static final Uri CUSTOM_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "custom_branch");

        public static final String BRANCH_NAME = "branch_name";
    }

    /**
     * DEPOT_NAME and NAME are two distinct columns, depot_name and name.
     */
    public static class Depot implements BaseColumns, ServerFlags {

        /**
         * Uri of depot table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "depot");
        public static final Uri CUSTOM_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "custom_depot");

        /**
         * BRANCH_ID has the same value as UserData.BRANCH_ID.
         */
        public static final String BRANCH_ID = "branch_id";
        public static final String DEPOT_NAME = "depot_name";
        public static final String DEPOT_CODE = "depot_code";
        public static final String NAME = "name";
        public static final String TIME_ZONE = "time_zone";
    }

    /**
     * HAUL is the column buildColumnMap reads from whichever table the caller passes as haulTable.
     */
    public static class Hauls implements BaseColumns, ServerFlags {

        /**
         * Uri of hauls table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "hauls");

        /**
         * ST_FROM_ID and ST_TO_ID hold the two end stations of a haul as ids, not as text.
         */
        public static final String ST_FROM_ID = "st_from_id";
        public static final String ST_TO_ID = "st_to_id";
        public static final String HAUL = "haul";
        public static final String DEPOT_ID = "depot_id";
        public static final String GATEAWAY = "gateaway";
        public static final String HAUL_TYPE = "haul_type";
        public static final String LENGTH_OF_HAUL = "length_of_haul";
        public static final String SPEED_NORM = "speed_norm";
        public static final String WEIGHT_NORM = "weight_norm";
        public static final String TRAIN_LENGTH_NORM = "train_length_norm";
        public static final String SHOULDER_ID = "shoulder_id";
    }

    /**
     * Has no ServerFlags. STATION_WITH_HAUL_URI uses a separate path segment from CONTENT_URI.
     */
    public static class StationOnHaul implements BaseColumns {

        /**
         * Uri of station_on_haul table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "station_on_haul");
        public static final Uri STATION_WITH_HAUL_URI = Uri.withAppendedPath(AUTHORITY_URI, "station_with_haul");

        /**
         * KM and PUSHER_FLAG have the same values as the Stations columns, so joins need table
         * prefixes to tell them apart.
         */
        public static final String KM = "km";
        public static final String PUSHER_FLAG = "pusher_flag";
        public static final String STATION_ID = "station_id";
        public static final String HAUL_ID = "haul_id";
    }

    /**
     * Shares PUSHER_FLAG, HAUL_TYPE and KM names with StationOnHaul and Hauls.
     */
    public static class Stations implements BaseColumns, ServerFlags {

        /**
         * Uri of stations table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "stations");

        public static final String STATION = "station";
        public static final String PUSHER_FLAG = "pusher_flag";
        public static final String HAUL_TYPE = "haul_type";
        public static final String KM = "km";
        public static final String HAUL_FLAG = "haul_flag";
    }

    /**
     * Has no ServerFlags, so no UPDATED column name is defined for it.
     */
    public static class HistoryTable implements BaseColumns {

        /**
         * Uri of history table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "history_table");

        /**
         * YEAR and MONTH key each row. The remaining constants are per-month totals whose values
         * match their names.
         */
        public static final String YEAR = "year";
        public static final String MONTH = "month";
        public static final String REST = "rest";
        public static final String TRAVELS = "travels";
        public static final String VOID_COUNT = "void_count";
        public static final String WORK_TIME = "work_time";
        public static final String FUEL_TOTAL = "fuel_total";
        public static final String NORM_TIME = "norm_time";
        public static final String PASSENGER_TIME = "passenger_time";
        public static final String RANGE_TIME = "range_time";
        public static final String RESERVE_TIME = "reserve_time";
        public static final String LONG_HAUL_TIME = "long_haul_time";
        public static final String NIGHT_TIME = "night_time";
        public static final String HEAVY_AND_LONG_TRAIN_TIME = "heavy_and_long_train_time";
        public static final String PAYMENT_MONTH = "payment_month";
    }

    /**
     * TRAIN_ID and STATION_ID link an idle record to a train and a station by id. STATION_NAME
     * keeps the name as text as well.
     */
    public static class IdleStations implements BaseColumns, ServerFlags {

        /**
         * Uri of idle_stations table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "idle_stations");

        public static final String TIME_DEPARTURE = "time_departure";
        public static final String TIME_ARRIVAL = "time_arrival";
        public static final String STATION_ID = "station_id";
        public static final String STATION_NAME = "station_name";
        /**
         * Stored as station_order, which needs no quoting, unlike the bare word order that SQL
         * reserves.
         */
        public static final String ORDER = "station_order";
        public static final String TRAIN_ID = "train_id";
        public static final String ON_STATION = "on_station";
    }

    /**
     * TYPE has the same value as TrainList.TYPE, type.
     */
    public static class TypeTraffic implements BaseColumns, ServerFlags {

        /**
         * Uri of traffic_type table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "traffic_type");

        public static final String TYPE = "type";
    }

    /**
     * UDR here is stored as udr_res, while UdrPusher.UDR and TrainList.UDR are stored as udr.
     */
    public static class UdrReserve implements BaseColumns, ServerFlags {

        /**
         * Uri of udr_reserve table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "udr_reserve");

        public static final String HAUL_ID = "haul_id";
        public static final String UDR = "udr_res";
        public static final String LINE = "line";
    }

    /**
     * HAULPUSH_ID is stored as haulpush_id, a different name from HaulPusher's HAUL_PUSH column,
     * haul_push.
     */
    public static class UdrPusher implements BaseColumns, ServerFlags {

        /**
         * Uri of udr_pusher table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "udr_pusher");

        public static final String HAULPUSH_ID = "haulpush_id";
        public static final String UDR = "udr";
        public static final String LINE = "line";

    }

    /**
     * HAUL_LENGTH has the same value as TrainList.HAUL_LENGTH.
     */
    public static class HaulPusher implements BaseColumns, ServerFlags {

        /**
         * Uri of haul_pusher table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "haul_pusher");

        public static final String HAUL_PUSH = "haul_push";
        public static final String HAUL_ID = "haul_id";
        public static final String HAUL_LENGTH = "haul_length";
    }

    /**
     * Has no ServerFlags. BEGIN_NUMBER and END_NUMBER are two columns that together bound a range
     * of numbers, with DESCRIPTION beside them.
     */
    public static class TrainNumbers implements BaseColumns {

        /**
         * Uri of train_numbers table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "train_numbers");

        public static final String BEGIN_NUMBER = "begin_number";
        public static final String END_NUMBER = "end_number";
        public static final String DESCRIPTION = "description";
    }

    /**
     * Holds only a URI. It does not implement BaseColumns, so no _ID constant is defined here.
     */
    public static class Views {

        /**
         * Uri of search_view
         */
        public static final Uri SEARCH_URI = Uri.withAppendedPath(AUTHORITY_URI, "search_view");
    }
}
