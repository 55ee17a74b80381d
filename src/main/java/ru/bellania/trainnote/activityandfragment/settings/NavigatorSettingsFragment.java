/*
 * Manages navigator settings: train and locomotive length, alert distance, station recording, and
 * the installed EK data, whose version comes from data.xml in the private EMAP_FOLDER_NAME
 * directory. Summaries are filled from stored strings on creation and refreshed by the change
 * listener registered between onResume and onPause. EK data is imported either through the system
 * picker or through EkFileExplorer. On Android versions before 11, the picker first needs the
 * storage permission. Both routes end in onActivityResult, which hands the file to IOUtil.importEk
 * and then calls updateEkVersion. That call stores the version under EK_VERSION, which the
 * listener shows as the summary.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.IOUtil;

public class NavigatorSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * EK_VERSION is also written by the static updateEkVersion, which any caller holding a Context
     * can use.
     */
    public static final String STATION_RECORD_CHK = "station_rec";
    public static final String TRAIN_LENGTH = "train_length";
    public static final String LOCO_LENGTH = "loco_length";
    public static final String ALERT_BEFORE = "alert_before";
    public static final String EK_VERSION = "ek_version";

    /**
     * These are keys of click-only items; onPreferenceTreeClick uses them to start a file pick.
     */
    private static final String FILE_PICK_TO_IMPORT_EK = "filePickToImportEk";
    private static final String FILE_PICK_TO_DOWNLOAD_EK = "filePickToDownloadEk";

    /** Only the request code has to match onRequestPermissionsResult. */
    private final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * context is set in onAttach and cleared in onDetach. activity is set in onActivityCreated and
     * never cleared. onResume casts activity to SettingsActivity, so it relies on
     * onActivityCreated having run first.
     */
    private Context context;
    private FragmentActivity activity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_nav);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // EditTextPreference stores these values as strings, with 0, 0 and 800 used when unset.
        // The unit suffixes added here must match the ones in onSharedPreferenceChanged.
        String train_length_prefs = prefs.getString(TRAIN_LENGTH, "0");
        String loco_length_prefs = prefs.getString(LOCO_LENGTH, "0");
        String alert_before_prefs = prefs.getString(ALERT_BEFORE, "800");

        EditTextPreference trainLengthPref = findPreference(TRAIN_LENGTH);
        if (trainLengthPref != null) {
            // The number input type limits what the dialog accepts to digits, but the value is
            // still saved as a String.
            trainLengthPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            trainLengthPref.setSummary(train_length_prefs + " уд");
        }

        EditTextPreference locoLengthPref = findPreference(LOCO_LENGTH);
        if (locoLengthPref != null) {
            locoLengthPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            locoLengthPref.setSummary(loco_length_prefs + " м");
        }

        EditTextPreference alertBeforePref = findPreference(ALERT_BEFORE);
        if (alertBeforePref != null) {
            alertBeforePref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            alertBeforePref.setSummary("за " + alert_before_prefs + " м");
        }

        Preference ekVersionPref = findPreference(EK_VERSION);
        if (ekVersionPref != null) {
            // "неизвестная" is shown until a version has been stored.
            String version = prefs.getString(EK_VERSION, "неизвестная");
            ekVersionPref.setSummary(version);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        if (activity != null) {
            SharedPreferences prefM = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean isRecording = prefM.getBoolean(STATION_RECORD_CHK, false);
            CheckBoxPreference checkBoxPreference = findPreference(STATION_RECORD_CHK);
            if (checkBoxPreference != null) {
                checkBoxPreference.setChecked(isRecording);
                // The listener mirrors the new value onto the box and shows a toast. Returning
                // true lets the preference save the new value.
                checkBoxPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    if (newValue instanceof Boolean && preference.getKey().equals(STATION_RECORD_CHK)) {
                        checkBoxPreference.setChecked((boolean) newValue);
                        Toast.makeText(activity, "Настройки изменены", Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Both the system picker and EkFileExplorer report back under FILE_PICK_REQUEST. A "path"
        // extra takes precedence over the data Uri.
        if (requestCode == AppConfig.FILE_PICK_REQUEST && resultCode == Activity.RESULT_OK) {
            String path = resultData.getStringExtra("path");
            Uri uri = resultData.getData();

            if (path != null) {
                importEk(path);
            } else {
                if (uri != null) {
                    importEk(uri);
                } else {
                    sendMessage("Ошибка в пути файла", Snackbar.LENGTH_LONG);
                }
            }
        }
        // super runs for every result, including pick results already handled above.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The permission check in onPreferenceTreeClick uses this field, so it must run while the
        // fragment is attached.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a SettingsActivity and that onActivityCreated has already
        // stored it.
        SettingsActivity settingsActivity = (SettingsActivity) activity;
        settingsActivity.setActionBarTitle("Навигатор 'Поехали'");

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key checks are separate ifs, but the keys all differ, so at most one branch runs per
        // change.
        if (key.equals(TRAIN_LENGTH)) {
            Preference trainLengthPref = findPreference(key);
            String train_length = sharedPreferences.getString(key, "0");
            if (trainLengthPref != null) {
                trainLengthPref.setSummary(train_length + " уд");
            }
        }

        if (key.equals(LOCO_LENGTH)) {
            Preference locoLengthPref = findPreference(key);
            String loco_length = sharedPreferences.getString(key, "0");
            if (locoLengthPref != null) {
                locoLengthPref.setSummary(loco_length + " м");
            }
        }

        if (key.equals(ALERT_BEFORE)) {
            Preference alertBeforePref = findPreference(key);
            String alert_before = sharedPreferences.getString(key, "800");
            if (alertBeforePref != null) {
                alertBeforePref.setSummary("за " + alert_before + " м");
            }
        }

        // This refreshes the summary whenever EK_VERSION is rewritten while the listener is
        // registered, such as by updateEkVersion after an import.
        if (key.equals(EK_VERSION)) {
            Preference ekVersionPref = findPreference(key);
            String version = sharedPreferences.getString(key, "неизвестная");
            if (ekVersionPref != null) {
                ekVersionPref.setSummary(version);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        super.onPreferenceTreeClick(preference);

        if (FILE_PICK_TO_IMPORT_EK.equals(preference.getKey())) {
            // The permission request leads to startDialogForImport only once it is granted; when
            // already granted, or on Android 11 and above where the permission gives nothing and
            // the picker needs none, the picker opens straight away.
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                startDialogForImport();
            }
        }

        // The download route goes through EkFileExplorer and makes no permission check here.
        if (FILE_PICK_TO_DOWNLOAD_EK.equals(preference.getKey())) {
            startDialogForDownload();
        }

        // Clicking the version item re-reads data.xml and stores the result, which the listener
        // then shows.
        if (EK_VERSION.equals(preference.getKey())) {
            updateEkVersion(getContext());
        }

        // Every click is reported as handled, whatever its key.
        return true;
    }

    private void startDialogForImport() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for zip files that can be opened as a
        // stream. The Uri returned goes to importEk(Uri).
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, AppConfig.FILE_PICK_REQUEST);
    }

    private void startDialogForDownload() {
        // This uses the same FILE_PICK_REQUEST as the system picker, so onActivityResult can tell
        // the two apart only by whether a "path" extra is present.
        Intent intent = new Intent(getActivity(), EkFileExplorer.class);
        intent.setAction(AppConfig.ACTION_EK_PICK);
        startActivityForResult(intent, AppConfig.FILE_PICK_REQUEST);
    }

    /**
     * The version is re-read after every import attempt, whatever message IOUtil returns. Without
     * a context, the import is skipped and a retry message is shown.
     */
    private void importEk(Uri uri) {
        String message;
        if (getContext() != null) {
            message = IOUtil.importEk(getContext(), uri);
            updateEkVersion(getContext());
        } else {
            message = "Ошибка, попробуйте ещё раз";
        }
        sendMessage(message, Snackbar.LENGTH_SHORT);
    }

    private void importEk(String path) {
        String message;
        if (getContext() != null) {
            message = IOUtil.importEk(getContext(), path);
            updateEkVersion(getContext());
        } else {
            message = "Ошибка, попробуйте ещё раз";
        }
        sendMessage(message, Snackbar.LENGTH_SHORT);
    }

    /**
     * Being static, this needs only a Context. apply changes the in-memory value at once and
     * writes to disk later, so listeners see the new version straight away.
     */
    public static void updateEkVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(EK_VERSION, getVersions(context));
        editor.apply();
    }

    /**
     * Messages are dropped when the fragment has no view, for example after onDestroyView.
     */
    private void sendMessage(String message, int duration) {
        if (getView() != null) {
            Snackbar.make(getView(), message, duration).show();
        }
    }

    /**
     * When ext is null, every file in the array is deleted. Otherwise only paths ending with ext
     * are deleted, e.g. ext ".xml" removes data.xml but keeps a.zip. The array must not be null,
     * and results of delete are ignored.
     */
    private void deleteAllFiles(File[] files, String ext) {
        Log.d("MyTag", "deleteAllFiles: length " + files.length);
        for (File file : files) {
            if (ext == null) {
                Log.d("MyTag", "deleteAllFiles: name " + file.getName());
                boolean delete = file.delete();
            } else if (file.getPath().endsWith(ext)) {
                Log.d("MyTag", "deleteAllFiles: name " + file.getName());
                boolean delete = file.delete();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first result is checked, since a single permission was requested. A denial
        // leaves the picker closed and shows no message.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDialogForImport();
                }
            }
        }
    }

    /**
     * Returns the "name" attribute of the last <data> element in emap/data.xml. A missing or
     * malformed file yields "неизвестная". The stream is closed whether or not parsing throws.
     */
    public static String getVersions(Context context) {
        String version = "неизвестная";
        InputStream inputStream = null;
        try {
            File fDir = context.getDir(AppConfig.EMAP_FOLDER_NAME, Context.MODE_PRIVATE);
            String dirPath = fDir.getPath() + "/data.xml";
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            inputStream = new FileInputStream(new File(dirPath));
            // With namespace processing off, getName returns the tag exactly as written, so "data"
            // must match it literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration or use
            // its default.
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "data".equals(parser.getName())) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attrName = parser.getAttributeName(i);
                        // The attribute name is compared ignoring case, so NAME or Name also
                        // match.
                        if (attrName.equalsIgnoreCase("name")) {
                            version = parser.getAttributeValue(i);
                        }
                    }
                }
                eventType = parser.next();
            }
            inputStream.close();

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return version;
    }
}
