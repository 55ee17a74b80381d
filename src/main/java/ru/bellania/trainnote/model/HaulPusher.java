/*
 * Gson-mapped record with an id, a name, a haul id and a length. It can be built directly or
 * parsed from a JSON array into either an array or a list.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class HaulPusher {
    public int _id;
    public String haul_push;
    public int haul_id;
    public int haul_length;

    /**
     * Package-private no-argument constructor that Gson can use when building instances.
     */
    HaulPusher(){

    }

    public HaulPusher(int _id, String haul_push, int haul_id, int haul_length) {
        this._id = _id;
        this.haul_push = haul_push;
        this.haul_id = haul_id;
        this.haul_length = haul_length;
    }

    public int get_id() {
        return _id;
    }

    public String getHaul_push() {
        return haul_push;
    }

    public int getHaul_id() {
        return haul_id;
    }

    public int getHaul_length() {
        return haul_length;
    }

    public static HaulPusher[] fromJSON(String json){
        return (new Gson().fromJson(json, HaulPusher[].class));
    }

    /**
     * Parses the same JSON array as fromJSON; the Collection that Gson returns is cast to List.
     */
    public static List<HaulPusher> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Collection<HaulPusher> haulPushers = gson.fromJson(jsonData, new TypeToken<Collection<HaulPusher>>(){}.getType());
        return (List<HaulPusher>) haulPushers;
    }
}
