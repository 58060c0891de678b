/*
 * Stores subscription profiles in a SQLite table and keeps their downloaded YAML files in the
 * clash directory. create and patch only write rows. commit downloads the source, has the engine
 * verify it, copies it into place and records the quota header, all under one mutex. update runs
 * commit in the background and reports the outcome by broadcast. setActive marks one row active.
 * When ClashService.running is set, both commit and setActive load the new file into the engine. A
 * loop started in init re-downloads profiles whose interval has passed.
 */
package com.github.kr328.clash.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.service.util.getClashDir
import com.github.kr328.clash.service.util.getProfileFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class ProfileManager private constructor(private val context: Context) : IProfileManager {
    companion object {
        /**
         * Reused only while of() is called with the same application context; any other context
         * builds and stores a new manager.
         */
        private var instance: ProfileManager? = null

        // one per process: both services use it
        @Synchronized
        fun of(context: Context): ProfileManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: ProfileManager(context.applicationContext).also { instance = it }
    }

    /**
     * SupervisorJob keeps one failing child, such as the updater loop or a single update, from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes commit, so two downloads never write files or rows at the same time.
     */
    private val lock = Mutex()
    private val db = object : SQLiteOpenHelper(context, "profiles.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Booleans are stored as 0/1 integers, type as the Profile.Type ordinal, and times as
            // epoch milliseconds.
            db.execSQL(
                "CREATE TABLE profiles (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, type INTEGER NOT NULL, " +
                    "source TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 0, interval INTEGER NOT NULL DEFAULT 0, " +
                    "upload INTEGER NOT NULL DEFAULT 0, download INTEGER NOT NULL DEFAULT 0, " +
                    "total INTEGER NOT NULL DEFAULT 0, expire INTEGER NOT NULL DEFAULT 0, " +
                    "updated_at INTEGER NOT NULL DEFAULT 0, imported INTEGER NOT NULL DEFAULT 0, " +
                    "created_at INTEGER NOT NULL)",
            )
        }

        // Does nothing, so a version bump leaves existing tables as they are.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * scope, lock and db are initialized above this block, so the loop can use them from its first
     * pass.
     */
    init {
        // imported profiles with an interval are downloaded again once it has passed
        scope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                // interval is in minutes. An interval of 60 makes a profile due once 60 × 60_000 =
                // 3_600_000 ms have passed since updated_at. Profiles that were never imported, or
                // whose interval is 0, are skipped.
                queryAll().filter { it.imported && it.interval > 0 && now - it.updatedAt >= it.interval * 60_000 }
                    .forEach { update(it.uuid) }
                // Checks once per minute. update only launches the download, so a slow one does
                // not delay the next check.
                delay(60_000)
            }
        }
    }

    /**
     * The column defaults make new rows inactive and not imported, with a zero interval and zero
     * quota.
     */
    override suspend fun create(type: Profile.Type, name: String, source: String): UUID = withContext(Dispatchers.IO) {
        val uuid = UUID.randomUUID()
        db.writableDatabase.insertOrThrow("profiles", null, ContentValues().apply {
            put("uuid", uuid.toString())
            put("name", name)
            put("type", type.ordinal)
            put("source", source)
            put("created_at", System.currentTimeMillis())
        })
        uuid
    }

    /**
     * Changes only the stored fields; the downloaded file stays as it was until the next commit.
     * An unknown uuid updates no row and throws nothing.
     */
    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        write(uuid, ContentValues().apply {
            put("name", name)
            put("source", source)
            put("interval", interval)
        })
    }

    // Downloads the source, checks that the engine loads it, then marks the profile imported.
    override suspend fun commit(uuid: UUID) = lock.withLock {
        // An unknown uuid throws here; update turns that into a failure broadcast.
        val profile = queryByUUID(uuid) ?: throw IllegalArgumentException("profile $uuid not found")
        val (text, info) = download(profile.source)
        // Downloaded to a side file first, so a body the engine rejects never replaces the profile
        // file in use.
        val temp = File(getClashDir(context), "$uuid.download").apply { writeText(text) }
        try {
            // If Clash.verify throws, both the copy and the row update are skipped, so the profile
            // keeps its previous file and imported flag.
            Clash.verify(temp)
            temp.copyTo(getProfileFile(context, uuid), overwrite = true)
        } finally {
            temp.delete()
        }
        write(uuid, ContentValues().apply {
            // Keys missing from the header are stored as 0, overwriting any earlier quota.
            for (key in listOf("upload", "download", "total", "expire")) put(key, info[key] ?: 0L)
            put("updated_at", System.currentTimeMillis())
            put("imported", 1)
        })
        // Uses the active flag read at the start of this commit.
        if (profile.active && ClashService.running) reload(uuid)
    }

    override suspend fun update(uuid: UUID) {
        // Returns as soon as the job is launched, before the download finishes. Callers learn the
        // outcome only from ACTION_PROFILE_UPDATE_COMPLETED or ACTION_PROFILE_UPDATE_FAILED.
        // Exceptions from commit never escape, and the reason extra is null on success.
        scope.launch {
            val reason = runCatching { commit(uuid) }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            broadcast(
                Intent(if (reason == null) Intents.ACTION_PROFILE_UPDATE_COMPLETED else Intents.ACTION_PROFILE_UPDATE_FAILED)
                    .putExtra(Intents.EXTRA_UUID, uuid.toString())
                    .putExtra(Intents.EXTRA_FAIL_REASON, reason),
            )
        }
    }

    /**
     * Removes the row and the file whatever the active flag says. Refusing the active profile is
     * left to callers, as the home screen does.
     */
    override suspend fun delete(uuid: UUID) {
        withContext(Dispatchers.IO) {
            db.writableDatabase.delete("profiles", "uuid = ?", arrayOf(uuid.toString()))
            getProfileFile(context, uuid).delete()
        }
    }

    /**
     * uuid is the primary key, so at most one row matches.
     */
    override suspend fun queryByUUID(uuid: UUID): Profile? =
        query("uuid = ?", arrayOf(uuid.toString())).firstOrNull()

    override suspend fun queryAll(): List<Profile> = query(null, null)

    /**
     * setActive keeps at most one row at 1, so this returns that row or null.
     */
    override suspend fun queryActive(): Profile? = query("active = 1", null).firstOrNull()

    override suspend fun setActive(profile: Profile) {
        withContext(Dispatchers.IO) {
            db.writableDatabase.apply {
                // Both updates run in one transaction, so a reader never sees two active rows in
                // between. A uuid that matches no row leaves no profile active.
                beginTransaction()
                try {
                    update("profiles", ContentValues().apply { put("active", 0) }, null, null)
                    update("profiles", ContentValues().apply { put("active", 1) }, "uuid = ?", arrayOf(profile.uuid.toString()))
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
        }
        // Sent after the transaction ends, so receivers that query the active profile see the new
        // one.
        broadcast(Intent(Intents.ACTION_PROFILE_CHANGED))
        // Uses the imported flag of the passed Profile, not a fresh read of the row.
        if (ClashService.running && profile.imported) reload(profile.uuid)
    }

    /**
     * Loads the file into the engine on the calling thread, then announces the uuid with the same
     * broadcast ClashService sends after its first load.
     */
    private fun reload(uuid: UUID) {
        Clash.load(getProfileFile(context, uuid))
        broadcast(Intent(Intents.ACTION_PROFILE_LOADED).putExtra(Intents.EXTRA_UUID, uuid.toString()))
    }

    private fun broadcast(intent: Intent) = context.sendBroadcast(intent.setPackage(context.packageName))

    /**
     * update() returns a row count, which is dropped so callers get Unit.
     */
    private suspend fun write(uuid: UUID, values: ContentValues) = withContext(Dispatchers.IO) {
        db.writableDatabase.update("profiles", values, "uuid = ?", arrayOf(uuid.toString()))
        Unit
    }

    private suspend fun query(selection: String?, args: Array<String>?): List<Profile> = withContext(Dispatchers.IO) {
        // Sorted by created_at, so lists come out oldest first. use closes the cursor even if
        // mapping throws.
        db.readableDatabase.query("profiles", null, selection, args, null, null, "created_at").use { c ->
            List(c.count) { c.moveToPosition(it); c.toProfile() }
        }
    }

    /**
     * Columns are read by name, so their order in the table does not matter. type maps back
     * through the enum ordinal.
     */
    private fun Cursor.toProfile(): Profile {
        fun long(name: String) = getLong(getColumnIndexOrThrow(name))
        fun string(name: String) = getString(getColumnIndexOrThrow(name))
        return Profile(
            UUID.fromString(string("uuid")), string("name"), Profile.Type.values()[long("type").toInt()],
            string("source"), long("active") != 0L, long("interval"), long("upload"), long("download"),
            long("total"), long("expire"), long("updated_at"), long("imported") != 0L,
        )
    }

    // The body and the subscription-userinfo header ("upload=1; download=2; total=3; expire=4").
    private fun download(source: String): Pair<String, Map<String, Long>> {
        // https gives an HttpsURLConnection, which passes this cast; other schemes throw
        // ClassCastException here, and commit passes it on.
        val conn = URL(source).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            // Reading responseCode performs the request. Any status outside 2xx becomes the
            // failure reason, for example "HTTP 500 from " followed by the source.
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode} from $source")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // "upload=536870912; download=536870912; total=10737418240; expire=1893499200" gives
            // four entries. Keys are trimmed and lowercased. Values are parsed as doubles and
            // truncated, so "1.5e3" becomes 1500. Parts without '=' or with non-numeric values are
            // dropped, and a missing header gives an empty map.
            val info = conn.getHeaderField("subscription-userinfo").orEmpty().split(";").mapNotNull {
                val (key, value) = it.split("=", limit = 2).takeIf { p -> p.size == 2 } ?: return@mapNotNull null
                value.trim().toDoubleOrNull()?.let { v -> key.trim().lowercase() to v.toLong() }
            }.toMap()
            return text to info
        } finally {
            // Runs on both the success path and the failure path.
            conn.disconnect()
        }
    }
}
