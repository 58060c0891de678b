/*
 * Both functions create the directories they return into, so callers can write files at once.
 */
package com.github.kr328.clash.service.util

import android.content.Context
import java.io.File

fun getClashDir(context: Context): File = File(context.filesDir, "clash").apply { mkdirs() }

fun getProfileFile(context: Context, uuid: java.util.UUID): File =
    File(getClashDir(context), "profiles/$uuid.yaml").apply { parentFile?.mkdirs() }
