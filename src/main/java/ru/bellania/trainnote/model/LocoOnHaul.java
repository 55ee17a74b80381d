/*
 * Gson-mapped link record holding its own id, a loco id, a haul value and a traffic type. It is
 * parsed from a JSON array into an array or a list.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class LocoOnHaul {
    public int _id;
    public int loco_id;
    public int haul;
    public int traffic_type;

    LocoOnHaul(){

    }

    public static LocoOnHaul[] fromJSON(String json){
        return (new Gson().fromJson(json, LocoOnHaul[].class));

    }

    /**
     * Same array input as fromJSON; Gson's Collection result is cast to List.
     */
    public static List<LocoOnHaul> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Collection<LocoOnHaul> locoOnHauls = gson.fromJson(jsonData, new TypeToken<Collection<LocoOnHaul>>(){}.getType());
        return (List<LocoOnHaul>) locoOnHauls;
    }
}
