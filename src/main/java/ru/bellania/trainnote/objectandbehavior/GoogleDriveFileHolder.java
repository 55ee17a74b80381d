/*
 * Plain holder of a Drive file's id, name, size and modification time. Nothing here fills or
 * checks it, so unset fields stay null or 0.
 */
package ru.bellania.trainnote.objectandbehavior;

import com.google.api.client.util.DateTime;

/**
 * A backup file on Google Drive as the backup screen and the worker read it.
 */
public class GoogleDriveFileHolder {
    private String id;
    private String name;
    private long size;
    /**
     * Kept as the Google API client's DateTime, with no conversion.
     */
    private DateTime modifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
