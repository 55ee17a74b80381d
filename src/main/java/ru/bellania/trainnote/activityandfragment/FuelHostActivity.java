/*
 * Hosts one train-entry fragment, chosen by a numeric traffic type. With the edit action, the
 * fragment is picked at once from the "type" extra. Otherwise a toolbar spinner is filled from
 * TrafficTypeViewModel's LiveData. Each selection writes the type id into the shared arguments
 * bundle and swaps the fragment. replaceFragment also stores a "state" built from new-or-edit and
 * the user's custom flag.
 */
package ru.bellania.trainnote.activityandfragment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.TrafficType;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.viewmodel.TrafficTypeViewModel;

public class FuelHostActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * The four state constants cover each combination of auto or custom user with new or edit, and
     * replaceFragment stores the chosen one under "state".
     */
    public static final int STATE_AUTO_EDIT = 1;
    public static final int STATE_AUTO = 2;
    public static final int STATE_CUSTOM = 0;
    public static final int STATE_CUSTOM_EDIT = 3;
    /**
     * The launching intent must carry an action, because onCreate, setupActionBar and
     * replaceFragment call equals on it.
     */
    private String action;
    private Spinner toolbarSpinner;
    private ActionBar actionBar;
    /**
     * Loaded on the first isCustom call and reused after that.
     */
    private User user;
    /**
     * The launching intent's extras; spinner selections add "type" to this same bundle, so
     * fragments receive the caller's extras plus the chosen type.
     */
    private Bundle arguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_host);
        action = getIntent().getAction();
        setupActionBar();
        arguments = getIntent().getExtras();
        // In edit mode the fragment appears at once; in new mode nothing is shown until the
        // spinner reports a selection.
        if (action.equals(AppConfig.ACTION_EDIT)) {
            replaceFragment(arguments);
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (action.equals(AppConfig.ACTION_EDIT)) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                // In new mode the title is hidden so that the traffic-type spinner takes its place
                // in the toolbar.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                toolbarSpinner = findViewById(R.id.spinner_nav);
                toolbarSpinner.setVisibility(View.VISIBLE);
                setupNavSpinner();
            }
        }
    }

    private void setupNavSpinner() {
        // The adapter starts empty and is filled only by the observer below.
        ArrayAdapter<TrafficType> spinnerAdapter = new ArrayAdapter<>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        toolbarSpinner.setAdapter(spinnerAdapter);
        toolbarSpinner.setOnItemSelectedListener(this);
        // Create the view model
        TrafficTypeViewModel model = ViewModelProviders.of(this).get(TrafficTypeViewModel.class);
        // Create the observer which updates the UI.
        final Observer<List<TrafficType>> typesObserver = newData -> {
            // Each non-null emission is appended to the items already in the adapter; a null
            // emission leaves the spinner unchanged.
            if (newData != null) {
                spinnerAdapter.addAll(newData);
                spinnerAdapter.notifyDataSetChanged();
            }
        };

        // Observe the LiveData, passing in this activity as the LifecycleOwner and the observer.
        model.getData().observe(this, typesObserver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the toolbar spinner is handled; selections from any other adapter view are ignored.
        switch (parent.getId()) {
            case R.id.spinner_nav:
                TrafficType selectedType = (TrafficType) parent.getItemAtPosition(position);
                // The selected item's id becomes the "type" that replaceFragment switches on.
                arguments.putInt("type", selectedType.getId());
                replaceFragment(arguments);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * True when the stored user is flagged custom; this decides between the custom and auto
     * states.
     */
    private boolean isCustom() {
        if (user == null)
            user = DBHelper.getInstance(getApplicationContext()).getUserData();
        return user.isCustom();
    }

    public void replaceFragment(Bundle arguments) {
        FragmentManager fm = getSupportFragmentManager();
        TrainCargoFragment cargoFragment;
        TrainPassFragment passFragment;
        TrainReserveFragment reserveFragment;
        TolkachFragment tolkachFragment;
        TrainWorkFragment trainWorkFragment;
        // The fresh bundle is only local and is not stored in the field. Its type reads as 0,
        // which matches no case, so the screen is left unchanged.
        if (arguments == null)
            arguments = new Bundle();
        int type = arguments.getInt("type", 0);
        int state;
        // For example, a custom user opened with the edit action gets STATE_CUSTOM_EDIT (3), and
        // an auto user adding a new entry gets STATE_AUTO (2).
        if (isCustom()) {
            state = action.equals(AppConfig.ACTION_EDIT) ? STATE_CUSTOM_EDIT : STATE_CUSTOM;
        } else {
            state = action.equals(AppConfig.ACTION_EDIT) ? STATE_AUTO_EDIT : STATE_AUTO;
        }
        arguments.putInt("state", state);
        // Only types 1, 2, 3, 5 and 8 show a fragment; any other value, such as 0 or 4, leaves
        // content_frame as it is.
        switch (type) {
            case 1:
                // If a fragment with this tag is already attached, for example one restored after
                // recreation, it is kept with its values instead of being replaced.
                if (fm.findFragmentByTag("TrainCargoFragment") == null) {
                    cargoFragment = TrainCargoFragment.newInstance(arguments);
                    // commitAllowingStateLoss does not throw if state was already saved, whereas
                    // the plain commit used for types 3, 5 and 8 throws IllegalStateException in
                    // that case.
                    fm.beginTransaction().replace(R.id.content_frame, cargoFragment, "TrainCargoFragment").commitAllowingStateLoss();
                }
                break;
            case 2:
                if (fm.findFragmentByTag("TrainPassFragment") == null) {
                    // Passenger, reserve and tolkach fragments get the state as a separate
                    // argument as well as inside the bundle.
                    passFragment = TrainPassFragment.newInstance(state, arguments);
                    fm.beginTransaction().replace(R.id.content_frame, passFragment, "TrainPassFragment").commitAllowingStateLoss();
                }
                break;
            case 3:
                if (fm.findFragmentByTag("TrainReserveFragment") == null) {
                    reserveFragment = TrainReserveFragment.newInstance(state, arguments);
                    fm.beginTransaction().replace(R.id.content_frame, reserveFragment, "TrainReserveFragment").commit();
                }
                break;
            case 5:
                if (fm.findFragmentByTag("Tolk") == null) {
                    tolkachFragment = TolkachFragment.newInstance(state, arguments);
                    fm.beginTransaction().replace(R.id.content_frame, tolkachFragment, "Tolk").commit();
                }
                break;
            case 8:
                // A new work train gets only the depot id, defaulting to 0; in edit mode the
                // fragment gets the train's extras.
                int depotId = arguments.getInt("depot_id", 0);
                if (fm.findFragmentByTag("TrainWorkFragment") == null) {
                    // Edit mode hands over the whole launching intent; a new entry gets only the
                    // depot id.
                    trainWorkFragment = action.equals(AppConfig.ACTION_EDIT)
                            ? TrainWorkFragment.newInstance(getIntent()) : TrainWorkFragment.newInstance(depotId);
                    fm.beginTransaction().replace(R.id.content_frame, trainWorkFragment, "TrainWorkFragment").commit();
                }
                break;
        }
    }
}
