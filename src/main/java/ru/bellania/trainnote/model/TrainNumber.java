/*
 * Holds a numbered range with a description, and builds arrays or lists of these from JSON text
 * with Gson, which fills the public fields by name.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class TrainNumber {

    public int _id;
    public int begin_number;
    public int end_number;
    public String description;

    TrainNumber() {
    }

    static public TrainNumber[] fromJSON(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, TrainNumber[].class);
    }

    static public List<TrainNumber> listfromJSON(String data) {
        Gson gson = new Gson();
        // The anonymous TypeToken keeps the element type, so Gson builds TrainNumber objects
        // rather than untyped maps.
        return gson.fromJson(data, new TypeToken<Collection<TrainNumber>>(){}.getType());
    }
}
