/*
 * Copies every byte of one content URI into another through this ContentResolver, truncating the
 * target first, and returns the number of bytes copied.
 */
package com.github.kr328.clash.util

import android.content.ContentResolver
import android.net.Uri

import java.io.FileNotFoundException

/**
 * If either stream cannot be opened, this throws FileNotFoundException, and use closes both
 * streams even when the copy throws.
 */
suspend fun ContentResolver.copyContentTo(source: Uri, target: Uri): Long {
    (openInputStream(source) ?: throw FileNotFoundException("$source not found")).use { input ->
        (openOutputStream(target, "rwt") ?: throw FileNotFoundException("$target not found")).use { output ->
            return input.copyTo(output)
        }
    }
}
