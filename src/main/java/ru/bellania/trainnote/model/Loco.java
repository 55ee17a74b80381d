/*
 * Gson-mapped record with an id, a line string and a section count. Instances come only from its
 * JSON-array parsers.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class Loco {
    public int _id;
    public String line;
    public int sections;

    Loco(){

    }

    public static Loco[] fromJSON(String json){
        return (new Gson().fromJson(json, Loco[].class));
    }

    /**
     * Gson returns an ArrayList for a Collection type, so the cast to List holds.
     */
    public static List<Loco> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Collection<Loco> locos = gson.fromJson(jsonData, new TypeToken<Collection<Loco>>(){}.getType());
        return (List<Loco>) locos;
    }
}
