/*
 * Gson-parsed UdrWork record with loco_id and haul_id ints, float columns col5 to col25 and four
 * named float values. Field names double as JSON keys, so a renamed field stays zero once parsed.
 * fromJSON returns an array, and listfromJSON returns a List through a TypeToken over Collection.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class UdrWork {
	UdrWork(){}
	public int _id;
	public int loco_id;
	public int haul_id;
	public float col5;
	public float col6;
	public float col7;
	public float col8;
	public float col9;
	public float col10;
	public float col11;
	public float col12;
	public float col13;
	public float col14;
	public float col15;
	public float col16;
	public float col17;
	public float col18;
	public float col19;
	public float col20;
	public float col21;
	public float col22;
	public float col23;
	public float col24;
	public float col25;
	public float idle;
	public float shunting;
	public float limitation;
	public float gateaway;

	public static UdrWork[] fromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, UdrWork[].class);
	}
	public static List<UdrWork> listfromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<Collection<UdrWork>>() {}.getType());
	}
}
