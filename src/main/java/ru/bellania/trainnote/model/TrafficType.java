/*
 * Represents a traffic type as an id and a name. It is parsed by Gson from one JSON object or a
 * list, and toString returns its name.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class TrafficType {

    public int _id;
    /**
     * The empty default holds for JSON without a type key, so getType and toString return ""
     * rather than null in that case.
     */
    public String type = "";

    public int getId() {
        return _id;
    }

    public String getType() {
        return type;
    }

    public static TrafficType fromJSON(String json) {
        return new Gson().fromJson(json, TrafficType.class);
    }

    public static List<TrafficType> listfromJSON(String json) {
        Type listType = new TypeToken<Collection<TrafficType>>(){}.getType();
        return new Gson().fromJson(json, listType);
    }

    @Override
    public String toString() {
        return type;
    }

}
