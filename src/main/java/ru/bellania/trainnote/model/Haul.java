/*
 * Haul record filled either by Gson from JSON or by createFromCursor from a database row, plus
 * lazy lookup of the stations on the haul. Station queries go through StationOnHaul with this
 * haul's _id and a DBHelper obtained from the stored context. A start or end station id of 0
 * counts as unset; the getters then fill it from the first or last station and cache it.
 * getStartStation and getEndStation prefer the stored ids and fall back to the ends of the station
 * list.
 */
package ru.bellania.trainnote.model;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.bellania.trainnote.database.DBHelper;

public class Haul {
    /**
     * Public snake_case fields match the JSON keys that Gson reads by name.
     */
    public int _id;
    public String haul;
    public int length_of_haul;
    public int depot_id;
    public float gateaway;

    public int weight_norm;
    public int train_length_norm;
    public double speed_norm;


    /**
     * Plain bean values, which createFromCursor never sets.
     */
    private int kmFrom;
    private int kmTo;
    private long st_from_id;
    private long st_to_id;
    private String stFrom;
    private String stTo;
    /**
     * Needed by getStationsList to obtain the DBHelper instance.
     */
    private Context context;
    /**
     * Cache that getStationsList allocates once and then clears and refills on every call.
     */
    private List<Station> stationsList;

    public Haul(Context context){
        this.context = context;
    }

    public int getKmFrom() {
        return kmFrom;
    }

    public void setKmFrom(int kmFrom) {
        this.kmFrom = kmFrom;
    }

    public int getKmTo() {
        return kmTo;
    }

    public void setKmTo(int kmTo) {
        this.kmTo = kmTo;
    }

    public String getStFrom() {
        return stFrom;
    }

    public void setStFrom(String stFrom) {
        this.stFrom = stFrom;
    }

    public String getStTo() {
        return stTo;
    }

    public void setStTo(String stTo) {
        this.stTo = stTo;
    }

    public long getStFromId(){
        // A value of 0 means unset, so the first call looks up the first station and stores its
        // id, and later calls skip the query.
        if (this.st_from_id == 0){
            this.st_from_id = getFirstStation().getId();
        }
        return this.st_from_id;
    }

    public void setStFromId(int st_from_id){
        this.st_from_id = st_from_id;
    }

    public long getStToId() {
        // Same lazy fill as getStFromId, but from the last station.
        if (this.st_to_id == 0){
            this.st_to_id = getLastStation().getId();
        }
        return st_to_id;
    }

    public void setStToId(int st_to_id) {
        this.st_to_id = st_to_id;
    }

    public int getWeightNorm() {
        return weight_norm;
    }

    public void setWeightNorm(int weight_norm) {
        this.weight_norm = weight_norm;
    }

    public int getTrainLengthNorm() {
        return train_length_norm;
    }

    public void setTrainLengthNorm(int train_length_norm) {
        this.train_length_norm = train_length_norm;
    }

    public double getSpeedNorm() {
        return speed_norm;
    }

    public void setSpeedNorm(double speed_norm) {
        this.speed_norm = speed_norm;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public String getHaulName() {
        return haul;
    }

    public void setHaul(String haul) {
        this.haul = haul;
    }

    public int getLengthOfHaul() {
        return length_of_haul;
    }

    public void setLengthOfHaul(int length_of_haul) {
        this.length_of_haul = length_of_haul;
    }

    public int getDepotId() {
        return depot_id;
    }

    public void setDepotId(int depot_id) {
        this.depot_id = depot_id;
    }

    public void setGateaway(float gateaway) {
        this.gateaway = gateaway;
    }

    public static Haul[] fromJSON(String json){
        return (new Gson().fromJson(json, Haul[].class));
    }

    public static List<Haul> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Type listType =
                new TypeToken<Collection<Haul>>() {}.getType();
        Collection<Haul> hauls = gson.fromJson(jsonData, listType);
        return (List<Haul>) hauls;
    }

    /**
     * Reads every row from the cursor's current position onward. The cursor is not closed here, so
     * the caller keeps ownership; a null cursor gives an empty list.
     */
    public static ArrayList<Haul> createHaulsList(Cursor cursor, Context context) {
        ArrayList<Haul> haulsList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Haul haul = createFromCursor(cursor, context);
                haulsList.add(haul);
            }
        }
        return haulsList;
    }

    /**
     * Reads only the cursor's current row, matching columns by name. Unknown columns are ignored,
     * and absent ones keep their defaults. For example, with no st_from_id column the id stays 0,
     * and getStFromId later resolves it from the station list.
     */
    public static Haul createFromCursor(Cursor cursor, Context context){
        Haul haul = new Haul(context);
        for (int i = 0; i<cursor.getColumnCount(); i++){
            switch (cursor.getColumnName(i)){
                case "_id":
                    haul.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    break;
                case "haul":
                    haul.setHaul(cursor.getString(cursor.getColumnIndex("haul")));
                    break;
                case "length_of_haul":
                    haul.setLengthOfHaul(cursor.getInt(cursor.getColumnIndex("length_of_haul")));
                    break;
                case "weight_norm":
                    haul.setWeightNorm(cursor.getInt(cursor.getColumnIndex("weight_norm")));
                    break;
                case "train_length_norm":
                    haul.setTrainLengthNorm(cursor.getInt(cursor.getColumnIndex("train_length_norm")));
                    break;
                case "speed_norm":
                    haul.setSpeedNorm(cursor.getDouble(cursor.getColumnIndex("speed_norm")));
                    break;
                case "st_from_id":
                    haul.setStFromId(cursor.getInt(cursor.getColumnIndex("st_from_id")));
                    break;
                case "st_to_id":
                    haul.setStToId(cursor.getInt(cursor.getColumnIndex("st_to_id")));
                    break;
            }
        }
        return haul;
    }

    public List<Station> getStationsList(){
        // Every call reruns the query. Because the same list object is cleared and refilled, a
        // caller holding an earlier reference sees its contents replaced.
        if (stationsList == null){
            stationsList = new ArrayList<>();
        } else {
            stationsList.clear();
        }
        Cursor cursor = StationOnHaul.getStationListCursor(DBHelper.getInstance(context), this._id);
        if (cursor != null){
            while (cursor.moveToNext()){
                Station station = Station.createFromCursor(cursor);
                stationsList.add(station);
            }
            // Closes the cursor it opened, after all rows have been copied.
            cursor.close();
        }
        return stationsList;
    }

    /**
     * Linear search of a freshly queried list. It returns null when no station matches, and
     * getStartStation and getEndStation turn that null into a fallback.
     */
    public Station getStationForId(long stationId){
        stationsList = getStationsList();
        for (Station station: stationsList) {
            if (station.getId() == stationId){
                return station;
            }
        }
        return null;
    }

    /**
     * The stored start station (getStFromId); the first station when it is not on the haul.
     */
    public Station getStartStation(){
        // When the id is unset, getStFromId runs a query of its own, and getStationForId then
        // queries again.
        Station station = getStationForId(getStFromId());
        return station != null ? station : getFirstStation();
    }

    /**
     * The stored end station (getStToId); the last station when it is not on the haul.
     */
    public Station getEndStation(){
        Station station = getStationForId(getStToId());
        return station != null ? station : getLastStation();
    }

    public Station getFirstStation(){
        stationsList = getStationsList();
        // A haul with no stations yields a placeholder station rather than null.
        if (!stationsList.isEmpty()) {
            return stationsList.get(0);
        }
        else {
            return getNoStation();
        }
    }

    public Station getLastStation(){
        stationsList = getStationsList();
        if (!stationsList.isEmpty()) {
            return stationsList.get(stationsList.size() - 1);
        }
        else {
            return getNoStation();
        }
    }

    /**
     * A new placeholder on each call, used by getFirstStation and getLastStation when the haul has
     * no stations.
     */
    public Station getNoStation(){
        return new Station("Нет станций",0);
    }
}
