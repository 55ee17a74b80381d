package ru.bellania.trainnote.util

import android.content.Context
import android.net.Uri

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.util.zip.ZipInputStream

/**
 * Throws NullPointerException if the resolver returns no descriptor. The caller must close the
 * stream.
 */
fun Context.getZipInputStream(zipFileUri: Uri) = ZipInputStream(
    BufferedInputStream(
        FileInputStream(
            this.contentResolver.openFileDescriptor(zipFileUri, "r")!!.fileDescriptor
        )
    )
)
