package ru.bellania.trainnote;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.bellania.trainnote.tracker.EMapRepository;
import ru.bellania.trainnote.tracker.MainTrackerActivity;

public class TrainNoteApplication extends Application implements Configuration.Provider {
    private static Context context;
    private static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /** WorkManager initialises itself with this on first use. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public EMapRepository getEMapRepository() {
        return EMapRepository.getInstance(MainTrackerActivity.getEMap());
    }
}
