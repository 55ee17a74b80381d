package ru.bellania.trainnote.activityandfragment.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.objectandbehavior.DialogClickItemWithHeaderListener;
import ru.bellania.trainnote.util.AppConfig;

/**
 * Участки и станции пользователя (custom). Режим выбирается по action:
 * ACTIONEDITHAUL - список участков, ACTIONEDITSTATION - список станций,
 * ACTIONNEW - добавление участка с возвратом результата.
 */
public class CustomHaulsActivity extends AppCompatActivity
        implements CustomHaulListFragment.OnFragmentInteractionListener, DialogClickItemWithHeaderListener {

    private int depotId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_hauls);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Участки сохраняются с депо пользователя
        depotId = DBHelper.getInstance(getApplicationContext()).getUserData().getDepotId();

        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            Fragment fragment;
            if (AppConfig.ACTION_NEW.equals(action)) {
                fragment = CustomHaulEditFragment.newInstance(getHaulArgs(-1));
            } else if (AppConfig.ACTION_EDIT_STATION.equals(action)) {
                fragment = CustomStationListFragment.newInstance(0);
            } else {
                fragment = CustomHaulListFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_custom_hauls, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            openHaul(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Нажатие на участок в списке - открываем его редактирование
    @Override
    public void onItemClick(int itemId) {
        openHaul(itemId);
    }

    // Долгое нажатие на участок в списке - удаление
    @Override
    public void onItemLongClick(int itemId) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof CustomHaulListFragment) {
            ((CustomHaulListFragment) fragment).onDeleteItem(itemId);
        }
    }

    // Выбор станции в диалоге StationListDialogFragment передаем фрагменту участка
    @Override
    public void onDialogItemClick(int viewId, int trainId, long id) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof CustomHaulEditFragment) {
            ((CustomHaulEditFragment) fragment).onDialogItemClick(viewId, trainId, id);
        }
    }

    @Override
    public void onDialogHeaderClick(int viewId, int trainId) {
    }

    private void openHaul(int itemId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, CustomHaulEditFragment.newInstance(getHaulArgs(itemId)))
                .addToBackStack(null)
                .commit();
    }

    private Bundle getHaulArgs(int itemId) {
        Bundle bundle = new Bundle();
        bundle.putInt(CustomHaulEditFragment.ARG_ITEM_ID, itemId);
        bundle.putInt("depot_id", depotId);
        return bundle;
    }
}
