/*
 * Shows a form for a branch name plus a depot name and code, and writes them through the content
 * resolver as one branch row and one depot row linked to it. onCreate reads the intent action.
 * With the edit action it loads the rows named by the branch_id and depot_id extras into the
 * fields; otherwise the form starts empty. The OK button runs saveData, which validates the fields
 * and then either inserts a new branch with a depot pointing at it or updates both existing rows.
 * It then finishes with a result code, and Cancel finishes with RESULT_CANCELED.
 */
package ru.bellania.trainnote.activityandfragment;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.util.AppConfig;

public class BranchEditActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept from onCreate so that saveData can choose between the insert path and the update path.
     */
    String action;
    private MeizuTextInputEditText branchName;
    private MeizuTextInputEditText depotName;
    private MeizuTextInputEditText depotCode;
    /**
     * Row ids of the records being edited; they stay 0 unless an edit intent supplies them, and
     * saveData's new-record test needs both to be 0.
     */
    long branchId = 0;
    long depotId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_edit_constr);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Title for the new-record case; it is replaced below when the intent carries the edit
            // action.
            actionBar.setTitle("Новое депо");
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The branch name field is bound to the ed_weight view id of this layout.
        branchName = findViewById(R.id.ed_weight);
        depotName = findViewById(R.id.ed_depot_name);
        depotCode = findViewById(R.id.ed_depot_code);

        Button b_ok = findViewById(R.id.but_ok);
        Button b_cancel = findViewById(R.id.but_cancel);

        b_ok.setOnClickListener(this);
        b_cancel.setOnClickListener(this);

        Intent intent = getIntent();
        action = intent.getAction();
        if (action != null && action.equals(AppConfig.ACTION_EDIT)) {
            if (actionBar != null) {
                actionBar.setTitle("Редактирование");
            }
            // A missing extra yields 0, and the queries below use that value as it is.
            branchId = intent.getLongExtra("branch_id", 0);
            depotId = intent.getLongExtra("depot_id", 0);
            Cursor branchCursor = this.getContentResolver().query(TrainContract.Branches.CUSTOM_CONTENT_URI,
                    null, "_id = ?", new String[]{String.valueOf(branchId)}, null);
            if (branchCursor != null) {
                // Each returned row overwrites the field, so if several rows match, the last row's
                // text is what stays.
                while (branchCursor.moveToNext()) {
                    branchName.setText(branchCursor.getString(branchCursor.getColumnIndex("branch_name")));
                }
                branchCursor.close();
            }
            Cursor depotCursor = this.getContentResolver().query(TrainContract.Depot.CUSTOM_CONTENT_URI,
                    null, "_id = " + depotId, null, null);
            if (depotCursor != null) {
                while (depotCursor.moveToNext()) {
                    depotName.setText(depotCursor.getString(depotCursor.getColumnIndex("depot_name")));
                    depotCode.setText(depotCursor.getString(depotCursor.getColumnIndex("depot_code")));
                }
                depotCursor.close();
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button and consumes the event.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_ok:
                saveData();
                break;
            case R.id.but_cancel:
                cancel();
                break;
        }
    }

    private void cancel() {
        // The incoming intent is handed back as result data, so the caller gets its own extras
        // along with the cancel code.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Fields are checked in on-screen order, and the method stops at the first one that is blank
     * after trimming, marking only that field; an earlier field's error is cleared once it passes.
     * Example: branch "North", depot name "  " clears the branch error, marks the depot name,
     * never checks the code and writes nothing.
     */
    private void saveData() {
        if (branchName.getText().toString().trim().isEmpty()) {
            branchName.setError("Поле не может быть пустым");
            return;
        }
        branchName.setError(null);
        if (depotName.getText().toString().trim().isEmpty()) {
            depotName.setError("Поле не может быть пустым");
            return;
        }
        depotName.setError(null);
        if (depotCode.getText().toString().trim().isEmpty()) {
            depotCode.setError("Поле не может быть пустым");
            return;
        }
        depotCode.setError(null);

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        Uri branchUri = null;
        // Non-short-circuit & is used, so every operand is evaluated. An intent without an action
        // opens the same empty form as ACTIONNEW, so it takes the new path too.
        if ((action == null || action.equals(AppConfig.ACTION_NEW)) &
                branchId == 0 & depotId == 0) {

            ContentValues branchValues = new ContentValues();
            branchValues.put("branch_name", branchName.getText().toString().trim());
            // The branch is inserted at once, outside the batch, because the depot insert needs
            // the new branch's id for its branch_id column.
            branchUri = this.getContentResolver().insert(TrainContract.Branches.CUSTOM_CONTENT_URI, branchValues);
            // When the insert gives no uri, no depot operation is queued.
            if (branchUri != null) {
                // This local id is parsed from the returned uri; it hides the branchId field,
                // which keeps its value of 0.
                long branchId = ContentUris.parseId(branchUri);
                batch.add(ContentProviderOperation.newInsert(TrainContract.Depot.CUSTOM_CONTENT_URI)
                                .withValue("branch_id", branchId)
                                .withValue("depot_name", depotName.getText().toString().trim())
                                .withValue("depot_code", depotCode.getText().toString().trim())
                                .build());
            }
        } else {
            // Edit path: both existing rows are matched by their _id and rewritten with the
            // current field text.
            batch.add(ContentProviderOperation.newUpdate(TrainContract.Branches.CUSTOM_CONTENT_URI)
                    .withSelection("_id =?", new String[]{String.valueOf(branchId)})
                    .withValue("branch_name", branchName.getText().toString())
                    .build());
            batch.add(ContentProviderOperation.newUpdate(TrainContract.Depot.CUSTOM_CONTENT_URI)
                    .withSelection("_id =?", new String[]{String.valueOf(depotId)})
                    .withValue("depot_name", depotName.getText().toString().trim())
                    .withValue("depot_code", depotCode.getText().toString().trim())
                    .build());
        }
        int result = RESULT_OK;
        try {
            // Both updates go in one applyBatch call against the provider authority. Failures are
            // logged, the branch inserted before the batch is removed again, and the activity then
            // finishes with RESULT_CANCELED.
            this.getContentResolver().applyBatch(TrainContract.AUTHORITY, batch);
        } catch (RemoteException e) {
            e.printStackTrace();
            result = RESULT_CANCELED;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            result = RESULT_CANCELED;
        }
        // branchUri is set only on the insert path, so this delete runs only when a freshly
        // inserted branch exists and the batch failed.
        if (result == RESULT_CANCELED && branchUri != null) {
            this.getContentResolver().delete(TrainContract.Branches.CUSTOM_CONTENT_URI, "_id =?",
                    new String[]{String.valueOf(ContentUris.parseId(branchUri))});
        }
        batch.clear();
        // The result code goes back with the incoming intent as data, for both success and
        // failure.
        setResult(result, getIntent());
        finish();
    }
}
