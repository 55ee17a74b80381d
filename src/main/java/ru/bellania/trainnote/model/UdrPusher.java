/*
 * Gson-parsed UdrPusher record holding line, haulpush_id and a float udr. fromJSON parses a JSON
 * array into an array, and listfromJSON parses it into a List.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class UdrPusher {
	UdrPusher(){}
	public int _id;
	public int line;
	public int haulpush_id;
	public float udr;

	public static UdrPusher[] fromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, UdrPusher[].class);
	}
	public static List<UdrPusher> listfromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<Collection<UdrPusher>>() {}.getType());
	}
}
