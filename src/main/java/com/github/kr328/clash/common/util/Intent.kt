/*
 * Builds explicit intents for app classes and carries a UUID as its string form. A missing extra
 * reads as null, while a malformed one makes UUID.fromString throw.
 */
package com.github.kr328.clash.common.util

import android.content.ComponentName
import android.content.Intent
import java.util.UUID
import kotlin.reflect.KClass

private const val EXTRA_UUID = "uuid"

val KClass<*>.intent: Intent
    get() = Intent().setComponent(ComponentName("io.flyer.client", java.name))

fun Intent.setUUID(uuid: UUID): Intent = putExtra(EXTRA_UUID, uuid.toString())

val Intent.uuid: UUID?
    get() = getStringExtra(EXTRA_UUID)?.let(UUID::fromString)
