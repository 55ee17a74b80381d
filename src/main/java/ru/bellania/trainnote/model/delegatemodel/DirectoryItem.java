package ru.bellania.trainnote.model.delegatemodel;

import java.io.File;

/**
 * A folder row of the file browser. Items sort by folder name.
 */
public class DirectoryItem implements DisplayableItem {
    private final File file;

    public DirectoryItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    /**
     * Rows are told apart by their path, so a folder change redraws every row.
     */
    @Override
    public long getId() {
        // Two different paths can hash alike, which would give two rows the same id.
        return file.getAbsolutePath().hashCode();
    }

    @Override
    public int compareTo(DisplayableItem another) {
        // The cast assumes only folders are compared with folders. Names compare without regard to
        // case.
        return getName().compareToIgnoreCase(((DirectoryItem) another).getName());
    }
}
