/*
 * Holds a station's database id, name and kilometre mark, and is one of the DisplayableItem types.
 * A Station can be built three ways: by Gson from JSON whose keys match the field names, from the
 * current row of a database cursor, or through the constructors and setters.
 */
package ru.bellania.trainnote.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

public class Station implements DisplayableItem{

    public int _id;
    public String station;
    private int km;

    public Station() {}

    public Station(String station, int _id) {
        this.station = station;
        this._id = _id;
    }

    @Override
    public long getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    /**
     * Gson fills fields by name, including the private km, so the JSON keys must be _id, station
     * and km; a missing key leaves that field at its default.
     */
    public static Station[] fromJSON(String json) {
        return new Gson().fromJson(json, Station[].class);
    }

    /**
     * The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
     * creates Station objects instead of generic maps.
     */
    public static List<Station> listfromJSON(String json) {
        Type listType = new TypeToken<Collection<Station>>(){}.getType();
        return new Gson().fromJson(json, listType);
    }

    /**
     * Reads only the row the cursor is on, so the caller must move it to a row first. Columns with
     * other names are skipped, and absent columns keep their defaults: a row with only _id and
     * station leaves km at 0.
     */
    public static Station createFromCursor(Cursor cursor) {
        Station station = new Station();

        // Generate station from cursor
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String columnName = cursor.getColumnName(i);
            switch (columnName) {
                case "_id":
                    station.setId(cursor.getInt(cursor.getColumnIndex(columnName)));
                    break;
                case "station":
                    station.setStation(cursor.getString(cursor.getColumnIndex(columnName)));
                    break;
                case "km":
                    station.setKm(cursor.getInt(cursor.getColumnIndex(columnName)));
                    break;
            }
        }

        return station;
    }

    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }
}
