/*
 * Links a station to a shoulder through plain public id fields. Gson fills these fields from JSON
 * whose keys match the field names, returning either an array or a list.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class StationsOnShoulder {

    public int _id;
    public int station_id;
    public int shoulder_id;

    public static StationsOnShoulder[] fromJSON(String json) {
        return new Gson().fromJson(json, StationsOnShoulder[].class);
    }

    public static List<StationsOnShoulder> listfromJSON(String json) {
        Type listType = new TypeToken<Collection<StationsOnShoulder>>(){}.getType();
        return new Gson().fromJson(json, listType);
    }

}
