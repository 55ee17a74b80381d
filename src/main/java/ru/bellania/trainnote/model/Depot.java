/*
 * Gson-mapped depot record carrying its code, two names, the owning branch id and a time zone
 * value. It has two parsers, both of which take a JSON array: one returns an array, the other a
 * list.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class Depot {
    /**
     * Field names must match the JSON keys exactly, because Gson maps them by name.
     */
    public int _id;
    public String depot_code;
    public String depot_name;
    public int branch_id;
    public String name;
    public int time_zone;

    /**
     * Package-private no-argument constructor, available to Gson when it builds instances.
     */
    Depot(){}

    public Depot(int _id, String depot_code, String depot_name, int branch_id, String name) {
        this._id = _id;
        this.depot_code = depot_code;
        this.depot_name = depot_name;
        this.branch_id = branch_id;
        this.name = name;
    }

    public int get_id() {
        return _id;
    }

    public String getDepot_code() {
        return depot_code;
    }

    public String getDepot_name() {
        return depot_name;
    }

    public int getBranch_id() {
        return branch_id;
    }

    public String getName() {
        return name;
    }

    /**
     * Expects a JSON array, not a single object.
     */
    public static Depot[] fromJSON(String json){
        return (new Gson().fromJson(json, Depot[].class));
    }

    /**
     * Same input as fromJSON, but returns a List; Gson's Collection result is an ArrayList, which
     * makes the cast succeed.
     */
    public static List<Depot> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Collection<Depot> depots = gson.fromJson(jsonData, new TypeToken<Collection<Depot>>(){}.getType());
        return (List<Depot>) depots;
    }
}
