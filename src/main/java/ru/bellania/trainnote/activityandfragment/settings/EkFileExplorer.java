package ru.bellania.trainnote.activityandfragment.settings;

import android.os.Bundle;

import ru.bellania.trainnote.filemanager.ui.FileDialogBack;
import ru.bellania.trainnote.util.AppConfig;

/**
 * Picks a map archive (.zip) on the device storage with the file browser and returns its path in
 * the extra "path".
 */
public class EkFileExplorer extends FileDialogBack {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action and the ".zip" filter are set before super.onCreate, so the base browser
        // starts with them whatever the caller passed.
        getIntent().setAction(AppConfig.ACTION_FILE_PICK);
        getIntent().putExtra("file_ext", ".zip");
        super.onCreate(savedInstanceState);
    }
}
