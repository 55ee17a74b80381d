/*
 * Shows one of two calculation fragments under a toolbar and hands it the launching intent's
 * extras. A user whose traction type is User.HEAT gets the fuel fragment; any other type gets the
 * energy fragment. The fragment reports back through onFragmentInteraction. That method merges the
 * fragment's bundle into the launching intent, returns it as the OK result and finishes the
 * activity.
 */
package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.User;

public class FuelEnergyCalculationActivity extends AppCompatActivity implements View.OnClickListener,
        FuelCalculationFragment.OnFragmentInteractionListener,
        EnergyCalculationFragment.OnFragmentInteractionListener {

    /**
     * Kept from onCreate so that onFragmentInteraction returns the caller's own intent, with the
     * fragment's values added, as the result.
     */
    Intent reqIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_energy_calculation);
        // Get the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // Sets the Toolbar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        reqIntent = getIntent();
        // Only the stored user's traction type is read here, and only to pick the fragment below.
        User user = DBHelper.getInstance(getApplicationContext()).getUserData();
        FragmentManager fm = getSupportFragmentManager();
        FuelCalculationFragment fuelCalculationFragment;
        EnergyCalculationFragment energyCalculationFragment;
        // A recreated activity keeps the fragment that the manager restored, with its values.
        if (savedInstanceState != null) return;
        // The tag records which fragment was added: "fuelFragment" for HEAT traction,
        // "energyFragment" for every other value.
        if (user.getTractionType() == User.HEAT){
            fuelCalculationFragment = FuelCalculationFragment.newInstance(reqIntent.getExtras());
            fm.beginTransaction().replace(R.id.content_frame, fuelCalculationFragment, "fuelFragment").commit();
        } else {
            energyCalculationFragment = EnergyCalculationFragment.newInstance(reqIntent.getExtras());
            fm.beginTransaction().replace(R.id.content_frame, energyCalculationFragment, "energyFragment").commit();
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fuel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            // Returning false leaves the save item unconsumed, so the framework passes it on to
            // the hosted fragment's own onOptionsItemSelected.
            case R.id.action_save:
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Settings breaks out of the switch to here and is reported as handled, with no action
        // taken.
        return true;
    }

    @Override
    public void onFragmentInteraction(Bundle values) {
        if (reqIntent != null){
            // putExtras merges, so a key in values overwrites the same-named extra the caller
            // sent.
            reqIntent.putExtras(values);
            setResult(Activity.RESULT_OK, reqIntent);
        }
        // The activity finishes even when no result was set, and the caller then sees the default
        // cancelled result.
        finish();
    }
}
