/*
 * Main screen of the app. On create it loads the stored user through DBHelper, copies the traction
 * type into default preferences, and builds the toolbar, the drawer and a two-page ViewPager of
 * TripsRecyclerFragment; it then acts on the launch intent's "need_update" extra and its action.
 * Drawer choices go through selectItem, which either records navItemId or starts another activity.
 * Results from settings and the branch chooser reload user data, push Crashlytics keys and
 * Analytics properties, restart both fragments' loaders and broadcast a widget refresh. A
 * FromNetworkDBUpdater started here reports back through UpdateCallBack, and onResume rebuilds the
 * drawer only when no such task is still running.
 */
package ru.bellania.trainnote.activityandfragment;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.TrainNoteApplication;
import ru.bellania.trainnote.activityandfragment.help.HelpActivity;
import ru.bellania.trainnote.activityandfragment.settings.CustomHaulsActivity;
import ru.bellania.trainnote.activityandfragment.settings.SettingsActivity;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.database.FromNetworkDBUpdater;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.tracker.MainTrackerActivity;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.widget.MyWidget;

/**
 * Also listens for drawer clicks, for list clicks from the fragments (by trip id or by calendar
 * id) and for the database update task's callbacks.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnListItemIdClickListener, FromNetworkDBUpdater.UpdateCallBack {

    /**
     * Bundle key under which onSaveInstanceState stores navItemId and onCreate reads it back after
     * recreation.
     */
    private static final String NAV_ITEM_ID = "navItemId";

    private NavigationView navigationView;
    private TextView headerText;
    private TextView headerSubtext;
    private CoordinatorLayout coordinatorLayout;
    private DBHelper dbHelper;
    /**
     * Reloaded by updateUserData and setupDrawerView; setBranch sets it to null until one of those
     * runs again.
     */
    private User user;
    /**
     * Cached copy of user.getDepotId(), passed to the fuel screen and used by setImage to pick a
     * header picture.
     */
    private int depotId;
    /**
     * Id of the drawer item to check and re-select on each setupDrawerView. It is only ever
     * assigned drawer_trips or the value restored from the bundle.
     */
    private int navItemId;
    /**
     * Null until startUpdateTask runs; onResume reads its status and onBackPressed cancels it.
     */
    private FromNetworkDBUpdater fromNetworkDBUpdater;
    /**
     * Page indexes of the ViewPager: onPageSelected uses them to show or hide the FAB, and
     * getFragment() returns the page at index 1.
     */
    public static final int MONTHS_FRAGMENT_POSITION = 0;
    public static final int HISTORY_FRAGMENT_POSITION = 1;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Drawable pool for setImage's random header picture, used when the user has no custom
     * background and the depot is none of the four with a fixed image. It holds 18 entries, so the
     * random index runs from 0 to 17.
     */
    private final int[] mbgIds = new int[]{R.drawable.background, R.drawable.te25a, R.drawable.te33a,
    R.drawable.te109, R.drawable.te114, R.drawable.te116ud, R.drawable.te121,R.drawable.tem1,
    R.drawable.tem18, R.drawable.tem_tmh, R.drawable.tep70, R.drawable.tep150, R.drawable.dash8_40c,
            R.drawable.c36_7i, R.drawable.chme3, R.drawable.er20, R.drawable.m62, R.drawable.pta11041};

    private FirebaseAnalytics mFirebaseAnalytics;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Set to true on page 0 and false on page 1. Being static, it keeps its last value across
     * activity instances until a page change sets it again.
     */
    public static boolean FAB_INTERACTABLE = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before any updateFirebaseData call, which writes user properties
        // through it.
        mFirebaseAnalytics = TrainNoteApplication.getFirebaseAnalytics();

        // Runs before the layout is set because the shortcut block below reads user. getUserData
        // must return a user here, since its depot id is read at once.
        updateUserData();

        setContentView(R.layout.activity_main);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's navigation icon to the drawer. syncState sets the icon to
        // match the drawer's current open or closed state.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        if (drawer != null) {
            drawer.setElevation(5.0f);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        //navigation view
        navigationView = findViewById(R.id.navigation_view);
        if (navigationView != null) {
            // Header view 0 holds the two text views that setupDrawerView fills and the image that
            // setImage loads.
            final View header = navigationView.getHeaderView(0);
            headerText = header.findViewById(R.id.text_header);
            headerSubtext = header.findViewById(R.id.subtext_header);
            navigationView.setNavigationItemSelectedListener(this);
        }

        // A fresh start defaults to the trips item. After recreation the saved choice is restored,
        // so that setupDrawerView in onResume checks the same item again.
        if (savedInstanceState == null) {
            navItemId = R.id.drawer_trips;
        } else {
            navItemId = savedInstanceState.getInt(NAV_ITEM_ID);
        }

        //get bundle data from extras intent
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The update runs only when this extra is exactly the string "true"; a missing extra
            // or any other value skips it.
            final String update = extras.getString("need_update");
            if (update != null && update.equals("true")) {
                // Without a network an indefinite snackbar is shown; its action calls
                // startUpdateTask again without re-checking the network.
                if (AppConfig.isNetworkAvailable(this)) {
                    startUpdateTask();
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.network_unavaliable_message), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Повторить", view -> startUpdateTask()).show();
                }
            }
        }

        final Intent intent = getIntent();
        // A launch intent carrying one of these actions jumps straight to that screen; any other
        // action is ignored.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case AppConfig.ACTION_FUEL:
                    selectItem(R.id.drawer_fuel);
                    break;
                case AppConfig.ACTION_NEW:
                    final Intent newTripIntent = new Intent(this, EditTripActivity.class);
                    newTripIntent.setAction(AppConfig.ACTION_NEW);
                    startActivityForResult(newTripIntent, AppConfig.TRIP_EDIT_REQUEST_CODE);
                    break;
                case AppConfig.ACTION_SPRAVKA:
                    selectItem(R.id.drawer_spravka);
                    break;
                case AppConfig.ACTION_GO:
                    // If location permission is missing, checkPermissions starts a request and
                    // returns false; the tracker then starts from onRequestPermissionsResult once
                    // the user grants it.
                    if (checkPermissions()) {
                        startTrainTracker();
                    }
                    break;
            }
        }

        // The shortcut API needs API 25. Non-custom users get the dynamic fuel shortcut; custom
        // users have it disabled and all dynamic shortcuts removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (user != null && !user.isCustom()) {
                createShortcut();
                Log.d("MyTag", "onCreate: create short");
            } else {
                removeShortcuts();
                Log.d("MyTag", "onCreate: delete short");
            }
        }

        setupViewPager();

        // Runs after setContentView because it writes into the toolbar_time view.
        updateCurrentTime();
    }

    private void setupViewPager(){
        // Captured as final so the page listener below can show and hide it.
        final FloatingActionButton fab = findViewById(R.id.fab);

        // The {@link ViewPager} that will host the section contents.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        final ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 enables the FAB flag and shows the button, page 1 clears the flag and
                // hides it; any other position changes nothing.
                switch (position){
                    case MONTHS_FRAGMENT_POSITION:
                        MainActivity.FAB_INTERACTABLE = true;
                        if (fab.getVisibility() == View.GONE | fab.getVisibility() == View.INVISIBLE)
                            fab.show();
                        break;
                    case HISTORY_FRAGMENT_POSITION:
                        MainActivity.FAB_INTERACTABLE = false;
                        if (fab.getVisibility() == View.VISIBLE)
                            fab.hide();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves exactly two TripsRecyclerFragment pages, each built with its position.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position-to-fragment map, filled only in getItem, so getFragment gives null for a page
         * that getItem has not yet created.
         */
        private final SparseArray<TripsRecyclerFragment> mPageReferenceMap = new SparseArray<>();
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            // Position 0 and position 1 each get a fixed title; any other position returns null.
            switch (position){
                case 0:
                    title = "По дням";
                    break;
                case 1:
                    title = "По месяцам";
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            //Create a fragment
            final TripsRecyclerFragment fragment = TripsRecyclerFragment.newInstance(position);
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

        /**
         * ViewPager calls this for each page during notifyDataSetChanged. Each page refreshes
         * itself through update(), and the default result keeps the fragment in place. The cast
         * relies on every page being a TripsRecyclerFragment.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            ((TripsRecyclerFragment) object).update();
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two position constants and the two titles.
            return 2;
        }

        TripsRecyclerFragment getFragment(int position){
            return mPageReferenceMap.get(position);
        }
    }

    /**
     * Reads today's value from the CurrentTime table. The row _id is the month, 1 to 12, because
     * Calendar.MONTH counts from 0, and the column is "day" followed by the day of the month. For
     * 5 March the query selects column day5 where _id = 3. The "current_norm" preference switches
     * the query to the alternative URI.
     */
    private void updateCurrentTime() {
        final Intent intent = getIntent();
        final Calendar calendar = Calendar.getInstance();
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Uri uri;
        if (sharedPreferences.getBoolean("current_norm", false))
            uri = TrainContract.CurrentTime.CONTENT_URI_ALT;
        else
            uri = TrainContract.CurrentTime.CONTENT_URI;
        final Cursor cursor = getContentResolver().query(uri, new String[]{"day" + day}, "_id = " + month, null, null);
        // Placeholder shown when the query returns no row.
        String time = "НД";
        if (cursor != null) {
            // If several rows matched, the last one read would win.
            while (cursor.moveToNext()) {
                time = cursor.getString(cursor.getColumnIndex("day" + day));
            }
            // The toolbar text and the widget refresh happen only when the provider returned a
            // cursor; a null cursor leaves the toolbar unchanged.
            final TextView textView = findViewById(R.id.toolbar_time);
            textView.setText(time);
            cursor.close();
            //update widget
            final Intent intentForWidget = new Intent(getApplicationContext(), MyWidget.class);
            intentForWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            final ComponentName componentName = new ComponentName(getApplication(), MyWidget.class);
            final int[] ids = appWidgetManager.getAppWidgetIds(componentName);
            intentForWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intentForWidget);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.action_haul_settings);
        // The haul-settings item is visible only for custom users. While user is null, as after
        // setBranch, the item keeps its previous visibility.
        if (item != null & user != null)
            item.setVisible(user.isCustom());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matched id starts its own action, but the method always returns whatever super
        // returns.
        final int id = item.getItemId();
        if (id == R.id.action_search) {
            final Intent intentFilter = new Intent(getApplicationContext(), FilterActivity.class);
            intentFilter.setAction(AppConfig.ACTION_EDIT);
            startActivity(intentFilter);
        }
        if (id == R.id.action_recalculate) {
            // The dialog is shown on the main thread and the provider's "recalculate" method runs
            // on a background thread. Loaders are restarted and the dialog is dismissed only in
            // onPostExecute, back on the main thread.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Пересчёт данных...");
            progressDialog.show();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    getContentResolver().call(TrainContract.AUTHORITY_URI, "recalculate", null, null);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    restartLoaders();
                    progressDialog.dismiss();
                }
            }.execute();
        }
        if (id == R.id.action_haul_settings) {
            final Intent intentHauls = new Intent(this, CustomHaulsActivity.class);
            intentHauls.setAction(AppConfig.ACTION_EDIT_HAUL);
            startActivity(intentHauls);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the user from the DBHelper singleton, caches the depot id and stores the traction type
     * under "traction" in default preferences. apply writes that value to disk asynchronously.
     */
    private void updateUserData() {
        this.dbHelper = DBHelper.getInstance(getApplicationContext());
        this.user = dbHelper.getUserData();
        this.depotId = user.getDepotId();

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("traction", user.getTractionType());
        editor.apply();
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void removeShortcuts() {
        // Disables the "get_fuel" id, so any pinned copy is greyed out, then clears all dynamic
        // shortcuts.
        final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.disableShortcuts(Collections.singletonList("get_fuel"));
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void createShortcut() {
        final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            // The shortcut opens SplashScreen with ACTION_FUEL. Its id "get_fuel" matches the one
            // removeShortcuts disables, and setDynamicShortcuts replaces the whole dynamic set
            // with this single entry.
            final Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
            intent.setAction(AppConfig.ACTION_FUEL);
            final ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "get_fuel").setIntent(intent)
                    .setShortLabel(getString(R.string.get_fuel))
                    .setLongLabel(getString(R.string.get_fuel_long))
                    .setDisabledMessage(getString(R.string.not_work))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_barrel_round))
                    .build();
            shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer is refreshed on every resume unless an update task is still pending or
        // running; in that case onDbUpdateComplete refreshes it when the task ends.
        if (fromNetworkDBUpdater == null || fromNetworkDBUpdater.getStatus().equals(AsyncTask.Status.FINISHED))
            setupDrawerView();
    }

    private void setupDrawerView() {
        // Re-reads the user on each call so that changes made in other screens appear. depotId
        // must be set before setImage, which branches on it.
        user = dbHelper.getUserData();
        depotId = user.getDepotId();
        setImage();
        //set branch code and full depot name
        final String depotCode = user.getDepotCode();
        final String depotName = user.getDepotName();
        final String branchName = user.getBranchName();
        headerText.setText(branchName);
        headerSubtext.setText(String.format("%s %s", depotCode, depotName));
        if (navigationView != null) {
            final MenuItem fuel = navigationView.getMenu().findItem(R.id.drawer_fuel);
            // Electric traction gets the energy label and icon; any other traction type gets the
            // fuel ones.
            if (user.getTractionType() == User.ELECTRIC) {
                fuel.setTitle("Расчёт электроэнергии");
                fuel.setIcon(R.drawable.ic_energy_24dp);
            } else {
                fuel.setTitle("Расчёт топлива");
                fuel.setIcon(R.drawable.gas_station);
            }
            // Re-selection needs a non-zero depot id and a menu item for navItemId. Because
            // navItemId holds drawer_trips or a restored value, this normally just checks the
            // trips item; a restored 0 finds no item and skips it.
            if (user != null && user.getDepotId() != 0 && navigationView.getMenu().findItem(navItemId) != null) {
                navigationView.getMenu().findItem(navItemId).setChecked(true);
                selectItem(navItemId);
            }
        }
    }

    /**
     * A stored background name wins and is loaded from the app files directory, and nothing is
     * loaded if that file is absent. Without a stored name, depot ids 7, 16, 15 and 13 each get a
     * fixed asset image, and every other depot gets a random drawable from mbgIds.
     */
    private void setImage() {
        final View headerView = navigationView.getHeaderView(0);
        final ImageView imageView = headerView.findViewById(R.id.image_header);
        final String mUri = user.getResourceBackground();
        if (mUri == null || mUri.isEmpty()) {
            if (depotId == 7) {
                Picasso.get().load("file:///android_asset/images/chara.webp").into(imageView);
            } else if (depotId == 16) {
                Picasso.get().load("file:///android_asset/images/urgal.webp").into(imageView);
            } else if (depotId == 15) {
                Picasso.get().load("file:///android_asset/images/komsomolsk.webp").into(imageView);
            } else if (depotId == 13) {
                Picasso.get().load("file:///android_asset/images/ruzhino.webp").into(imageView);
            } else {
                final Random random = new Random();
                final int imageId = random.nextInt(mbgIds.length);
                // fit() scales the image to the ImageView's measured size, so Picasso waits until
                // the view has been laid out.
                Picasso.get().load(mbgIds[imageId]).fit().into(imageView);
            }
        } else {
            final File file = new File(getApplicationContext().getFilesDir(), user.getResourceBackground());
            if (file.exists()) {
                Picasso.get().load(file).into(imageView);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Settings and about are not left checked in the drawer; every other chosen item is.
        if (menuItem.getItemId() != R.id.drawer_settings && menuItem.getItemId() != R.id.drawer_about)
            menuItem.setChecked(true);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
        final Handler handler = new Handler();
        // The Handler is bound to the main looper, so selectItem runs 250 ms after the drawer has
        // started closing rather than in the same frame.
        handler.postDelayed(() -> selectItem(menuItem.getItemId()), 250);
        return true;
    }

    /**
     * drawer_trips only records the id; each other case starts an activity and closes the drawer,
     * and an unknown id does nothing. Request codes 0 and 12 match no case in onActivityResult, so
     * those screens' results are ignored.
     */
    private void selectItem(int menuItemId) {
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        switch (menuItemId) {
            case R.id.drawer_trips:
                navItemId = menuItemId;
                break;
            case R.id.drawer_fuel:
                final Intent intentFuel = new Intent(getApplicationContext(), FuelHostActivity.class);
                intentFuel.putExtra("depot_id", depotId);
                intentFuel.setAction(AppConfig.ACTION_FUEL);
                startActivityForResult(intentFuel, 0);
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_spravka:
                final Intent intentSpravka = new Intent(getApplicationContext(), SpravkaActivity.class);
                startActivityForResult(intentSpravka, 12);
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_gles:
                // The tracker starts at once only if permission is already held; otherwise
                // onRequestPermissionsResult starts it after a grant.
                if (checkPermissions())
                    startTrainTracker();
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_social:
                final Intent intentWats = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://chat.whatsapp.com/ExampleInviteCode"));
                startActivity(intentWats);
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_settings:
                final Intent intentSettings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intentSettings, AppConfig.SETTINGS_REQUEST_CODE);
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.drawer_about:
                final Intent intentAbout = new Intent(getApplicationContext(), HelpActivity.class);
                startActivityForResult(intentAbout, AppConfig.HELP_REQUEST_CODE);
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Collects only the permissions not yet granted. It returns true when nothing is missing;
     * otherwise it requests the missing ones under MULTIPLE_PERMISSIONS and returns false.
     */
    private boolean checkPermissions() {
        int result;
        final String[] permissions = new String[]{
                ACCESS_FINE_LOCATION
        };
        final List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    public void setBranch(@SuppressWarnings("unused") View view) {
        // Clears the user until the branch chooser returns with BRANCH_SELECT_REQUEST_CODE, so
        // onPrepareOptionsMenu skips the haul-settings item in the meantime.
        user = null;
        final Intent intent = new Intent(this, BranchChooserActivity.class);
        intent.setAction(AppConfig.ACTION_EDIT);
        // If the chooser is cancelled, user is still reloaded by setupDrawerView when onResume
        // runs on return.
        startActivityForResult(intent, AppConfig.BRANCH_SELECT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SETTINGS_REQUEST_CODE and BRANCH_SELECT_REQUEST_CODE reload user data and refresh
        // analytics, lists and widget. GO_TRACK_REQUEST_CODE is the tracker, which may return a
        // message to show when it ends without RESULT_OK.
        switch (requestCode) {
            // Only RESULT_OK triggers a reload. updateUserData must come first because
            // updateFirebaseData reads user. Settings also re-runs updateCurrentTime, since the
            // "current_norm" preference picks which table it reads.
            case AppConfig.SETTINGS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    updateUserData();
                    updateFirebaseData();
                    restartLoaders();
                    updateWidget();
                    updateCurrentTime();
                }
                break;
            case AppConfig.BRANCH_SELECT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    updateUserData();
                    updateFirebaseData();
                    restartLoaders();
                    updateWidget();
                    // onResume runs after this result and calls setupDrawerView, which re-selects
                    // the trips item.
                    navItemId = R.id.drawer_trips;
                }
                break;
            case AppConfig.GO_TRACK_REQUEST_CODE:
                // A null "msg" extra is dropped by showMessage.
                if (data != null & resultCode != RESULT_OK) {
                    showMessage(data.getStringExtra("msg"), Snackbar.LENGTH_SHORT);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the message or the coordinator layout is null.
     */
    private void showMessage(String msg, int length){
        if (msg != null & coordinatorLayout != null)
            Snackbar.make(coordinatorLayout, msg, length).show();
    }

    /**
     * The UTC offset is the raw zone offset in milliseconds, plus the DST savings if DST is in
     * effect now; a fixed UTC+3 zone gives 10800000. It is sent as a string next to the user's
     * branch and depot fields.
     */
    private void updateFirebaseData() {
        final TimeZone timeZone = Calendar.getInstance().getTimeZone();
        int offset = timeZone.getRawOffset();
        if(timeZone.inDaylightTime(new Date())){
            offset = offset + timeZone.getDSTSavings();
        }
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("branch_id", user.getBranchId());
        crashlytics.setCustomKey("depot_id", user.getDepotId());
        crashlytics.setCustomKey("branch_name", user.getBranchName());
        crashlytics.setCustomKey("depot_name", user.getDepotName());
        crashlytics.setCustomKey("depot_code", user.getDepotCode());
        crashlytics.setCustomKey("time_zone_depot", user.getTimeZone());
        crashlytics.setCustomKey("time_zone_utc", String.valueOf(offset));

        mFirebaseAnalytics.setUserProperty("custom", String.valueOf(user.isCustom()));
        mFirebaseAnalytics.setUserProperty("branch_id", String.valueOf(user.getBranchId()));
        mFirebaseAnalytics.setUserProperty("depot_id", String.valueOf(user.getDepotId()));
        mFirebaseAnalytics.setUserProperty("selected_depot", user.getDepotName());
        mFirebaseAnalytics.setUserProperty("selected_branch", user.getBranchName());
        mFirebaseAnalytics.setUserProperty("depot_code", user.getDepotCode());
        mFirebaseAnalytics.setUserProperty("time_zone_depot", String.valueOf(user.getTimeZone()));
        mFirebaseAnalytics.setUserProperty("time_zone_utc", String.valueOf(offset));
    }

    /**
     * Addresses MyWidget explicitly with every placed widget id; with no widget placed the id
     * array is empty.
     */
    void updateWidget() {
        final Intent intentForWidget = new Intent(getApplicationContext(), MyWidget.class);
        intentForWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        final ComponentName componentName = new ComponentName(getApplication(), MyWidget.class);
        final int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        intentForWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intentForWidget);
    }

    /**
     * Walks positions 0 and 1 and skips any page that getItem has not created yet.
     */
    private void restartLoaders() {
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            final TripsRecyclerFragment fragment = mSectionsPagerAdapter.getFragment(i);
            if (fragment != null)
                fragment.restartLoader();
        }
    }

    @Override
    protected void onDestroy() {
        // Records the current database version in the update preferences before the activity is
        // torn down.
        final SharedPreferences settings = getSharedPreferences(AppConfig.UPDATE_PREFERENCES, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("db_version", dbHelper.getDatabaseVersion());
        editor.apply();
        super.onDestroy();
    }

    private void startUpdateTask() {
        // Each call creates a new task and replaces the reference; a task started earlier is not
        // cancelled here. Results come back through this activity's UpdateCallBack methods.
        fromNetworkDBUpdater = new FromNetworkDBUpdater(this, false, false, this);
        fromNetworkDBUpdater.execute();
    }

    @Override
    public void onDbUpdateComplete() {
        // Redraws the drawer from the updated user, reloads both pages and confirms with a long
        // snackbar. Failure and cancellation below leave the screen unchanged.
        setupDrawerView();
        restartLoaders();
        showMessage("Данные обновлены", Snackbar.LENGTH_LONG);
    }

    @Override
    public void onDbUpdateFailed(String message) {

    }

    @Override
    public void onDbUpdateCanceled() {

    }

    @Override
    public void onBackPressed() {
        // A running update is cancelled with interruption on every back press, even when the press
        // only closes the drawer.
        if (fromNetworkDBUpdater != null && !fromNetworkDBUpdater.isCancelled())
            fromNetworkDBUpdater.cancel(true);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            finishAndRemoveTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(NAV_ITEM_ID, navItemId);
    }

    /**
     * Returns the depot id last cached by updateUserData or setupDrawerView.
     */
    public int getDepotId() {
        return depotId;
    }

    @Override
    public void itemClick(long tripId, int position) {
        final Intent intent = new Intent(this, EditTripActivity.class);
        intent.setAction(AppConfig.ACTION_EDIT);
        intent.putExtra("id", tripId);
        startActivityForResult(intent, AppConfig.TRIP_EDIT_REQUEST_CODE);
    }

    @Override
    public void itemClick(long calendarId) {
        final Intent intent = new Intent(this, HistoryDetailActivity.class);
        intent.putExtra("id", calendarId);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as from an interrupted request, starts nothing. With the single
        // location permission asked for here, a denial returns early and a grant starts the
        // tracker.
        if (requestCode == MULTIPLE_PERMISSIONS && (grantResults.length > 0)) {
            for (String permission : permissions) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            startTrainTracker();
        }
    }

    private void startTrainTracker() {
        final Intent intentTracker = new Intent(getApplicationContext(), MainTrackerActivity.class);
        // The tracker's result comes back under GO_TRACK_REQUEST_CODE, where a non-OK result may
        // carry a message to show.
        startActivityForResult(intentTracker, AppConfig.GO_TRACK_REQUEST_CODE);
    }

    /**
     * Returns the page-1 fragment, or null if getItem has not created it yet.
     */
    public TripsRecyclerFragment getFragment() {
        return mSectionsPagerAdapter.getFragment(HISTORY_FRAGMENT_POSITION);
    }
}
