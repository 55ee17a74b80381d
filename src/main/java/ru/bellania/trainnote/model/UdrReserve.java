/*
 * Gson-parsed UdrReserve record holding line, haul_id and a float udr_res. fromJSON turns a JSON
 * array into an array, and listfromJSON turns it into a List.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class UdrReserve {
	UdrReserve(){}
	public int _id;
	public int line;
	public int haul_id;
	public float udr_res;

	public static UdrReserve[] fromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, UdrReserve[].class);
	}
	public static List<UdrReserve> listfromJSON(final String json){
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<Collection<UdrReserve>>() {}.getType());
	}
}
