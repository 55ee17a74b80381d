/*
 * Gson-mapped railway branch record, holding an id and a name, with helpers that parse one branch
 * or a JSON array of branches.
 */
package ru.bellania.trainnote.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class Branch {

    public int _id;
    public String branch_name;

    /**
     * A no-argument constructor that Gson can use when building instances from JSON.
     */
    public Branch() {

    }

    public Branch(int _id, String branch_name) {
        this._id = _id;
        this.branch_name = branch_name;
    }

    public int get_id() {
        return _id;
    }

    public String getBranch_name() {
        return branch_name;
    }

    public static Branch fromJSON(String jsonObject){
        return (new Gson().fromJson(jsonObject, Branch.class));
    }

    /**
     * Parses a JSON array; the Collection that Gson returns is cast to List.
     */
    public static List<Branch> listfromJSON(String jsonData){
        Gson gson = new Gson();
        Collection<Branch> branches = gson.fromJson(jsonData, new TypeToken<Collection<Branch>>(){}.getType());
        return (List<Branch>) branches;
    }

}
