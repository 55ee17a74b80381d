/*
 * Holds one process-wide MediatorLiveData that reposts each temporary speed limit list emitted by
 * an EMap. getInstance uses double-checked locking on a volatile field, so only the first caller's
 * EMap is wired in and later arguments are ignored.
 */
package ru.bellania.trainnote.tracker;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.List;

public class EMapRepository {
    private MediatorLiveData<List<TempSpeedLimit>> observableTempLimits;
    private static volatile EMapRepository instance;

    private EMapRepository(EMap eMap) {
        observableTempLimits = new MediatorLiveData<>();
        LiveData<List<TempSpeedLimit>> tempSpeedLimitsLiveData = eMap.getTempSpeedLimitsLiveData();

        // postValue hands each value to the main thread, so the source may emit from any thread.
        observableTempLimits.addSource(tempSpeedLimitsLiveData, observableTempLimits::postValue);
    }

    public static EMapRepository getInstance(EMap eMap) {
        if (instance == null) {
            synchronized (EMapRepository.class) {
                if (instance == null) {
                    instance = new EMapRepository(eMap);
                }
            }
        }
        return instance;
    }

    public LiveData<List<TempSpeedLimit>> getTempSpeedLimits() {
        return observableTempLimits;
    }

}
