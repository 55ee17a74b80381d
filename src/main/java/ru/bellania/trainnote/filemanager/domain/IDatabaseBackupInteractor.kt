package ru.bellania.trainnote.filemanager.domain

import android.net.Uri

/**
 * Contract for creating a database backup and restoring from it through callbacks.
 */
interface IDatabaseBackupInteractor {
    fun createDbBackup(destUri: Uri, onCompleteListener: DatabaseBackupInteractor.OnCompleteListener)
    fun restoreDbFrom(sourceUri: Uri, onCompleteListener: DatabaseBackupInteractor.OnCompleteListener)
}
