package ru.bellania.trainnote.activityandfragment.settings;

import android.os.Bundle;

import ru.bellania.trainnote.filemanager.ui.FileDialogBack;

/**
 * Picks a map archive (.zip) on the device storage with the file browser and returns its path in
 * the extra "path".
 */
public class EkFileExplorer extends FileDialogBack {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().setAction("ru.bellania.trainnote.action.ACTIONFILEPICK");
        getIntent().putExtra("file_ext", ".zip");
        super.onCreate(savedInstanceState);
    }
}
