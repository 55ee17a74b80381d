/*
 * Moves the app's database file between app-private storage and outside locations, and unpacks a
 * zip archive into a private folder. Imports copy a source into a staging database, copy that over
 * the live database, then delete the staging file and its journal; backups copy the live database
 * out. Every copyFile overload ends in the Uri-to-Uri one, which opens both ends through the
 * content resolver and copies with file channels. The companion clears the folder first and
 * rejects zip entries that resolve outside it.
 */
package ru.bellania.trainnote.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import ru.bellania.trainnote.database.DBHelper

/**
 * Holds the context used to resolve database paths and open descriptors; copy, import and backup
 * methods report failure by returning false.
 */
class IOUtil(private var context: Context) {
    private fun copyFile(): Boolean {
        // Copies the staging file over the live database through the String-String overload, so
        // both files must already exist or this returns false.
        val checkDb = File(context.getDatabasePath(DBHelper.DATABASE_NEW_NAME).toString())
        val currentDb = File(context.getDatabasePath(DBHelper.DATABASE_NAME).toString())

        return copyFile(checkDb.toString(), currentDb.toString())
    }

    fun copyFile(externalDbPath: String): Boolean {
        val currentDb = File(context.getDatabasePath(DBHelper.DATABASE_NAME).toString())
        return copyFile(externalDbPath, currentDb.toString())
    }

    private fun copyFile(from: Uri, to: String): Boolean {
        val dbFile = File(to)

        // Only this overload creates a missing destination, which lets an import write its staging
        // file fresh each time; if createNewFile returns false, copying still proceeds.
        if (!dbFile.exists()) {
            try {
                if (dbFile.createNewFile()) {
                    Log.d("MyTag","new db file is created")
                }

            } catch (e: IOException) {
                Log.d("MyTag","cant create new db file")
                e.printStackTrace()
                Log.d("MyTag", "current db file is not exists")
                return false
            }
        }

        val to = Uri.fromFile(dbFile)

        return copyFile(from, to)
    }

    private fun copyFile(from: String, to: Uri): Boolean {
        val currentDB = File(from)

        // A missing source gives false before any descriptor is opened; the destination Uri is not
        // checked here.
        if (!currentDB.exists()) {
            return false
        }

        val dbFile = Uri.fromFile(currentDB)

        return copyFile(dbFile, to)
    }

    private fun copyFile(from: Uri, to: Uri): Boolean {
        return try {
            // Both descriptors and both channels sit in use blocks, so they close on success and
            // on failure; open errors such as FileNotFoundException are IOExceptions and turn into
            // false.
            context.contentResolver.openFileDescriptor(from, "r").use { readFileDescriptor ->
                context.contentResolver.openFileDescriptor(to, "w").use { writeFileDescriptor ->
                    val inputChannel = FileInputStream(readFileDescriptor!!.fileDescriptor).channel
                    val outputChannel = FileOutputStream(writeFileDescriptor!!.fileDescriptor).channel

                    inputChannel.use {
                        outputChannel.use {
                            outputChannel.transferFrom(inputChannel, 0, inputChannel.size())
                        }
                    }
                }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("MyTag", "copyFile: ${e.localizedMessage}")

            false
        }
    }

    private fun copyFile(from: String, to: String): Boolean {
        val db = File(from)
        // Unlike the Uri-String overload, this one refuses a missing destination, so
        // backupDatabaseFile(String) needs the target file to exist already.
        if (!db.exists()) {
            return false
        }

        val currentDB = File(to)
        if (!currentDB.exists()) {
            return false
        }

        val input = Uri.fromFile(db)
        val output = Uri.fromFile(currentDB)

        return copyFile(input, output)
    }

    /**
     * If either step fails the method returns false and leaves the staging file in place; the
     * staging file and its -journal sidecar are deleted only after both copies succeed.
     */
    fun importDatabaseFile(uri: Uri): Boolean {
        val checkDb = File(context.getDatabasePath(DBHelper.DATABASE_NEW_NAME).toString())

        if (!copyFile(uri, checkDb.toString())) {
            Log.d("MyTag", "cant create temp db file")
            return false
        }

        if (!copyFile()) {
            Log.d("MyTag", "cant backup db file")
            return false
        }

        checkDb.delete()
        File("${checkDb}-journal").delete()

        return true
    }

    /**
     * Path variant of the import. Like the URI variant, it creates the staging file, which an
     * earlier import has deleted.
     */
    fun importDatabaseFile(dbPath: String): Boolean {
        val checkDb = File(context.getDatabasePath(DBHelper.DATABASE_NEW_NAME).toString())

        if (!copyFile(Uri.fromFile(File(dbPath)), checkDb.toString())) {
            return false
        }

        if (!copyFile()) {
            return false
        }

        checkDb.delete()
        File("${checkDb}-journal").delete()

        return true
    }

    fun backupDatabaseFile(to: String): Boolean {
        if (!isSDCardWritable()) {
            return false
        }

        val currentDb = File(context.getDatabasePath(DBHelper.DATABASE_NAME).toString())
        val destFile = File(to)

        return copyFile(currentDb.toString(), destFile.toString())
    }

    /**
     * The journal is removed first; the result reflects only the main file, so a path that does
     * not exist gives false.
     */
    fun deleteDatabaseBackupFile(backupDatabasePath: String): Boolean {
        val backupDatabase = File(backupDatabasePath)

        File("${backupDatabasePath}-journal").delete()

        return backupDatabase.delete()
    }

    private fun isSDCardWritable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    fun backupDatabaseFile(uri: Uri): Boolean {
        if (!isSDCardWritable()) {
            return false
        }

        val currentDb = File(context.getDatabasePath(DBHelper.DATABASE_NAME).toString())

        return copyFile(currentDb.toString(), uri)
    }

    fun getDatabasePath(): String {
        return context.getDatabasePath(DBHelper.DATABASE_NAME).toString()
    }

    fun createTempFileFromUri(sourceUri: Uri): File {
        val inputStream = context.contentResolver?.openInputStream(sourceUri) ?: throw IOException()
        // createTempFile puts the file in the default temporary directory, adding random
        // characters between the prefix and the .db suffix.
        val tempFile = File.createTempFile("trainbook_database_new.db", ".db")
        val outStream = FileOutputStream(tempFile)

        // Transfer bytes from `inputStream` to `outStream`
        val buf = ByteArray(1024)
        var len: Int
        while (inputStream.read(buf, 0, 1024).also { len = it } > 0) {
            outStream.write(buf, 0, len)
        }
        inputStream.close()
        outStream.close()

        return tempFile
    }

    companion object {
        @JvmStatic
        fun deleteAllFiles(allFiles: Array<File>, filter: String?) {
            // A null filter deletes every entry; otherwise only paths ending with the filter go,
            // e.g. filter ".db" deletes a.db and keeps notes.txt.
            for (file in allFiles) {
                if (filter == null) {
                    file.delete()
                }

                else {
                    if (file.path.endsWith(filter)) {
                        file.delete()
                    }
                }
            }
        }

        @JvmStatic
        fun importEk(context: Context, path: String): String {
            // Old contents are cleared before unpacking so files from an earlier archive do not
            // remain; the returned text is a status message for success or for an IOException.
            val dir = context.getDir(AppConfig.EMAP_FOLDER_NAME, Context.MODE_PRIVATE)
            val unzipPath = dir.path + "/"
            val allFiles = dir.listFiles()
            if (allFiles != null){
                deleteAllFiles(allFiles, null)
            }
            val ekFile = File(path)
            val unzipLocation = File(unzipPath)
            return try {
                unzip(ekFile, unzipLocation)
                "Файл успешно распакован"
            } catch (e: IOException) {
                e.printStackTrace()
                "Ошибка распаковки файла"
            }
        }

        @JvmStatic
        fun importEk(context: Context, uri: Uri): String {
            val dir = context.getDir(AppConfig.EMAP_FOLDER_NAME, Context.MODE_PRIVATE)
            val unzipPath = dir.path + "/"

            // listFiles returns null when the folder cannot be listed, and then nothing is
            // deleted.
            dir.listFiles()?.let { deleteAllFiles(it, null) }

            val unzipLocation = File(unzipPath)
            return try {
                unzip(context = context, zipFileUri = uri, targetDirectory = unzipLocation)
                "Файл успешно распакован"
            } catch (e: IOException) {
                e.printStackTrace()
                "Ошибка распаковки файла"
            }
        }

        @Throws(IOException::class)
        private fun unzip(
            context: Context, zipFileUri: Uri,
            targetDirectory: File
        ) {
            context.getZipInputStream(zipFileUri).use { unzip(it, targetDirectory) }
        }

        @Throws(IOException::class)
        private fun unzip(zipFile: File, targetDirectory: File) {
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use {
                unzip(it, targetDirectory)
            }
        }

        @Throws(IOException::class)
        private fun unzip(zipInputStream: ZipInputStream, targetDirectory: File) {
            val buffer = ByteArray(8192)
            var zipEntry: ZipEntry
            do {
                zipEntry = zipInputStream.nextEntry ?: break
                val file = File(targetDirectory, zipEntry.name)
                // Entries must not escape the target directory
                val targetPath = targetDirectory.canonicalPath
                val filePath = file.canonicalPath
                if (filePath != targetPath && !filePath.startsWith(targetPath + File.separator))
                    throw IOException("Entry is outside of the target directory: " +
                            zipEntry.name)
                // A directory entry creates itself and a file entry its parent, since an archive
                // may list files without their folders.
                val dir = if (zipEntry.isDirectory) file else file.parentFile
                if (dir != null && !dir.isDirectory && !dir.mkdirs())
                    throw FileNotFoundException("Failed to ensure directory: " +
                            dir.absolutePath)
                if (zipEntry.isDirectory) continue
                FileOutputStream(file).use { fos ->
                    var count: Int
                    // read on a ZipInputStream returns -1 at the end of the current entry, so each
                    // file gets only its own bytes.
                    while (zipInputStream.read(buffer).also { count = it } != -1) {
                        fos.write(buffer, 0, count)
                    }
                }
                val time = zipEntry.time
                // ZipEntry.time is -1 when the archive stores no time, so only positive times are
                // applied.
                if (time > 0)
                    file.setLastModified(time)
            } while (true)
        }
    }
}

/**
 * Opens the Uri for reading through the content resolver, and !! throws if no descriptor is
 * returned; the use block in unzip closes the zip stream.
 */
fun Context.getZipInputStream(zipFileUri: Uri) = ZipInputStream(
    BufferedInputStream(
        FileInputStream(
            this.contentResolver.openFileDescriptor(zipFileUri, "r")!!.fileDescriptor
        )
    )
)
