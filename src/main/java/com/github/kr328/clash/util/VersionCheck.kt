package com.github.kr328.clash.util

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Regex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The update listing is fetched on the IO dispatcher and scanned for release APK names. The
 * highest version and the timestamp that follows its name are returned as a Remote. A network
 * error, a non-2xx status or a page with no matching name gives null.
 */
object VersionCheck {
    val filenameRegex =
        Regex("""flyer-(\d+)\.(\d+)-alpha-arm64-v8a-release\.apk""")

    data class Remote(
        val major: Int,
        val minor: Int,
        val displayName: String,
        val downloadUrl: String,
        val modifiedDate: String?,
    )

    suspend fun fetchLatest(): Remote? = withContext(Dispatchers.IO) {
        val body = try {
            val conn = URL("https://updates.example/").openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 8000
                setRequestProperty("User-Agent", "Flyer-Android/UpdateCheck")
            }
            try {
                val code = conn.responseCode
                // The finally block still disconnects when this early return is taken.
                if (code !in 200..299) return@withContext null
                conn.inputStream.bufferedReader().use(BufferedReader::readText)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            return@withContext null
        }

        // Picks the highest listed version, then the date that follows its file name.
        val matches = filenameRegex.findAll(body).toList()
        if (matches.isEmpty()) return@withContext null
        // Versions are ranked as major*10000+minor, so 1.12 scores 10012 and beats 1.9 at 10009.
        val best = matches.maxBy { it.groupValues[1].toInt() * 10000 + it.groupValues[2].toInt() }
        val name = best.value
        val major = best.groupValues[1].toInt()
        val minor = best.groupValues[2].toInt()
        // The escaped name matches literally, and the lazy gap takes the first timestamp found
        // within 2048 characters after that name.
        val dateMatch = Regex(
            Regex.escape(name) + """.{0,2048}?(\d{2}/\d{2}/\d{4} \d{1,2}:\d{2}:\d{2} [AP]M)""",
            RegexOption.DOT_MATCHES_ALL,
        ).find(body)
        val modified = dateMatch?.groupValues?.getOrNull(1)
        // The download link is the listing URL followed by the matched file name.
        Remote(major, minor, "$major.$minor", "https://updates.example/" + name, modified)
    }
}
