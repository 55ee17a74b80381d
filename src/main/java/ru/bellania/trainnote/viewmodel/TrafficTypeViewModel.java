/*
 * Loads, off the main thread, the rows of the traffic_type table whose updated column is 1, turns
 * each into a TrafficType and hands the list to observers through a LiveData that the view model
 * creates once and returns from getData. The load starts in the LiveData constructor and is not
 * repeated for the life of the view model.
 */
package ru.bellania.trainnote.viewmodel;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.TrafficType;

public class TrafficTypeViewModel extends AndroidViewModel {

    private final TrafficTypeLiveData data;

    public TrafficTypeViewModel(@NonNull Application application) {
        super(application);
        this.data = new TrafficTypeLiveData(application);
    }

    public LiveData<List<TrafficType>> getData(){
        return this.data;
    }


    /**
     * Inner rather than static because the background query calls the enclosing view model's
     * getApplication() to reach the database through the DBHelper singleton.
     */
    public class TrafficTypeLiveData extends LiveData<List<TrafficType>>{

        private final Context context;

        public TrafficTypeLiveData(Context context) {
            this.context = context;
            loadData();
        }

        private void loadData(){
            // Load data
            new AsyncTask<Void,Void,List<TrafficType>>(){
                @Override
                protected List<TrafficType> doInBackground(Void... voids) {

                    SQLiteDatabase database = DBHelper.getInstance(getApplication().getApplicationContext()).getWritableDatabase();
                    // model list
                    List<TrafficType> data = new ArrayList<>();
                    // DB query

                    String selection = "updated = 1";
                    Cursor cursor = database.query("traffic_type", new String[]{"_id", "type"}, selection,null, null, null, null);

                    // do the query and get Cursor with all the data
                    if(cursor != null){
                        // Each row becomes one TrafficType; an empty result or a null cursor
                        // leaves the list empty, so observers receive an empty list, never null.
                        while(cursor.moveToNext()){
                            // from Cursor -> to model
                            TrafficType type = new TrafficType();
                            type._id = cursor.getInt(cursor.getColumnIndex("_id"));
                            type.type = cursor.getString(cursor.getColumnIndex("type"));
                            data.add(type);
                        }
                        cursor.close();
                    }
                    return data; // doInBackground results
                }

                // Runs on the main thread, which is why setValue can be used here; observers
                // attached before this point see no value until it runs.
                @Override
                protected void onPostExecute(List<TrafficType> result) {
                    // doInBackground results comes here
                    setValue(result); // put doInBackground results to updated LiveData object
                }
            }.execute();
        }
    }
}
