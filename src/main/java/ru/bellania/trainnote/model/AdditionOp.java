/*
 * Gson-mapped record of per-depot values for additional operations, with static helpers that parse
 * it from a single JSON object or from a JSON array.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class AdditionOp {

    /**
     * Public snake_case fields match the JSON keys, which Gson reads by field name.
     */
    public int _id;
    public int depot_id;
    public float shunting;          //маневровая езда
    public float idle;              //холодный простой
    public float gateaway;          //работа и уход

    public int get_id() {
        return _id;
    }

    public float getShunting() {
        return shunting;
    }

    public float getGateaway() {
        return gateaway;
    }

    public int getDepot_id() {
        return depot_id;
    }

    public static AdditionOp fromJSON(String jsonObject){
        return (new Gson().fromJson(jsonObject, AdditionOp.class));
    }

    /**
     * Gson builds an ArrayList for a Collection type token, and that is what lets the cast to List
     * succeed.
     */
    public static List<AdditionOp> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Collection<AdditionOp> additionOps = gson.fromJson(jsonData, new TypeToken<Collection<AdditionOp>>(){}.getType());
        return (List<AdditionOp>) additionOps;
    }
}
