package ru.bellania.trainnote.activityandfragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.FromNetworkDBUpdater;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.objectandbehavior.MySpinner;
import ru.bellania.trainnote.util.AppConfig;

/**
 * Choice of the user's branch and depot: from the downloaded lists, or for a custom user from
 * custom_branch / custom_depot (added and edited in BranchEditActivity). The choice is saved in
 * user_data, then the depot's data are downloaded and the activity returns RESULT_OK.
 */
public class BranchChooserActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, FromNetworkDBUpdater.UpdateCallBack {

    private static final int BRANCH_EDIT_REQUEST = 1;

    private MySpinner spnBranch;
    private MySpinner spnDepot;
    private CheckBox checkCustom;
    private CheckBox checkElectric;
    private Button butAdd;
    private Button butEdit;
    private SimpleCursorAdapter branchAdapter;
    private SimpleCursorAdapter depotAdapter;

    private DBHelper dbHelper;
    /**
     * The stored user; written back when the activity is left after a choice that was not
     * downloaded.
     */
    private User user;
    private boolean userChanged = false;
    private int depotToSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_chooser);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Выбор депо");
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        dbHelper = DBHelper.getInstance(this);
        user = dbHelper.getUserData();
        depotToSelect = user.getDepotId();

        spnBranch = findViewById(R.id.spn_branch);
        spnDepot = findViewById(R.id.spn_depot);
        checkCustom = findViewById(R.id.check_custom);
        checkElectric = findViewById(R.id.check_electric);
        butAdd = findViewById(R.id.but_add);
        butEdit = findViewById(R.id.but_edit);

        branchAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
                new String[]{"branch_name"}, new int[]{android.R.id.text1}, 0);
        branchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBranch.setAdapter(branchAdapter);
        depotAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
                new String[]{"depot_name"}, new int[]{android.R.id.text1}, 0);
        depotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDepot.setAdapter(depotAdapter);

        checkCustom.setChecked(user.isCustom());
        checkElectric.setChecked(user.getTractionType() == User.ELECTRIC);
        checkCustom.setOnCheckedChangeListener(this);
        spnBranch.setOnItemSelectedListener(this);
        butAdd.setOnClickListener(this);
        butEdit.setOnClickListener(this);
        findViewById(R.id.but_ok).setOnClickListener(this);
        findViewById(R.id.but_cancel).setOnClickListener(this);

        loadBranches(user.getBranchId());
    }

    /**
     * Fills the branch list from the table the custom flag names and selects branchId, then fills
     * the depots of the selected branch.
     */
    private void loadBranches(int branchId) {
        final boolean custom = checkCustom.isChecked();
        butAdd.setVisibility(custom ? View.VISIBLE : View.GONE);
        butEdit.setVisibility(custom ? View.VISIBLE : View.GONE);
        final Uri uri = custom ? TrainContract.Branches.CUSTOM_CONTENT_URI : TrainContract.Branches.CONTENT_URI;
        final Cursor old = branchAdapter.swapCursor(getContentResolver().query(uri, null, null, null, "_id"));
        if (old != null) old.close();
        spnBranch.setSelection(0);
        spnBranch.setSelectionById(branchId);
        loadDepots(spnBranch.getSelectedItemId());
    }

    private void loadDepots(long branchId) {
        final Uri uri = checkCustom.isChecked() ? TrainContract.Depot.CUSTOM_CONTENT_URI : TrainContract.Depot.CONTENT_URI;
        final Cursor old = depotAdapter.swapCursor(getContentResolver().query(uri, null, "branch_id = ?",
                new String[]{String.valueOf(branchId)}, "_id"));
        if (old != null) old.close();
        spnDepot.setSelection(0);
        spnDepot.setSelectionById(depotToSelect);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        loadDepots(id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        loadBranches(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_ok:
                saveChoice();
                break;
            case R.id.but_cancel:
                cancel();
                break;
            case R.id.but_add: {
                final Intent intent = new Intent(this, BranchEditActivity.class);
                intent.setAction(AppConfig.ACTION_NEW);
                startActivityForResult(intent, BRANCH_EDIT_REQUEST);
                break;
            }
            case R.id.but_edit: {
                if (spnDepot.getSelectedItem() == null) return;
                final Intent intent = new Intent(this, BranchEditActivity.class);
                intent.setAction(AppConfig.ACTION_EDIT);
                intent.putExtra("branch_id", spnBranch.getSelectedItemId());
                intent.putExtra("depot_id", spnDepot.getSelectedItemId());
                startActivityForResult(intent, BRANCH_EDIT_REQUEST);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BRANCH_EDIT_REQUEST && resultCode == RESULT_OK) {
            // A new branch and depot come last in the lists, and an edited pair keeps its place.
            final boolean isNew = AppConfig.ACTION_NEW.equals(data == null ? null : data.getAction());
            final int branchId = (int) spnBranch.getSelectedItemId();
            depotToSelect = (int) spnDepot.getSelectedItemId();
            loadBranches(branchId);
            if (isNew) {
                spnBranch.setSelection(branchAdapter.getCount() - 1);
                loadDepots(spnBranch.getSelectedItemId());
                spnDepot.setSelection(depotAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Saves the chosen branch, depot and traction in user_data and downloads the depot's data;
     * switching to another depot lets the updater clear the data of the old one.
     */
    private void saveChoice() {
        final Cursor branch = (Cursor) spnBranch.getSelectedItem();
        final Cursor depot = (Cursor) spnDepot.getSelectedItem();
        if (branch == null || depot == null) {
            Toast.makeText(this, "Выберите депо", Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean custom = checkCustom.isChecked();
        final int depotId = depot.getInt(depot.getColumnIndex("_id"));
        final User chosen = new User(custom, branch.getInt(branch.getColumnIndex("_id")), depotId,
                user.getResourceBackground(), depot.getString(depot.getColumnIndex("depot_name")),
                branch.getString(branch.getColumnIndex("branch_name")),
                depot.getString(depot.getColumnIndex("depot_code")),
                checkElectric.isChecked() ? User.ELECTRIC : User.HEAT);
        final boolean switched = custom != user.isCustom() || depotId != user.getDepotId();
        dbHelper.setUserData(chosen);
        userChanged = true;
        new FromNetworkDBUpdater(this, switched, true, this).execute();
    }

    private void cancel() {
        if (userChanged) dbHelper.setUserData(user);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDbUpdateComplete() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDbUpdateFailed(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDbUpdateCanceled() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final Cursor branches = branchAdapter.swapCursor(null);
        if (branches != null) branches.close();
        final Cursor depots = depotAdapter.swapCursor(null);
        if (depots != null) depots.close();
    }
}
