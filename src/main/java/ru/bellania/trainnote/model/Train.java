/*
 * Holds one train trip record (identifiers, numeric and text figures, time stamps, and start and
 * end stations tied to a Haul) and moves it between storage and screens. createFromCursor fills it
 * from a database row by matching column names. getBundle and setFromBundle copy the fields to and
 * from an Android Bundle under the same string keys. getIdleBundle/setIdleFromBundle and
 * getSpeedBundle/setSpeedFromBundle carry smaller subsets. Station ids and Station objects are
 * linked through the haul: the id setters resolve a Station only when a haul is already attached,
 * so ids stored while haul was null stay unresolved until initialHaul or changeHaul runs.
 */
package ru.bellania.trainnote.model;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.model.delegatemodel.StationIdleItem;

public class Train {

    /**
     * Bundle key for train_id, shared by all three bundle pairs, so any of them carries the same
     * id.
     */
    public static final String TRAIN_ID = "trainId";
    private int dbId;
    /**
     * Starts at -1, while the other int fields start at 0. createFromCursor has no column case for
     * it, so a Train read from the database keeps -1 until setTrainId or a bundle sets it.
     */
    private int train_id = - 1;

    private int position = 0;
    /**
     * Read from the "progrev" column and written to the full bundle under the same key.
     */
    private double idleAnHour = 0;

    private int seriaIdHead = 0;

    private int tolkCheck = 0;

    private int seriaIdBack = 0;

    private int stopsAmount = 0;

    private int commonIdle = 0;

    private int nagon = 0;

    private int type = 0;

    private String typeText = "";

    private String num = "";

    private String weight = "";

    private String os = "";

    private String sumVag = "";

    private String fuelNorm = "";

    private String speedFact = "";

    private String speedNorm = "";

    private String trainUd = "";

    /**
     * Free-text station names. The full bundle and the speed bundle store them under different
     * keys, and createFromCursor does not read them.
     */
    private String stStartCustomText = "";
    private String stEndCustomText = "";

    private int stTolkStartId = 0;
    private int stTolkEndId = 0;

    /**
     * Station ids within the current haul, with stStart and stEnd holding the Station objects they
     * resolve to. Zero means no id has been set, which initialHaul checks.
     */
    private long stStartId = 0;
    private long stEndId = 0;

    private long yavkaTime = 0;
    private long beginTps = 0;
    private long departure = 0;
    private long arrival = 0;
    private long sdachaTps = 0;
    private long idleAtStations = 0;

    private int haulLength = 0;
    private int manualCalc =  0;
    private double udr = 0;
    private int stopsWithTolkAmount = 0;
    private double getaway = 0;
    /**
     * Text form of getaway, rebuilt whenever setGetaway runs. It is not written to any bundle and
     * is recomputed from "gateaway" when a full bundle is read.
     */
    private String getAwayM = "";

    private int trainHaulId = 0;

    private int wholeUch = 0;

    private long timeArrival = 0;

    private long timeDeparture = 0;

    private int passInLoco = 0;

    private int check = 0;

    /**
     * Attached haul used to turn station ids into Station objects. It is neither stored in any
     * bundle nor read from the cursor, so it must be attached again after either.
     */
    private Haul haul;

    /**
     * The getter returns this same list object, so callers that add or remove items change the
     * Train directly. Neither station list is written to a bundle.
     */
    private ArrayList<StationIdleItem> listStations = new ArrayList<>();

    /**
     * Kept apart from listStations, with the same live-reference behaviour through its getter and
     * setter.
     */
    private ArrayList<StationIdleItem> deletedStationList = new ArrayList<>();


    public Train() {
    }


    /**
     * A null bundle leaves every field at its declared default, the same as the no-argument
     * constructor.
     */
    public Train(Bundle bundle) {
        if (bundle != null) {
            setFromBundle(bundle);
        }
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public Haul getHaul() {
        return haul;
    }

    public void setHaul(Haul haul) {
        this.haul = haul;
    }

    public ArrayList<StationIdleItem> getDeletedStationList() {
        return deletedStationList;
    }

    public void setDeletedStationList(ArrayList<StationIdleItem> deletedStationList) {
        this.deletedStationList = deletedStationList;
    }

    public String getStStartText() {
        return stStartCustomText;
    }

    public String getStEndText() {
        return stEndCustomText;
    }

    public void setStStartText(String text) {
        stStartCustomText = text;
    }

    public void setStEndText(String text) {
        stEndCustomText = text;
    }

    public int getPassInLoco() {
        return passInLoco;
    }

    public void setPassInLoco(int passInLoco) {
        this.passInLoco = passInLoco;
    }

    public long getStStartId() {
        return stStartId;
    }

    /**
     * Resolves the Station only when a haul is attached. Otherwise only the id changes, and
     * stStart keeps its previous value until initialHaul runs.
     */
    public void setStStartId(long stStartId) {
        this.stStartId = stStartId;
        if (haul != null) setStStart(haul.getStationForId(stStartId));
    }

    public long getStEndId() {
        return stEndId;
    }

    /**
     * Same as setStStartId, applied to the end station.
     */
    public void setStEndId(long stEndId) {
        this.stEndId = stEndId;
        if (haul != null) setStEnd(haul.getStationForId(stEndId));
    }


    public int getHaulLength() {
        return haulLength;
    }

    public void setHaulLength(int haulLength) {
        this.haulLength = haulLength;
    }

    public int getManualCalc() {
        return manualCalc;
    }

    public void setManualCalc(int manualCalc) {
        this.manualCalc = manualCalc;
    }

    public double getUdr() {
        return udr;
    }

    public void setUdr(double udr) {
        this.udr = udr;
    }

    public int getStopsWithTolkAmount() {
        return stopsWithTolkAmount;
    }

    public void setStopsWithTolkAmount(int stopsWithTolkAmount) {
        this.stopsWithTolkAmount = stopsWithTolkAmount;
    }

    public double getGetaway() {
        return getaway;
    }

    /**
     * Also recomputes the getAwayM text, so the number and its text stay in step whenever this
     * setter is used, including from the cursor and from setFromBundle.
     */
    public void setGetaway(double getaway) {
        this.getaway = getaway;
        setGetAwayM(getaway);
    }

    public long getBeginTps() {
        return beginTps;
    }

    public void setBeginTps(long beginTps) {
        this.beginTps = beginTps;
    }

    public long getDeparture() {
        return departure;
    }

    public void setDeparture(long departure) {
        this.departure = departure;
    }

    public long getArrival() {
        return arrival;
    }

    public void setArrival(long arrival) {
        this.arrival = arrival;
    }

    public long getSdachaTps() {
        return sdachaTps;
    }

    public void setSdachaTps(long sdachaTps) {
        this.sdachaTps = sdachaTps;
    }

    public long getIdleAtStations() {
        return idleAtStations;
    }

    public void setIdleAtStations(long idleAtStations) {
        this.idleAtStations = idleAtStations;
    }

    public String getSpeedFact() {
        return speedFact;
    }

    public void setSpeedFact(String speedFact) {
        this.speedFact = speedFact;
    }

    public String getSpeedNorm() {
        return speedNorm;
    }

    public void setSpeedNorm(String speedNorm) {
        this.speedNorm = speedNorm;
    }

    public int getType() {
        return type;
    }

    public String getNum() {
        return num;
    }

    public String getWeight() {
        return weight;
    }

    public String getOs() {
        return os;
    }

    public String getSumVag() {
        return sumVag;
    }

    public String getFuelNorm() {
        return fuelNorm;
    }

    public int getStTolkStartId() {
        return stTolkStartId;
    }

    public int getStTolkEndId() {
        return stTolkEndId;
    }

    public void setFuelNorm(String fuelNorm) {
        this.fuelNorm = fuelNorm;
    }

    public int getTrainId() {
        return train_id;
    }

    public void setTrainId(int train_id) {
        this.train_id = train_id;
    }



    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns a boxed Double built from the primitive field, so it never returns null.
     */
    public Double getIdleAnHour() {
        return idleAnHour;
    }

    public void setIdleAnHour(double idleAnHour) {
        this.idleAnHour = idleAnHour;
    }

    public int getSeriaIdHead() {
        return seriaIdHead;
    }

    public void setSeriaIdHead(int seriaIdHead) {
        this.seriaIdHead = seriaIdHead;
    }

    public int getTolkCheck() {
        return tolkCheck;
    }

    public void setTolkCheck(int tolkCheck) {
        this.tolkCheck = tolkCheck;
    }

    public int getSeriaIdBack() {
        return seriaIdBack;
    }

    public void setSeriaIdBack(int seriaIdBack) {
        this.seriaIdBack = seriaIdBack;
    }

    public int getStopsAmount() {
        return stopsAmount;
    }

    public void setStopsAmount(int stopsAmount) {
        this.stopsAmount = stopsAmount;
    }

    public int getCommonIdle() {
        return commonIdle;
    }

    public void setCommonIdle(int commonIdle) {
        this.commonIdle = commonIdle;
    }

    public int getNagon() {
        return nagon;
    }

    public void setNagon(int nagon) {
        this.nagon = nagon;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSumVag(String sumVag) {
        this.sumVag = sumVag;
    }

    /**
     * Writes only stTolkStartId; the station id and the Station object are not touched.
     */
    public void setStTolkStartId(int stTolkStartId) {
        this.stTolkStartId = stTolkStartId;
    }

    public void setStTolkEndId(int stTolkEndId) {
        this.stTolkEndId = stTolkEndId;
    }

    public void setdbId(int id) {
        dbId = id;
    }

    public int getDbId() {
        return this.dbId;
    }

    public String getTypeText() {
        return typeText;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public long getYavkaTime() {
        return yavkaTime;
    }

    public void setYavkaTime(long yavkaTime) {
        this.yavkaTime = yavkaTime;
    }

    public void setTrainHaulId(int id) {
        trainHaulId = id;
    }

    public int getTrainHaulId() {
        return trainHaulId;
    }

    public void setWholeUch(int wholeUch) {
        this.wholeUch = wholeUch;
    }

    public Station getStStart() {
        return stStart;
    }

    /**
     * Sets the Station object alone and leaves stStartId unchanged. The id and object can
     * therefore disagree until setStStartId, initialHaul or changeHaul runs.
     */
    public void setStStart(Station stStart) {
        this.stStart = stStart;
    }

    public Station getStEnd() {
        return stEnd;
    }

    public void setStEnd(Station stEnd) {
        this.stEnd = stEnd;
    }

    public long getTimeArrival() {
        return timeArrival;
    }

    public void setTimeArrival(long timeArrival) {
        this.timeArrival = timeArrival;
    }

    public long getTimeDeparture() {
        return timeDeparture;
    }

    public void setTimeDeparture(long timeDeparture) {
        this.timeDeparture = timeDeparture;
    }

    public void setTrainUd(String trainUd) {
        this.trainUd = trainUd;
    }

    public String getTrainUd() {
        return trainUd;
    }

    public String getGetAwayM() {
        return getAwayM;
    }

    /**
     * Values below 1 are multiplied by 1000 before formatting; values of 1 and above are formatted
     * as they are. For example, 0.35 is formatted as 350 and 2.5 as 2.5, in whatever form
     * Calculation.format produces.
     */
    public void setGetAwayM(double getAway) {
        if (getAway < 1) getAwayM = Calculation.format.format(getAway * 1000);
        else getAwayM = Calculation.format.format(getAway);
    }

    public ArrayList<StationIdleItem>getListStations() {
        return listStations;
    }

    public void setListStations(ArrayList<StationIdleItem> listStations) {
        this.listStations = listStations;
    }

    /**
     * When both stored station ids are non-zero, keeps them and resolves them against the given
     * haul; getId is called on that haul, so it must be non-null on this path. If either id is
     * zero, it falls back to changeHaul, which takes the haul's own endpoints. Example: ids 12 and
     * 40 stay 12 and 40 with their Stations looked up, while ids 12 and 0 are replaced by the
     * haul's from and to ids.
     */
    public void initialHaul(Haul haul) {
        // The non-short-circuit & evaluates both comparisons; on two booleans its result is the
        // same as &&.
        if ((stStartId != 0) & (stEndId != 0)) {
            this.haul = haul;
            trainHaulId = haul.getId();
            stStart = haul.getStationForId(stStartId);
            stEnd = haul.getStationForId(stEndId);
        }
        else changeHaul(haul);
    }

    /**
     * Replaces the haul and, when it is non-null, resets start and end to the haul's own endpoint
     * stations and ids, discarding any earlier choice. A null haul clears only the haul field,
     * leaving trainHaulId, both Station objects and both ids as they were.
     */
    public void changeHaul(Haul haul) {
        this.haul = haul;
        if (haul != null) {
            trainHaulId = haul.getId();
            stStart = haul.getStartStation();
            stEnd = haul.getEndStation();
            stStartId = haul.getStFromId();
            stEndId = haul.getStToId();
        }
    }

    /**
     * Resolved start and end Station objects. getBundle stores only the ids, so these must be
     * rebuilt from a haul after a bundle round trip.
     */
    private Station stStart;

    private Station stEnd;

    /**
     * Builds a Train from the cursor's current row, so the caller must have positioned the cursor
     * on a row. Columns are matched by name, so their order does not matter and unknown columns
     * are skipped. Fields with no case, such as train_id, yavkaTime and typeText, keep their
     * defaults.
     */
    public static Train createFromCursor(Cursor cursor) {
        Train train = new Train();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // The switch needs a non-null column name, and matching is exact and case-sensitive.
            switch (cursor.getColumnName(i)) {
                case "_id":
                    train.setdbId(cursor.getInt(i));
                    break;
                case "number":
                    train.setNum(cursor.getString(i));
                    break;
                case "type":
                    train.setType(cursor.getInt(i));
                    break;
                case "weight":
                    train.setWeight(cursor.getString(i));
                    break;
                case "haul_length":
                    train.setHaulLength(cursor.getInt(i));
                    break;
                case "os":
                    train.setOs(cursor.getString(i));
                    break;
                case "sum_vag":
                    train.setSumVag(cursor.getString(i));
                    break;
                case "uchastok":
                    train.setTrainHaulId(cursor.getInt(i));
                    break;
                case "seria_lok":
                    train.setSeriaIdHead(cursor.getInt(i));
                    break;
                // Column and field names differ here: "sum_lok" fills tolkCheck, and further down
                // "sum_tolk" fills seriaIdBack. The bundle methods use the same key pairings, so
                // cursor and bundle stay consistent.
                case "sum_lok":
                    train.setTolkCheck(cursor.getInt(i));
                    break;
                case "tolk_start":
                    train.setStTolkStartId(cursor.getInt(i));
                    break;
                case "tolk_end":
                    train.setStTolkEndId(cursor.getInt(i));
                    break;
                case "prostoi":
                    train.setCommonIdle(cursor.getInt(i));
                    break;
                case "sum_tolk":
                    train.setSeriaIdBack(cursor.getInt(i));
                    break;
                case "sum_stat":
                    train.setStopsAmount(cursor.getInt(i));
                    break;
                case "nagon":
                    train.setNagon(cursor.getInt(i));
                    break;
                case "progrev":
                    train.setIdleAnHour(cursor.getDouble(i));
                    break;
                case "fuel_norm":
                    train.setFuelNorm(cursor.getString(i));
                    break;
                case "speed_fact":
                    train.setSpeedFact(cursor.getString(i));
                    break;
                case "speed_norm":
                    train.setSpeedNorm(cursor.getString(i));
                    break;
                case "train_ud":
                    train.setTrainUd(cursor.getString(i));
                    break;
                case "departure":
                    train.setDeparture(cursor.getLong(i));
                    break;
                case "tps_begin":
                    train.setBeginTps(cursor.getLong(i));
                    break;
                case "tps_end":
                    train.setSdachaTps(cursor.getLong(i));
                    break;
                case "arrival":
                    train.setArrival(cursor.getLong(i));
                    break;
                case "stations_time":
                    train.setIdleAtStations(cursor.getLong(i));
                    break;
                case "st_start_id":
                    // The new Train has no haul yet, so this stores only the id. The Station
                    // objects stay null until initialHaul is called.
                    train.setStStartId(cursor.getLong(i));
                    break;
                case "st_end_id":
                    train.setStEndId(cursor.getLong(i));
                    break;
                case "gateaway":
                    // Goes through setGetaway, so getAwayM is derived from the column value here
                    // as well.
                    train.setGetaway(cursor.getDouble(i));
                    break;
                case "udr":
                    train.setUdr(cursor.getDouble(i));
                    break;
                case "sum_stat_tolk":
                    train.setStopsWithTolkAmount(cursor.getInt(i));
                    break;
                case "manual_calc":
                    train.setManualCalc(cursor.getInt(i));
                    break;
                case "pass_in_loco":
                    train.setPassInLoco(cursor.getInt(i));
                    break;
                case "whole_uch":
                    train.setWholeUch(cursor.getInt(i));
                    break;
            }
        }

        return train;
    }

    /**
     * Copies the scalar fields and custom station texts under the same keys setFromBundle reads.
     * The haul, both Station objects, both station lists, typeText, check, wholeUch, timeArrival
     * and timeDeparture are not included, so a round trip loses them.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("_id", getDbId());
        bundle.putInt(TRAIN_ID, getTrainId());
        bundle.putInt("type", getType());
        bundle.putInt("uchastok", getTrainHaulId());
        bundle.putString("number", getNum());
        bundle.putString("weight", getWeight());
        bundle.putString("os", getOs());
        bundle.putString("sum_vag", getSumVag());
        bundle.putString("fuel_norm", getFuelNorm());
        bundle.putDouble("progrev", getIdleAnHour());
        bundle.putInt("sum_lok", getTolkCheck());
        bundle.putInt("seria_lok", getSeriaIdHead());
        bundle.putInt("sum_tolk", getSeriaIdBack());
        bundle.putInt("tolk_start", getStTolkStartId());
        bundle.putInt("tolk_end", getStTolkEndId());
        bundle.putInt("prostoi", getCommonIdle());
        bundle.putInt("sum_stat", getStopsAmount());
        bundle.putInt("nagon", getNagon());
        bundle.putString("speed_fact", getSpeedFact());
        bundle.putString("speed_norm", getSpeedNorm());
        bundle.putLong("yavka_time_stamp", getYavkaTime());
        bundle.putLong("tps_begin", getBeginTps());
        bundle.putLong("departure", getDeparture());
        bundle.putLong("arrival", getArrival());
        bundle.putLong("tps_end", getSdachaTps());
        bundle.putLong("stations_time", getIdleAtStations());
        bundle.putInt("manual_calc", getManualCalc());
        bundle.putInt("haul_length", getHaulLength());
        bundle.putDouble("udr", getUdr());
        bundle.putInt("sum_stat_tolk", getStopsWithTolkAmount());
        bundle.putDouble("gateaway", getGetaway());
        bundle.putLong("yavka_time_stamp", getYavkaTime());
        bundle.putInt("pass_in_loco", getPassInLoco());
        bundle.putLong("st_start_id", getStStartId());
        bundle.putLong("st_end_id", getStEndId());
        bundle.putString("station_start_custom_text", getStStartText());
        bundle.putString("station_end_custom_text", getStEndText());
        return bundle;
    }

    /**
     * Reads every key getBundle writes. A missing key yields the Bundle default of 0 for numbers
     * and null for strings, so string fields can become null instead of their empty-string
     * defaults. setStStartId and setStEndId resolve Stations only if a haul is already attached;
     * from the Bundle constructor none is, so only the ids are stored.
     */
    public void setFromBundle(Bundle bundle) {
        setdbId(bundle.getInt("_id"));
        setTrainId(bundle.getInt(TRAIN_ID));
        setTrainHaulId(bundle.getInt("uchastok"));
        setType(bundle.getInt("type"));
        setNum(bundle.getString("number"));
        setWeight(bundle.getString("weight"));
        setOs(bundle.getString("os"));
        setSumVag(bundle.getString("sum_vag"));
        setFuelNorm(bundle.getString("fuel_norm"));
        setIdleAnHour(bundle.getDouble("progrev"));
        setTolkCheck(bundle.getInt("sum_lok"));
        setSeriaIdHead(bundle.getInt("seria_lok"));
        setSeriaIdBack(bundle.getInt("sum_tolk"));
        setStTolkStartId(bundle.getInt("tolk_start"));
        setStTolkEndId(bundle.getInt("tolk_end"));
        setCommonIdle(bundle.getInt("prostoi"));
        setStopsAmount(bundle.getInt("sum_stat"));
        setNagon(bundle.getInt("nagon"));
        setSpeedFact(bundle.getString("speed_fact"));
        setSpeedNorm(bundle.getString("speed_norm"));
        setYavkaTime(bundle.getLong("yavka_time_stamp"));
        setBeginTps(bundle.getLong("tps_begin"));
        setDeparture(bundle.getLong("departure"));
        setArrival(bundle.getLong("arrival"));
        setSdachaTps(bundle.getLong("tps_end"));
        setIdleAtStations(bundle.getLong("stations_time"));
        setManualCalc(bundle.getInt("manual_calc"));
        setHaulLength(bundle.getInt("haul_length"));
        setUdr(bundle.getDouble("udr"));
        setStopsWithTolkAmount(bundle.getInt("sum_stat_tolk"));
        setGetaway(bundle.getDouble("gateaway"));
        setYavkaTime(bundle.getLong("yavka_time_stamp"));
        setPassInLoco(bundle.getInt("pass_in_loco"));
        setStStartId(bundle.getLong("st_start_id"));
        setStEndId(bundle.getLong("st_end_id"));
        setStStartText(bundle.getString("station_start_custom_text"));
        setStEndText(bundle.getString("station_end_custom_text"));
    }

    /**
     * Reads only the train id and the time stamps written by getIdleBundle, leaving all other
     * fields untouched.
     */
    public void setIdleFromBundle(Bundle bundle) {
        setTrainId(bundle.getInt(TRAIN_ID));
        setYavkaTime(bundle.getLong("yavka_time_stamp"));
        setBeginTps(bundle.getLong("tps_begin"));
        setDeparture(bundle.getLong("departure"));
        setArrival(bundle.getLong("arrival"));
        setSdachaTps(bundle.getLong("tps_end"));
        setIdleAtStations(bundle.getLong("stations_time"));
    }

    /**
     * Subset with the train id and the time stamps, read back by setIdleFromBundle.
     */
    public Bundle getIdleBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(TRAIN_ID, getTrainId());
        bundle.putLong("yavka_time_stamp", getYavkaTime());
        bundle.putLong("tps_begin", getBeginTps());
        bundle.putLong("departure", getDeparture());
        bundle.putLong("arrival", getArrival());
        bundle.putLong("tps_end", getSdachaTps());
        bundle.putLong("stations_time", getIdleAtStations());

        return bundle;
    }

    /**
     * Reads the keys written by getSpeedBundle. The custom station texts come from "st_start" and
     * "st_end", not from the keys getBundle uses, so the full and speed bundles do not read each
     * other's texts.
     */
    public void setSpeedFromBundle(Bundle bundle) {
        setTrainId(bundle.getInt(TRAIN_ID));
        setHaulLength(bundle.getInt("haul_length"));
        setSpeedNorm(bundle.getString("speed_norm"));
        setStStartText(bundle.getString("st_start"));
        setStEndText(bundle.getString("st_end"));
        setDeparture(bundle.getLong("departure"));
        setArrival(bundle.getLong("arrival"));
        setIdleAtStations(bundle.getLong("stations_time"));
    }

    /**
     * Subset for the speed figures (id, haul length, norm, custom station texts, and the
     * departure, arrival and idle times), read back by setSpeedFromBundle.
     */
    public Bundle getSpeedBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(TRAIN_ID, getTrainId());
        bundle.putInt("haul_length", getHaulLength());
        bundle.putString("speed_norm", getSpeedNorm());
        bundle.putString("st_start", getStStartText());
        bundle.putString("st_end", getStEndText());
        bundle.putLong("departure", getDeparture());
        bundle.putLong("arrival", getArrival());
        bundle.putLong("stations_time", getIdleAtStations());

        return bundle;
    }
}
