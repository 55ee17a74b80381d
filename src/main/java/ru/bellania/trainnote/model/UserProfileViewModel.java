/*
 * AndroidViewModel tied to the Application that keeps the user profile as LiveData and exposes it
 * through getUser for observers.
 */
package ru.bellania.trainnote.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

public class UserProfileViewModel extends AndroidViewModel {
    private LiveData<User> userdata;

    public UserProfileViewModel(Application application){
        super(application);
    }
    public LiveData<User> getUser() {
        return userdata;
    }
}
