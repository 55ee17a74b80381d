package ru.bellania.trainnote.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import ru.bellania.trainnote.database.DBHelper;

public class StationOnHaul {

    /**
     * Gson maps these fields by name, so they keep the table's column spelling.
     */
    public int _id;
    public int station_id;
    public int haul_id;
    public int km;
    public int pusher_flag;


    /**
     * Never filled by the JSON loaders unless the JSON has a "station" object; set it with the
     * constructor or setter.
     */
    private Station station;

    public StationOnHaul() {
    }

    public StationOnHaul(Station station) {
        this.station = station;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public static StationOnHaul[] fromJSON(String json) {
        return new Gson().fromJson(json, StationOnHaul[].class);
    }

    public static List<StationOnHaul> listfromJSON(String json) {
        Type listType = new TypeToken<Collection<StationOnHaul>>(){}.getType();
        return new Gson().fromJson(json, listType);
    }

    /**
     * Get stations from specified haul, skipping those with pusher flag 3.
     * @param dbHelper instance of database helper
     * @param haulId id of haul
     * @return cursor over the stations of the haul, ordered by km
     */
    public static Cursor getStationListCursor(DBHelper dbHelper, int haulId) {
        // The selected columns "_id", "station" and "km" are the names Station.createFromCursor
        // looks for. With ORDER BY km, the cursor lists stations in their order along the haul.
        String request = "SELECT stations._id,stations.station,station_on_haul.km FROM stations JOIN station_on_haul " +
                "ON stations._id = station_on_haul.station_id WHERE station_on_haul.haul_id = " + haulId +
                " AND station_on_haul.pusher_flag != 3 ORDER BY station_on_haul.km";
        // The returned cursor starts before the first row and must be closed by the caller.
        return dbHelper.getWritableDatabase().rawQuery(request, null);
    }

    /**
     * Get tolkan stations from specified haul, i.e. those with a non-zero pusher flag.
     * @param dbHelper instance of database helper
     * @param haulId id of haul
     * @return cursor over the tolkan stations of the haul, ordered by km
     */
    public static Cursor getTolkStationListCursor(DBHelper dbHelper, int haulId) {
        // Only "_id" and "station" are selected, so Station.createFromCursor leaves km at 0 for
        // these rows.
        String request = "SELECT stations._id,stations.station FROM stations JOIN station_on_haul " +
                "ON stations._id = station_on_haul.station_id WHERE station_on_haul.haul_id = " + haulId +
                " AND station_on_haul.pusher_flag != 0 ORDER BY station_on_haul.km";
        return dbHelper.getWritableDatabase().rawQuery(request, null);
    }

}
