/*
 * Gson-mapped Udr record whose public field names act as the JSON keys, because Gson binds by
 * field name here. fromJSON parses a JSON array into an array, and listfromJSON parses it into a
 * List through a TypeToken over Collection. Malformed JSON makes Gson throw.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class Udr {
	/**
	 * Package-private, so code outside this package cannot construct instances, but Gson still
	 * reaches it by reflection.
	 */
	Udr(){}
	public int _id;
	public int loco_id;
	public int traffic_type;
	public int depot_id;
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
	public float udr_push;
	public int haul_push_id;
	public int haul;

	public static Udr[] fromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, Udr[].class);
	}
	public static List<Udr> listfromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<Collection<Udr>>() {}.getType());
	}
}
