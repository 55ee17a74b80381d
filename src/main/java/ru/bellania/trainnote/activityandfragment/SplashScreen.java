package ru.bellania.trainnote.activityandfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.FromNetworkDBUpdater;

/**
 * Launcher: opens MainActivity with the action and extras it was started with (shortcut, widget).
 * On the first start (no depot chosen yet) it first downloads the reference data and lets the
 * user choose a branch and depot in BranchChooserActivity.
 */
public class SplashScreen extends AppCompatActivity implements FromNetworkDBUpdater.UpdateCallBack,
        FromNetworkDBUpdater.ProgressCallback {

    private static final int BRANCH_CHOOSER_REQUEST = 8;

    private TextView progressText;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBHelper.getInstance(this).getUserData().getDepotId() == 0) {
            setContentView(R.layout.activity_splash);
            progressText = findViewById(R.id.splash_progress);
            retryButton = findViewById(R.id.but_retry);
            retryButton.setOnClickListener(v -> startUpdate());
            if (savedInstanceState == null) startUpdate();
            return;
        }
        openMain();
    }

    private void startUpdate() {
        retryButton.setVisibility(View.GONE);
        progressText.setText(R.string.loading_db);
        new FromNetworkDBUpdater(this, false, false, this, this).execute();
    }

    private void openMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(getIntent().getAction());
        final Bundle extras = getIntent().getExtras();
        if (extras != null) intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDbUpdateProgress(String progress) {
        progressText.setText("Загрузка данных " + progress);
    }

    @Override
    public void onDbUpdateComplete() {
        startActivityForResult(new Intent(this, BranchChooserActivity.class), BRANCH_CHOOSER_REQUEST);
    }

    @Override
    public void onDbUpdateFailed(String error) {
        progressText.setText(error);
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDbUpdateCanceled() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BRANCH_CHOOSER_REQUEST) {
            if (resultCode == RESULT_OK) openMain();
            else finish();
        }
    }
}
