package ru.bellania.trainnote;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.bellania.trainnote.tracker.EMapRepository;
import ru.bellania.trainnote.tracker.MainTrackerActivity;

public class TrainNoteApplication extends Application {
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

    public EMapRepository getEMapRepository() {
        return EMapRepository.getInstance(MainTrackerActivity.getEMap());
    }
}
