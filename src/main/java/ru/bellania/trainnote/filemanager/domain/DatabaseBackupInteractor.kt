/*
 * Backs up and restores the app database through the given IOUtil, and reports the outcome through
 * OnCompleteListener callbacks instead of return values. A restore copies the source to a
 * temporary file and checks it before importing anything.
 */
package ru.bellania.trainnote.filemanager.domain

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import ru.bellania.trainnote.database.DBHelper
import ru.bellania.trainnote.util.IOUtil

class DatabaseBackupInteractor(private val databaseBackupRepository: IOUtil) :
    IDatabaseBackupInteractor {

    override fun createDbBackup(destUri: Uri, onCompleteListener: OnCompleteListener) {
        if (databaseBackupRepository.backupDatabaseFile(destUri)) {
            onCompleteListener.onSuccess()
        } else {
            onCompleteListener.onError("Ошибка при сохранении базы данных")
        }
    }

    /**
     * Compares the installed database version with the version of the incoming file. A file that
     * lacks a required table, or has a higher version, is rejected: with the current version at 5,
     * an import at 6 fails, while 4 or 5 is imported. A SQLiteException from either open ends with
     * a generic open error; other exceptions are not caught here.
     */
    override fun restoreDbFrom(sourceUri: Uri, onCompleteListener: OnCompleteListener) {
        try {
            val database = SQLiteDatabase.openDatabase(
                databaseBackupRepository.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY
            )
            val versionCode = database.version
            database.close()
            val tempFile = databaseBackupRepository.createTempFileFromUri(sourceUri)
            val importedDb = openDatabaseFromFile(tempFile.path)
            val importedSchema = checkDbSchema(importedDb)
            val importedVersion = importedDb.version
            importedDb.close()

            if (importedSchema) {
                if (importedVersion > versionCode) {
                    onCompleteListener.onError("Ошибка! Версия импортируемой БД выше текущей")
                } else {
                    val importedDbUri = Uri.fromFile(tempFile)
                    if (databaseBackupRepository.importDatabaseFile(importedDbUri)) {
                        onCompleteListener.onSuccess()
                    } else {
                        onCompleteListener.onError("Ошибка импорта базы данных")
                    }
                }
            } else {
                onCompleteListener.onError("Ошибка! Файл не является базой данных приложения")
            }
        } catch (e: SQLiteException) {
            onCompleteListener.onError("Ошибка при открытии базы данных")
        }
    }

    private fun openDatabaseFromFile(dbPath: String): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * Returns false at the first table in DBHelper.updatableTable that has no entry in
     * sqlite_master; if the list is empty, the check passes.
     */
    private fun checkDbSchema(databaseForImport: SQLiteDatabase): Boolean {
        for (tblName in DBHelper.updatableTable) {
            val cursor = databaseForImport.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='$tblName'", null
            )
            if (cursor.count <= 0) {
                cursor.close()
                return false
            }
            cursor.close()
        }
        return true
    }

    interface OnCompleteListener {
        fun onError(message: String?)
        fun onSuccess()
    }
}
