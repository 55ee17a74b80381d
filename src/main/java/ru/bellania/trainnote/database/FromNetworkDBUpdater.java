/*
 * Replaces the app's reference tables in the local SQLite database with lists fetched from a REST
 * API, running as an AsyncTask with an optional progress dialog. onPreExecute prepares the stage
 * phrases, the dialog and the Retrofit service on the main thread. doInBackground then backs up
 * the database file, wipes tables in one transaction and refills them in a second. The backup
 * path, DBHelper, user record and depot id are fields shared by these steps. On success the backup
 * is deleted; on failure or cancellation it is copied back, and UpdateCallBack reports the
 * outcome.
 */
package ru.bellania.trainnote.database;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.model.Branch;
import ru.bellania.trainnote.model.CurTime;
import ru.bellania.trainnote.model.Depot;
import ru.bellania.trainnote.model.Haul;
import ru.bellania.trainnote.model.HaulPusher;
import ru.bellania.trainnote.model.Loco;
import ru.bellania.trainnote.model.LocoOnHaul;
import ru.bellania.trainnote.model.NormTime;
import ru.bellania.trainnote.model.Station;
import ru.bellania.trainnote.model.StationOnHaul;
import ru.bellania.trainnote.model.TrafficType;
import ru.bellania.trainnote.model.TrainNumber;
import ru.bellania.trainnote.model.UdrCargo;
import ru.bellania.trainnote.model.UdrPass;
import ru.bellania.trainnote.model.UdrPusher;
import ru.bellania.trainnote.model.UdrReserve;
import ru.bellania.trainnote.model.UdrWork;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.util.ApiService;
import ru.bellania.trainnote.util.DataConverter;
import ru.bellania.trainnote.util.IOUtil;

/**
 * Takes no parameters, publishes String stage phrases and returns an error message, or null when
 * every step succeeded. It is also the dialog's cancel listener, so a back press cancels the task.
 */
public class FromNetworkDBUpdater extends AsyncTask<Void, String, String> implements DialogInterface.OnCancelListener {

    /**
     * Created only when showDialog is true; every later use is guarded by showDialog, so it stays
     * null otherwise.
     */
    private ProgressDialog progressDialog;
    private final UpdateCallBack updateCallBack;
    /**
     * When true, cleanData also empties the user's own tables (common_table, train_list,
     * history_table and, for non-custom users, custom_branch and custom_depot) before the shared
     * ones.
     */
    private final boolean switched;
    private final boolean showDialog;

    private ApiService apiService;
    private DBHelper dbHelper;
    /**
     * Optional: it stays null with the four-argument constructor, and onProgressUpdate checks for
     * that before calling it.
     */
    private ProgressCallback progressCallback;

    /**
     * Receives the bare stage phrase on the main thread, without the "Загрузка данных " prefix
     * that the dialog adds.
     */
    public interface ProgressCallback {
        void onDbUpdateProgress(String progress);
    }

    /**
     * AsyncTask delivers a finished run to either onPostExecute or onCancelled, so one of these
     * methods is called per run when a callback is set.
     */
    public interface UpdateCallBack {
        void onDbUpdateComplete();

        void onDbUpdateFailed(String error);

        void onDbUpdateCanceled();
    }

    /**
     * Maps stage keys to the phrase published for that stage; downLoadNewData looks phrases up by
     * these keys, so a key missing here would publish null.
     */
    private Map<String, String> loadingMessages;

    /**
     * String form of the user's depot id, or null when the id is 0; null skips every
     * depot-specific download.
     */
    private String depotId;
    /**
     * Path of the temp copy made before any table is touched; null means there is nothing to
     * restore.
     */
    private String backupDatabasePath;
    /**
     * Assigned in backupDataBase before backupDatabasePath is set, so a non-null path implies
     * ioUtil is usable.
     */
    private IOUtil ioUtil;
    private User user;

    private final Context context;

    /**
     * Only stores its arguments; all work starts when the task is executed.
     */
    public FromNetworkDBUpdater(Context context, boolean switched, boolean showDialog, UpdateCallBack updateCallBack) {
        this.context = context;
        this.updateCallBack = updateCallBack;
        this.switched = switched;
        this.showDialog = showDialog;
    }

    public FromNetworkDBUpdater(Context context, boolean switched, boolean showDialog, UpdateCallBack updateCallBack, ProgressCallback progressCallback) {
        this(context, switched, showDialog, updateCallBack);

        this.progressCallback = progressCallback;
    }

    @Override
    protected void onPreExecute() {
        // Resource strings are read here on the main thread with the Context at hand;
        // doInBackground only reads from this map.
        loadingMessages = new TreeMap<>();
        loadingMessages.put("branches", context.getString(R.string.loading_branches));
        loadingMessages.put("depot", context.getString(R.string.loading_depot));
        loadingMessages.put("loco", context.getString(R.string.loading_loco));
        loadingMessages.put("norm_time", context.getString(R.string.loading_time));
        loadingMessages.put("traffic_type", context.getString(R.string.loading_traffic));
        loadingMessages.put("hauls", "участков перегонов");
        loadingMessages.put("haul_pusher", "участков подталкивания");
        loadingMessages.put("udr_pusher", "удельного расхода толкача");
        loadingMessages.put("udr_reserve", "удельного расхода резерва");
        loadingMessages.put("udr_cargo", "удельного расхода грузового");
        loadingMessages.put("udr_pass", "удельного расхода пассажирского");
        loadingMessages.put("udr_work", "удельного расхода рабочего");
        loadingMessages.put("cur_time", "нормы текущего времени");
        loadingMessages.put("train_numbers", "номеров поездов");
        loadingMessages.put("stations", "станций");
        loadingMessages.put("station_on_haul", "станций на участках обслуживания");
        loadingMessages.put("loco_on_haul", "серий локомотивов на участках обслуживания");

        // The dialog stays indeterminate, so only its message changes as stages advance.
        if (showDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setOnCancelListener(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(30);
            progressDialog.setMessage(context.getString(R.string.loading_db));
            progressDialog.setCanceledOnTouchOutside(false);
            // Any dismissal requests cancel(true): onCancel covers the back key, and this listener
            // covers every other way the dialog closes.
            progressDialog.setOnDismissListener(dialog -> cancel(true));
            progressDialog.show();
        }

        // Retrofit requires the base URL to end with a slash, so a value supplied through the
        // trainnote.api.url system property must end with one too; without the property the
        // built-in default is used.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("trainnote.api.url", "https://notes-api.example/api/v1/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The service is built here, but its calls run through execute() in doInBackground,
        // synchronously on the worker thread, since Android forbids network I/O on the main
        // thread.
        apiService = retrofit.create(ApiService.class);

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Order matters: the backup must exist before cleanData commits its deletions, because a
        // later download failure can only be undone by restoring that copy.
        initParams();

        if (!backupDataBase()) {
            // A copy that failed is no backup: nothing may be restored from it.
            backupDatabasePath = null;
            return "Ошибка при создании резервной копии";
        }

        // A failed clean has rolled back its own deletions; onPostExecute still restores the
        // backup for this message, and after a cancel onCancelled restores it instead.
        if (!cleanData()) {
            return "Ошибка очистки базы данных";
        }

        // The deletions are committed by now, so a failed download leaves emptied tables until the
        // backup is copied back.
        if (!downLoadNewData()) {
            return "Ошибка обновления базы данных";
        }
        return null;
    }

    private void initParams() {
        // Runs on the worker thread, so reading the user row does not block the UI.
        dbHelper = DBHelper.getInstance(context);
        user = dbHelper.getUserData();

        // For example, depot id 0 gives null and depot id 17 gives "17".
        depotId = user.getDepotId() == 0 ? null : String.valueOf(user.getDepotId());
    }

    private boolean backupDataBase() {
        ioUtil = new IOUtil(context);

        try {
            // createTempFile reserves an empty file in the default temp directory, with a random
            // part between the DATABASE_BAK_NAME prefix and the .db suffix; backupDatabaseFile
            // then copies the database content into it.
            File dbBackupFile = File.createTempFile(DBHelper.DATABASE_BAK_NAME, ".db");
            backupDatabasePath = dbBackupFile.getPath();
        } catch (IOException e) {
            return false;
        }

        // The copy's result decides success; doInBackground clears the path when it is false.
        return ioUtil.backupDatabaseFile(backupDatabasePath);
    }

    private boolean cleanData() {
        // All deletions share one transaction, so a cancel or an SQL error rolls every table back
        // to its previous rows.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            // A switch also clears the user's own records, and it clears hauls, station_on_haul
            // and stations for every user, custom or not.
            if (switched) {
                publishProgress("Подготовка базы данных");
                Log.d("MyTag", "cleanData: deleting user data");

                db.execSQL("DELETE FROM common_table");
                // Resetting the SQLITE_SEQUENCE entry makes the AUTOINCREMENT ids of the emptied
                // table start again at 1; the UPDATE changes nothing for a table that has no
                // entry.
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'common_table'");
                // Throwing instead of returning lets the catch below end the transaction without
                // marking it successful, which rolls back every deletion made so far.
                if (isCancelled()) throw new CancellationException("Операция отменена");
                db.execSQL("DELETE FROM train_list");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'train_list'");
                if (isCancelled()) throw new CancellationException("Операция отменена");
                db.execSQL("DELETE FROM history_table");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'history_table'");
                if (isCancelled()) throw new CancellationException("Операция отменена");

                // Custom users keep their own branch and depot lists even across a switch.
                if (!user.isCustom()) {
                    Log.d("MyTag", "cleanData: User is not custom");

                    db.execSQL("DELETE FROM custom_branch");
                    db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'custom_branch'");
                    if (isCancelled()) throw new CancellationException("Операция отменена");
                    db.execSQL("DELETE FROM custom_depot");
                    db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'custom_depot'");
                    if (isCancelled()) throw new CancellationException("Операция отменена");
                }

                Log.d("MyTag", "cleanData: deleting station on haul data if no custom");
                db.execSQL("DELETE FROM station_on_haul");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'station_on_haul'");
                if (isCancelled()) throw new CancellationException("Операция отменена");

                db.execSQL("DELETE FROM hauls");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'hauls'");

                if (isCancelled()) throw new CancellationException("Операция отменена");

                Log.d("MyTag", "cleanData: deleting depotdependet data");
                db.execSQL("DELETE FROM stations");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'stations'");

                if (isCancelled()) throw new CancellationException("Операция отменена");
            }

            Log.d("MyTag", "cleanData: deleting common data");

            // These tables are emptied on every run. branches, depot, loco, norm_time,
            // traffic_type, cur_time, cut_time_alt and train_numbers are refilled by any
            // successful download, while haul_pusher, the udr tables and loco_on_haul are refilled
            // only when the depot-specific downloads run.
            db.execSQL("DELETE FROM depot");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'depot'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM branches");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'branches'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM loco");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'loco'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM norm_time");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'norm_time'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM traffic_type");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'traffic_type'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM haul_pusher");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'haul_pusher'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM udr_cargo");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'udr_cargo'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM udr_pusher");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'udr_pusher'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM udr_reserve");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'udr_reserve'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM udr_pass");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'udr_pass'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM udr_work");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'udr_work'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM cur_time");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'cur_time'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM cut_time_alt");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'cut_time_alt'");
            if (isCancelled()) throw new CancellationException("Операция отменена");
            db.execSQL("DELETE FROM train_numbers");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'train_numbers'");
            if (isCancelled()) throw new CancellationException("Операция отменена");

            db.execSQL("DELETE FROM loco_on_haul");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'loco_on_haul'");
            if (isCancelled()) throw new CancellationException("Операция отменена");

            // Without a switch, only a non-custom user loses hauls, station_on_haul and stations,
            // because only that user's run can reload them from the depot lists.
            if (!user.isCustom()) {
                Log.d("MyTag", "cleanData: deleting station on haul data if no custom");
                db.execSQL("DELETE FROM station_on_haul");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'station_on_haul'");
                if (isCancelled()) throw new CancellationException("Операция отменена");

                db.execSQL("DELETE FROM hauls");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'hauls'");

                if (isCancelled()) throw new CancellationException("Операция отменена");

                Log.d("MyTag", "cleanData: deleting depotdependet data");
                db.execSQL("DELETE FROM stations");
                db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'stations'");

                if (isCancelled()) throw new CancellationException("Операция отменена");
            }

            // Reached only if no check threw; without this call endTransaction rolls everything
            // back.
            db.setTransactionSuccessful();

        } catch (CancellationException e) {
            Log.d("MyTag", "Ошибка при очистке базы данных:" + e.getMessage());
            cancel(true);
            return false;
        } catch (Exception e) {
            Log.d("MyTag", "Ошибка при очистке базы данных:" + e.getMessage());
            return false;
        } finally {
            // VACUUM has to follow endTransaction because SQLite refuses to vacuum inside a
            // transaction; it runs after a rollback as well.
            db.endTransaction();
            db.execSQL("VACUUM");
        }
        return true;
    }

    private boolean downLoadNewData() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction covers every insert. Any return false before setTransactionSuccessful,
        // or any exception such as an IOException from execute(), discards all rows loaded so far
        // in this method.
        db.beginTransaction();
        try {

            publishProgress(loadingMessages.get("branches"));

            Response<List<Branch>> branchResponse = apiService.getBranchList().execute();
            // For branches, depot, traffic_type and train_numbers an unsuccessful HTTP response or
            // a null body aborts the whole download; for the other lists an unsuccessful response
            // is skipped and the next list is still loaded.
            if (branchResponse.isSuccessful()) {
                List<Branch> branches = branchResponse.body();
                if (branches != null) {
                    for (Branch branch : branches) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(branch);
                        // With CONFLICT_REPLACE a row whose key repeats an existing one replaces
                        // it, so the last duplicate in the list wins.
                        db.insertWithOnConflict("branches", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            publishProgress(loadingMessages.get("depot"));
            Response<List<Depot>> depotResponse = apiService.getDepotList().execute();
            if (depotResponse.isSuccessful()) {
                List<Depot> depotList = depotResponse.body();
                if (depotList != null) {
                    for (Depot depot : depotList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(depot);
                        db.insertWithOnConflict("depot", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            publishProgress(loadingMessages.get("traffic_type"));
            Response<List<TrafficType>> trafficTypResponse = apiService.getTrafficTypList().execute();
            if (trafficTypResponse.isSuccessful()) {
                List<TrafficType> trafficTypeList = trafficTypResponse.body();
                if (trafficTypeList != null) {
                    for (TrafficType trafficType : trafficTypeList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(trafficType);
                        db.insertWithOnConflict("traffic_type", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // For loco, norm_time and the two cur_time lists a null body also leaves the table
            // empty instead of failing the run.
            publishProgress(loadingMessages.get("loco"));
            Response<List<Loco>> locoResponse = apiService.getLocoList().execute();
            if (locoResponse.isSuccessful()) {
                List<Loco> locoList = locoResponse.body();
                if (locoList != null) {
                    for (Loco loco : locoList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(loco);
                        db.insertWithOnConflict("loco", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            publishProgress(loadingMessages.get("norm_time"));
            Response<List<NormTime>> normTimeResponse = apiService.getNormTimeList().execute();
            if (normTimeResponse.isSuccessful()) {
                List<NormTime> normTimeList = normTimeResponse.body();
                if (normTimeList != null) {
                    for (NormTime normTime : normTimeList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(normTime);
                        db.insertWithOnConflict("norm_time", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            publishProgress(loadingMessages.get("cur_time"));
            Response<List<CurTime>> curTimeResponse = apiService.getCurTimeList().execute();
            if (curTimeResponse.isSuccessful()) {
                List<CurTime> curTimeList = curTimeResponse.body();
                if (curTimeList != null) {
                    for (CurTime curTime : curTimeList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(curTime);
                        db.insertWithOnConflict("cur_time", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            // This list has no stage phrase of its own, so the dialog keeps the cur_time phrase
            // while it loads; its rows go into cut_time_alt.
            Response<List<CurTime>> curTime6Response = apiService.getCurTime6List().execute();
            if (curTime6Response.isSuccessful()) {
                List<CurTime> curTime6List = curTime6Response.body();
                if (curTime6List != null) {
                    for (CurTime curTime : curTime6List) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(curTime);
                        db.insertWithOnConflict("cut_time_alt", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            publishProgress(loadingMessages.get("train_numbers"));
            Response<List<TrainNumber>> trainNumberResponse = apiService.getTrainNumberList().execute();
            if (trainNumberResponse.isSuccessful()) {
                List<TrainNumber> trainNumberList = trainNumberResponse.body();
                if (trainNumberList != null) {
                    for (TrainNumber item : trainNumberList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(item);
                        db.insertWithOnConflict("train_numbers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // This update must come after the traffic_type list is inserted above; otherwise no
            // row with _id 1 would exist yet to flag.
            if (user.isCustom()) {
                ContentValues cv = new ContentValues();
                cv.put("updated", 1);

                db.update("traffic_type", cv, "_id = ?", new String[] {String.valueOf(1)});
            }

            // Depot-specific data is only loaded for a known, non-custom depot
            if (!(depotId != null & !user.isCustom())) {
                // Example: depot id 0 makes depotId null, and the run commits here with only the
                // shared tables reloaded. A custom user also commits here whatever the depot.
                db.setTransactionSuccessful();
                return true;
            }

            // Every depot list from here up to udr_work is preceded by a cancel check, so a cancel
            // between two requests avoids starting the next network call.
            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("hauls"));
            // Passing depotId scopes each of these requests to the user's depot; it is non-null
            // past the check above.
            Response<List<Haul>> haulsResponse = apiService.getHaulList(depotId).execute();
            if (haulsResponse.isSuccessful()) {
                List<Haul> haulList = haulsResponse.body();
                if (haulList != null) {
                    for (Haul haul : haulList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(haul);
                        db.insertWithOnConflict("hauls", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("haul_pusher"));
            Response<List<HaulPusher>> haulPusherResponse = apiService.getHaulPusherList(depotId).execute();
            if (haulPusherResponse.isSuccessful()) {
                List<HaulPusher>  haulPusherList = haulPusherResponse.body();
                if (haulPusherList != null) {
                    for (HaulPusher haulPusher : haulPusherList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(haulPusher);
                        db.insertWithOnConflict("haul_pusher", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("loco_on_haul"));
            Response<List<LocoOnHaul>> locoOnHaulResponse = apiService.getLocoOnHaulList(depotId).execute();
            if (locoOnHaulResponse.isSuccessful()) {
                List<LocoOnHaul>  locoOnHaulList = locoOnHaulResponse.body();
                if (locoOnHaulList != null) {
                    for (LocoOnHaul locoOnHaul : locoOnHaulList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(locoOnHaul);
                        db.insertWithOnConflict("loco_on_haul", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("udr_pusher"));
            Response<List<UdrPusher>> udrPusherResponse = apiService.getUdrPusherList(depotId).execute();
            if (udrPusherResponse.isSuccessful()) {
                List<UdrPusher>  udrPusherList = udrPusherResponse.body();
                if (udrPusherList != null) {

                    // A non-empty list sets updated on the traffic_type row with _id 5 before its
                    // rows are inserted. An empty or null list leaves that row as the traffic_type
                    // download stored it.
                    if (!udrPusherList.isEmpty()) {
                        ContentValues cv = new ContentValues();
                        cv.put("updated", 1);

                        db.update("traffic_type", cv, "_id = ?", new String[] {"5"});
                        cv.clear();
                    }

                    for (UdrPusher udrPusher : udrPusherList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(udrPusher);
                        db.insertWithOnConflict("udr_pusher", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("udr_reserve"));
            Response<List<UdrReserve>> udrReserveResponse = apiService.getUdrReserveList(depotId).execute();
            if (udrReserveResponse.isSuccessful()) {
                List<UdrReserve>  udrReserveList = udrReserveResponse.body();
                if (udrReserveList != null) {

                    // Same flagging as for udr_pusher, here on the traffic_type row with _id 3.
                    if (!udrReserveList.isEmpty()) {
                        ContentValues cv = new ContentValues();
                        cv.put("updated", 1);

                        db.update("traffic_type", cv, "_id = ?", new String[] {"3"});
                        cv.clear();
                    }

                    for (UdrReserve udrReserve : udrReserveList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(udrReserve);
                        db.insertWithOnConflict("udr_reserve", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("udr_cargo"));
            Response<List<UdrCargo>> udrCargoResponse = apiService.getUdrCargoList(depotId).execute();
            if (udrCargoResponse.isSuccessful()) {
                List<UdrCargo>  udrCargoList = udrCargoResponse.body();
                if (udrCargoList != null) {
                    // Same flagging, here on the traffic_type row with _id 1.
                    if (!udrCargoList.isEmpty()) {
                        ContentValues cv = new ContentValues();
                        cv.put("updated", 1);

                        db.update("traffic_type", cv, "_id = ?", new String[] {"1"});
                        cv.clear();
                    }
                    for (UdrCargo udrCargo : udrCargoList) {
                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(udrCargo);
                        db.insertWithOnConflict("udr_cargo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("udr_pass"));
            Response<List<UdrPass>> udrPassResponse = apiService.getUdrPassList(depotId).execute();
            if (udrPassResponse.isSuccessful()) {
                List<UdrPass>  udrPassList = udrPassResponse.body();
                if (udrPassList != null) {

                    // Same flagging, here on the traffic_type row with _id 2.
                    if (!udrPassList.isEmpty()) {
                        ContentValues cv = new ContentValues();
                        cv.put("updated", 1);

                        db.update("traffic_type", cv, "_id = ?", new String[] {"2"});
                        cv.clear();
                    }

                    for (UdrPass udrPass : udrPassList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(udrPass);
                        db.insertWithOnConflict("udr_pass", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            if (isCancelled()) return false;
            publishProgress(loadingMessages.get("udr_work"));
            Response<List<UdrWork>> udrWorkResponse = apiService.getUdrWorkList(depotId).execute();
            if (udrWorkResponse.isSuccessful()) {
                List<UdrWork>  udrWorkList = udrWorkResponse.body();
                if (udrWorkList != null) {

                    // Same flagging, here on the traffic_type row with _id 8.
                    if (!udrWorkList.isEmpty()) {
                        ContentValues cv = new ContentValues();
                        cv.put("updated", 1);

                        db.update("traffic_type", cv, "_id = ?", new String[] {"8"});
                        cv.clear();
                    }

                    for (UdrWork udrWork : udrWorkList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(udrWork);
                        db.insertWithOnConflict("udr_work", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            // stations and station_on_haul have no cancel check before their request, only inside
            // their loops.
            publishProgress(loadingMessages.get("stations"));

            Response<List<Station>> stationResponse = apiService.getStationList(depotId).execute();
            if (stationResponse.isSuccessful()) {
                List<Station> stationList = stationResponse.body();
                if (stationList != null) {
                    for (Station station : stationList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(station);
                        db.insertWithOnConflict("stations", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }

            publishProgress(loadingMessages.get("station_on_haul"));
            Response<List<StationOnHaul>> stationOnHaulResponse = apiService.getStationOnHaulList(depotId).execute();
            if (stationOnHaulResponse.isSuccessful()) {
                List<StationOnHaul> stationOnHaulList = stationOnHaulResponse.body();
                if (stationOnHaulList != null) {
                    for (StationOnHaul item : stationOnHaulList) {

                        if (isCancelled()) return false;

                        ContentValues cv = DataConverter.objectToContentValues(item);
                        db.insertWithOnConflict("station_on_haul", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        cv.clear();
                    }
                }
            }
            // Commits every insert and every traffic_type flag of this run together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Copies the backup back through ioUtil.copyFile and deletes the backup file only when that
     * copy reports success, so a failed restore keeps the backup on disk. A null path, left by a
     * failed backup or by a cancel before backupDataBase ran, makes this a no-op.
     */
    private void restoreBackUp() {
        Log.d("MyTag", "restoreBackUp");
        if (backupDatabasePath != null) {
            if (ioUtil.copyFile(backupDatabasePath)) {
                ioUtil.deleteDatabaseBackupFile(backupDatabasePath);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on the back key; the loops and the steps between requests notice the
        // cancellation through isCancelled.
        cancel(true);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once cancellation was requested, even when
        // doInBackground returned normally, so a cancelled run restores the backup here.
        super.onCancelled();

        restoreBackUp();
        if (updateCallBack != null) updateCallBack.onDbUpdateCanceled();
        if (showDialog) progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // Each publishProgress call passes a single phrase, so values[0] is the whole update.
        if (progressCallback != null) progressCallback.onDbUpdateProgress(values[0]);

        if (showDialog) {
            // For example, the branches stage shows "Загрузка данных " followed by the
            // loading_branches string.
            String text = "Загрузка данных " + values[0];
            progressDialog.setMessage(text);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);

        // A null result marks success; the callback runs before the backup file is deleted.
        if (error == null) {
            if (updateCallBack != null) updateCallBack.onDbUpdateComplete();
            // ioUtil is set here because a successful run passed through backupDataBase.
            ioUtil.deleteDatabaseBackupFile(backupDatabasePath);
        } else {
            if (updateCallBack != null) updateCallBack.onDbUpdateFailed(error);
            // The three messages doInBackground returns all differ from this text, so each of them
            // leads to a restore; after a backup failure the path is null and the restore does
            // nothing.
            if (!error.equals("Нет подключения к интернету")) {
                restoreBackUp();
            }
        }

        // Dismissing also fires the dismiss listener's cancel(true), but the result has already
        // been delivered, so no onCancelled call follows.
        if (showDialog) progressDialog.dismiss();
    }
}
