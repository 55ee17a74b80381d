/*
 * Exposes to the UI the temporary speed limit LiveData from the application's shared
 * EMapRepository and a lazily created current sector value. The constructor casts the Application
 * to TrainNoteApplication to reach the repository, so it needs that application class.
 */
package ru.bellania.trainnote.tracker;

import android.app.Application;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.TrainNoteApplication;

class EMapViewModel extends ViewModel {

    private ArrayList<SparseArray<ArrayList<WayObject>>> wayObjectMaps;
    private ArrayList<SparseArray<ArrayList<Station>>> stationList;
    private ArrayList<SparseArray<ArrayList<SpeedLimit>>> speedLimitsList;
    private SparseArray<ArrayList<KmPoint>> kmPointsArray;
    private SparseArray<ArrayList<ProfilePoint>> sectoredProfilePointsArray;
    private SparseArray<ArrayList<ProfilePoint>> profilePointsArray;
    private MutableLiveData<Integer> currentSector;

    private LiveData<List<TempSpeedLimit>> tempSpeedLimits;
    EMapRepository eMapRepository;

    public EMapViewModel(Application application) {
        super();
        eMapRepository = ((TrainNoteApplication) application).getEMapRepository();
        tempSpeedLimits = eMapRepository.getTempSpeedLimits();
    }

    public LiveData<List<TempSpeedLimit>> getTempSpeedLimits() {
        return tempSpeedLimits;
    }

    /**
     * Created on first call and then reused, so every observer and writer shares one instance; it
     * holds no value until something sets it.
     */
    public MutableLiveData<Integer> getCurrentSector() {
        if (currentSector == null) {
            currentSector = new MutableLiveData<>();
        }
        return currentSector;
    }
}
