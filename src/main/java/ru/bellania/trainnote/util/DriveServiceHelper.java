/*
 * Wraps a Drive client for database backups. getFolderId finds or creates the backup folder, and
 * its id is then passed to queryFiles and createBackup. A backup's file id is what searchFile,
 * updateFile and downloadFile take. Every result is turned into a GoogleDriveFileHolder by
 * toHolder. getFolderId returns null on failure; the other methods pass IOException on to the
 * caller.
 */
package ru.bellania.trainnote.util;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellania.trainnote.activityandfragment.settings.BackupSettingsFragment;
import ru.bellania.trainnote.objectandbehavior.GoogleDriveFileHolder;

/**
 * Synchronous calls to Google Drive for the database backups. The callers run them off the main
 * thread (an executor or a Worker). The backups are kept in the app's folder
 * {@link BackupSettingsFragment#APP_FOLDER_NAME}.
 */
public class DriveServiceHelper {
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * The partial-response field list. toHolder reads these fields, and any field the response
     * leaves out comes back as null.
     */
    private static final String FILE_FIELDS = "id, name, size, modifiedTime";

    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Finds the backup folder and creates it when there is none yet. Returns null when Drive cannot
     * be reached.
     */
    public String getFolderId() {
        try {
            // Matches only folders with exactly this name that are not in the trash, in the user's
            // Drive space.
            FileList result = mDriveService.files().list()
                    .setQ("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '"
                            + BackupSettingsFragment.APP_FOLDER_NAME + "' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(id, name)")
                    .execute();
            // When several folders match, the first one returned is used.
            if (!result.getFiles().isEmpty())
                return result.getFiles().get(0).getId();

            File metadata = new File()
                    .setName(BackupSettingsFragment.APP_FOLDER_NAME)
                    .setMimeType(FOLDER_MIME_TYPE);
            // The new folder is given no parent, so Drive puts it in the root of My Drive.
            return mDriveService.files().create(metadata).setFields("id").execute().getId();
        } catch (IOException e) {
            if (AppConfig.DEBUG) e.printStackTrace();
            return null;
        }
    }

    public List<GoogleDriveFileHolder> queryFiles(String folderId) throws IOException {
        // Lists the direct children of the folder that are not in the trash, with only the fields
        // the holder needs.
        FileList result = mDriveService.files().list()
                .setQ("'" + folderId + "' in parents and trashed = false")
                .setSpaces("drive")
                .setFields("files(" + FILE_FIELDS + ")")
                .execute();
        List<GoogleDriveFileHolder> list = new ArrayList<>();
        for (File file : result.getFiles())
            list.add(toHolder(file));
        return list;
    }

    public void downloadFile(java.io.File target, String fileId) throws IOException {
        // The media bytes stream straight into target, which FileOutputStream creates or
        // truncates. The stream is closed even if the download throws.
        try (OutputStream out = new FileOutputStream(target)) {
            mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
        }
    }

    public GoogleDriveFileHolder createBackup(String folderId, String dbPath) throws IOException {
        java.io.File dbFile = new java.io.File(dbPath);
        // The upload keeps the local database file's name, so repeated backups share a name and
        // differ only by id.
        File metadata = new File()
                .setParents(Collections.singletonList(folderId))
                .setName(dbFile.getName());
        Drive.Files.Create create = mDriveService.files()
                .create(metadata, new FileContent(AppConfig.DB_MIME_TYPE, dbFile))
                .setFields(FILE_FIELDS);
        // One multipart request carries the metadata and the file.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        // Direct upload sends the whole file in one request, with no resumable session.
        return toHolder(create.execute());
    }

    public GoogleDriveFileHolder searchFile(String fileId) throws IOException {
        return toHolder(mDriveService.files().get(fileId).setFields(FILE_FIELDS).execute());
    }

    /**
     * Replaces the content of the file, keeping its id and name.
     */
    public GoogleDriveFileHolder updateFile(String fileId, String dbPath) throws IOException {
        Drive.Files.Update update = mDriveService.files()
                .update(fileId, null, new FileContent(AppConfig.DB_MIME_TYPE, new java.io.File(dbPath)))
                .setFields(FILE_FIELDS);
        update.getMediaHttpUploader().setDirectUploadEnabled(true);
        return toHolder(update.execute());
    }

    private static GoogleDriveFileHolder toHolder(File file) {
        GoogleDriveFileHolder holder = new GoogleDriveFileHolder();
        holder.setId(file.getId());
        holder.setName(file.getName());
        // Size can be missing, for example for folders or native Google files, so it is set only
        // when present.
        if (file.getSize() != null)
            holder.setSize(file.getSize());
        holder.setModifiedTime(file.getModifiedTime());
        return holder;
    }
}
