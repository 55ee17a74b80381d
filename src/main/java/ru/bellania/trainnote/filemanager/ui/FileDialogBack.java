/*
 * Activity that lets the user browse external storage below a fixed root, either to pick an
 * existing file or to choose a folder and a file name to save to. The launching intent's action
 * selects the mode, and its extras give the default name and the extension filter. getAllFiles
 * lists a folder and also sets currentPath and the toolbar title, so every navigation step (item
 * click, back, new folder) goes through it and then swaps the adapter's items. The menu, the save
 * button and sendResult all resolve names against currentPath. sendResult returns the full path in
 * the "path" extra and closes the activity.
 */
package ru.bellania.trainnote.filemanager.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.adapters.OnListItemClickListener;
import ru.bellania.trainnote.adapters.delegate.DirectoryItemDelegate;
import ru.bellania.trainnote.adapters.delegate.FileItemDelegate;
import ru.bellania.trainnote.model.delegatemodel.DirectoryItem;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.FileItem;
import ru.bellania.trainnote.objectandbehavior.EmptyRecyclerView;

public class FileDialogBack extends AppCompatActivity
        implements OnListItemClickListener, View.OnClickListener {

    /**
     * Upper bound of navigation: onBackPressed will not climb above it, and titles are shown
     * relative to it.
     */
    private File rootPath = Environment.getExternalStorageDirectory();
    /**
     * Folder currently listed; it is assigned only inside getAllFiles.
     */
    private File currentPath;
    private ActionBar actionBar;
    private EditText fileSaveNameEditText;
    /**
     * Mode; stays dir-pick when the intent has no action. Dir-pick shows the save panel and the
     * create-folder item, while file-pick hides both.
     */
    private String currentAction = AppConfig.ACTION_DIR_PICK;
    private MainAdapter adapter;
    private String fileExt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dialog);
        RelativeLayout btnLayout = findViewById(R.id.buttonPanel);
        String fileName = "trainnote";
        Intent intent = getIntent();
        if (intent != null) {
            fileName = intent.getStringExtra("file_name");
            // fileExt drives both the listing filter in getAllFiles and the suffix forced onto
            // saved names in onClick.
            fileExt = intent.getStringExtra("file_ext");
            if (intent.getAction() != null){
                currentAction = intent.getAction();
                // Any other action still becomes currentAction but leaves the button panel as the
                // layout sets it.
                switch (currentAction){
                    case AppConfig.ACTION_FILE_PICK:
                        btnLayout.setVisibility(View.GONE);
                        break;
                    case AppConfig.ACTION_DIR_PICK:
                        btnLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Assigned before getAllFiles is first called below, because getAllFiles sets the title on
        // it.
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white24dp);
        }
        EmptyRecyclerView rvFiles = findViewById(R.id.fileListRecycler);
        final View emptyView = findViewById(R.id.emptyView);
        rvFiles.setEmptyView(emptyView);

        Button buttonSave = findViewById(R.id.btnSave);
        buttonSave.setOnClickListener(this);
        fileSaveNameEditText = findViewById(R.id.saveTextView);
        fileSaveNameEditText.setText(fileName);
        // Lists the root and sets currentPath to it, so the first screen is the storage root.
        List<DisplayableItem> content = getAllFiles(rootPath);

        // Files and directories are drawn by separate delegates, and both report taps back to this
        // activity through itemClick.
        AdapterDelegatesManager<List<DisplayableItem>> delegatesManager = new AdapterDelegatesManager<>();

        FileItemDelegate fileItemDelegate = new FileItemDelegate(this, this);
        DirectoryItemDelegate directoryItemDelegate = new DirectoryItemDelegate(this, this);

        delegatesManager.addDelegate(fileItemDelegate);
        delegatesManager.addDelegate(directoryItemDelegate);

        adapter = new MainAdapter(content, delegatesManager);
        rvFiles.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        rvFiles.setLayoutManager(layoutManager);
        rvFiles.addItemDecoration(dividerItemDecoration);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_browser, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // currentAction is assigned only in onCreate, so the create item's visibility is fixed for
        // the activity's life: hidden when picking a file, shown when choosing a save folder.
        if (currentAction.equals(AppConfig.ACTION_FILE_PICK)){
            menu.findItem(R.id.action_create).setVisible(false);
        } else {
            menu.findItem(R.id.action_create).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_create:
                View promptsView = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
                AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
                mDialogBuilder.setView(promptsView)
                        .setTitle("Создать папку")
                        .setMessage("Введите имя новой папки")
                        .setPositiveButton(R.string.ok, (dialog, id1) -> {
                            EditText editText = promptsView.findViewById(R.id.folderName);
                            String folderName = editText.getText().toString();
                            // The name is resolved against the folder being shown. mkdirs also
                            // creates any missing parents, so "a/b" makes two levels. An empty
                            // name resolves to currentPath itself, which exists, so the "already
                            // exists" message is shown.
                            File myDir = new File(currentPath + "/" + folderName);
                            String msg = "";
                            if (!myDir.exists()) {
                                if (myDir.mkdirs()) {
                                    // Only a successful create refreshes the list; getAllFiles is
                                    // called with the same folder, so currentPath does not move.
                                    adapter.swapItems(getAllFiles(currentPath));
                                    msg = "Папка с именем " + folderName + " создана";
                                } else {
                                    msg = "Не удалось создать папку ";
                                }
                            } else {
                                msg = "Папка с именем " + folderName + " уже существует";
                            }
                            showMessage(msg);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();

                return true;

            // The up arrow closes the activity without setting a result.
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void showMessage(String message){
        Snackbar
                .make(findViewById(R.id.parent), message, Snackbar.LENGTH_SHORT)
                .show();
    }


    /**
     * Returns directories first, then files whose path ends with fileExt, with each group sorted
     * by its natural order. It also sets currentPath and the toolbar title, so calling it is how
     * the screen navigates.
     */
    public List<DisplayableItem> getAllFiles(File path) {
        Log.d("MyTag", "getAllFiles: path " + path.toString());
        currentPath = path;
        // Cuts the root's length off the front of the path. For a root of /sdcard and a path of
        // /sdcard/docs, this gives "/docs" and the title "Home/docs"; the root itself gives
        // "Home".
        int rootPathLength = rootPath.toString().length();
        String relativePath = path.getAbsolutePath().substring(rootPathLength);
        File[] list = path.listFiles();

        actionBar.setTitle("Home" + relativePath);

        final List<DisplayableItem> dirs = new ArrayList<>();
        final List<DisplayableItem> files = new ArrayList<>();

        // listFiles returns null for an unreadable path or one that is not a directory, and the
        // result is then an empty list.
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    dirs.add(new DirectoryItem(file));
                } else if (file.getPath().endsWith(fileExt)){
                    files.add(new FileItem(file));
                }
            }
            Collections.sort(dirs);
            Collections.sort(files);

            // The directories list doubles as the result, with the files appended after it.
            dirs.addAll(files);
        }
        return dirs;
    }

    @Override
    public void itemClick(DisplayableItem displayableItem, int position) {

        // In dir-pick mode, tapping a file only copies its name into the save box; saving under
        // that name then asks before replacing it.
        if (displayableItem instanceof FileItem) {
            final File file = ((FileItem) displayableItem).getFile();
            String fileName = file.getName();
            if (currentAction.equals(AppConfig.ACTION_FILE_PICK)){
                Log.d("MyTag", "itemClick: path " + file.getAbsolutePath());
                sendResult(fileName);
            }
            else{
                fileSaveNameEditText.setText(fileName);
            }

        } else if (displayableItem instanceof DirectoryItem) {
            // Made absolute so that the prefix cut in getAllFiles and the length check in
            // onBackPressed both work on full paths.
            final File dir = ((DirectoryItem) displayableItem).getFile().getAbsoluteFile();
            adapter.swapItems(getAllFiles(dir));
        }
    }


    @Override
    public void onBackPressed() {
        // Back climbs one folder at a time and only closes the activity once the parent would be
        // shorter than the root.
        File parent = currentPath.getParentFile();

        // Compares only path lengths. For a root of /sdcard (7 characters), leaving /sdcard/a
        // gives a parent of /sdcard (7 ≥ 7) and navigates there, while leaving /sdcard gives "/"
        // (1 < 7) and falls through to the normal back behaviour.
        if (parent != null && (parent.toString().length() >= rootPath.toString().length())) {

            adapter.swapItems(getAllFiles(parent));
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnSave:
                String s = fileSaveNameEditText.getText().toString();
                // Forces the configured extension onto the name. With fileExt ".csv", "plan.txt"
                // becomes "plan.csv", because everything from the last dot onward is replaced, and
                // "plan" becomes "plan.csv".
                int lastDotPosition = s.lastIndexOf(".");
                if (lastDotPosition != -1) {
                    // This local shadows the field, which is why the replacement below reads
                    // this.fileExt.
                    String fileExt = s.substring(lastDotPosition);
                    if (!fileExt.equals("fileExt")){
                        s = s.substring(0,s.length() - fileExt.length()) + this.fileExt;
                    }
                } else {
                    s += fileExt;
                }
                File file = new File(currentPath + "/" + s);
                // An existing file needs confirmation before its path is returned. Cancel only
                // closes the dialog and keeps the browser open.
                if (file.exists()){
                    Log.d("MyTag", "onClick: exist");
                    final String fileName = s;
                    new AlertDialog.Builder(this)
                            .setTitle("Заменить?")
                            .setMessage("Файл с таким именем уже существует")
                            .setPositiveButton(R.string.ok, (dialog, id1) -> {
                                sendResult(fileName);
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    sendResult(s);
                }
                break;
        }
    }

    /**
     * Reuses the launching intent as the result, so the caller gets its own extras back plus
     * "path". The name is joined to currentPath, so currentPath must be the folder the name
     * belongs to.
     */
    private void sendResult(String fileName){
        Intent data = getIntent();
        data.putExtra("path", currentPath + "/" + fileName);
        setResult(RESULT_OK, data);
        finish();
    }

}
