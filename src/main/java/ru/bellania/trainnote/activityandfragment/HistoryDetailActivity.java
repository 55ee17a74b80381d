/*
 * Shows the detail fragment for the history record whose id comes in the intent's "id" extra, or 0
 * when there are no extras. The fragment is added only if none tagged "FragmentPayment" is
 * present, so a recreated activity keeps the restored one.
 */
package ru.bellania.trainnote.activityandfragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.bellania.trainnote.R;

public class HistoryDetailActivity extends AppCompatActivity {
    ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        long id = 0;
        Intent myIntent = getIntent(); // gets the previously created intent
        Bundle data = myIntent.getExtras();
        if (data != null) {
            // A missing "id" key also yields 0.
            id = myIntent.getLongExtra("id", 0);
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("FragmentPayment") == null) {
            Fragment detailFragment = HistoryDetailActivityFragment.newInstance(id);
            fm.beginTransaction().replace(R.id.fragment, detailFragment, "FragmentPayment").commit();
        }
    }

    /**
     * Sets the toolbar title; the call is ignored when there is no support action bar.
     */
    void setActionBarTitle(String title){
        if (actionBar != null)
            actionBar.setTitle(title);
    }
}
