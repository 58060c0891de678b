/*
 * Reads a usage snapshot from usage_current.json in the Clash directory on the IO dispatcher and
 * turns each app and domain entry into a display label with a size and share-of-total string. It
 * then hands both lists to UsageDesign. A missing file or any read or parse failure gives an empty
 * snapshot marked not running. App keys are resolved to installed app labels through the package
 * manager, and the raw key is kept when that fails.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.UsageDesign
import com.github.kr328.clash.service.util.getClashDir
import com.github.kr328.clash.util.UsageItem
import com.github.kr328.clash.util.UsageSnapshot

import io.flyer.client.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.select

import org.json.JSONArray
import org.json.JSONObject

class UsageActivity : BaseActivity<UsageDesign>() {
    override suspend fun main() {
        val snap = withContext(Dispatchers.IO) {
            runCatching {
                val dir = getClashDir(this@UsageActivity)
                val f = File(dir, "usage_current.json")
                // return@withContext leaves the whole IO block, so a missing file skips parsing
                // and yields the same empty snapshot as the failure fallback.
                if (!f.exists()) return@withContext UsageSnapshot(false, emptyList(), emptyList())
                val j = JSONObject(f.readText())
                val running = j.optBoolean("running", false)

                // A missing "key" becomes an empty string and a missing "bytes" becomes 0. A
                // non-object element makes getJSONObject throw, which runCatching turns into the
                // empty snapshot.
                fun readItems(arr: JSONArray?): List<UsageItem> {
                    if (arr == null) return emptyList()
                    val out = ArrayList<UsageItem>(arr.length())
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        out.add(
                            UsageItem(
                                key = o.optString("key", ""),
                                bytes = o.optLong("bytes", 0L)
                            )
                        )
                    }
                    return out
                }

                val apps = readItems(j.optJSONArray("apps"))
                val domains = readItems(j.optJSONArray("domains"))

                UsageSnapshot(running, apps, domains)
            }.getOrDefault(UsageSnapshot(false, emptyList(), emptyList()))
        }

        // snap.running chooses between the current-session and last-session title strings.
        val title = getString(
            if (snap.running) R.string.usage_session_current else R.string.usage_session_last
        )

        // Formats a size together with its percentage of denom. A denom below 1 is treated as 1,
        // so a list whose total is zero never divides by zero.
        fun fmt(bytes: Long, denom: Long): String {
            val safeDenom = if (denom < 1L) 1L else denom
            val pct = 100.0 * bytes / safeDenom.toDouble()

            // Shares of 10% and above drop the decimal, so 2500 of 10000 bytes gives "25%", while
            // 50 of 10000 gives "0.5%".
            val pctTxt = when {
                pct >= 10.0 -> String.format("%.0f%%", pct)
                else -> String.format("%.1f%%", pct)
            }

            val sizeTxt = when {
                bytes <= 0L -> "0 B"
                else -> {
                    val units = arrayOf("B", "KB", "MB", "GB", "TB")
                    var v = bytes.toDouble()
                    var i = 0
                    // Divides by 1024 until the value is below 1024 or TB is reached. For example,
                    // 1536 bytes gives "1.5 KB", and 500 bytes stays "500 B" with no decimal.
                    // Anything past 1024 TB keeps the TB unit with a larger number.
                    while (v >= 1024.0 && i < units.lastIndex) {
                        v /= 1024.0
                        i++
                    }
                    if (i == 0) "${v.toInt()} ${units[i]}" else String.format("%.1f %s", v, units[i])
                }
            }

            return "$sizeTxt · $pctTxt"
        }

        // Each list uses its own total as the denominator, so app shares and domain shares each
        // add up to about 100% independently.
        val appTotal = snap.apps.sumOf { it.bytes }
        val domTotal = snap.domains.sumOf { it.bytes }

        val apps = snap.apps.map { item ->
            var displayName = item.key
            try {
                // A key of the form "uid:<number>" is labelled through the first package that
                // shares that uid. Any other key is treated as a package name. A non-numeric uid,
                // or a uid with no packages, keeps the raw key.
                if (item.key.startsWith("uid:")) {
                    val uid = item.key.removePrefix("uid:").toIntOrNull()
                    if (uid != null) {
                        val packages = packageManager.getPackagesForUid(uid)
                        val pkgName = packages?.firstOrNull()
                        if (pkgName != null) {
                            val info = packageManager.getApplicationInfo(pkgName, 0)
                            displayName = packageManager.getApplicationLabel(info).toString()
                        }
                    }
                } else {
                    val info = packageManager.getApplicationInfo(item.key, 0)
                    displayName = packageManager.getApplicationLabel(info).toString()
                }
            } catch (e: Exception) {
                // Fall back to the raw key when the app label can't be resolved
            }
            displayName to fmt(item.bytes, appTotal)
        }

        val domains = snap.domains.map { item ->
            item.key to fmt(item.bytes, domTotal)
        }

        val design = UsageDesign(this, title, apps, domains, { recreate() })

        setContentDesign(design)

        // Events and requests are received and ignored until the coroutine is cancelled; the
        // refresh callback reads the file again.
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    return@onReceive
                }
                design.requests.onReceive {
                    return@onReceive
                }
            }
        }
    }
}
