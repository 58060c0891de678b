/*
 * Runs the settings hub screen: after installing the design it loops forever, sending each design
 * request to another activity, a browser intent, or one of two dialogs built here. The version
 * dialog compares the installed version's major and minor numbers with VersionCheck.fetchLatest
 * and offers retry or an update link. The DNS picker builds its rows with dnsPresetLabels and
 * finds the checked row with dnsPresetIndex. It keeps the choice under "dns_choice" in the
 * "flyer_bootstrap" preferences and applies it through withClash override calls. Auto mode tests
 * presets either through running proxy nodes or plain HTTP, and the node path rolls DNS back when
 * no preset passes.
 */
package com.github.kr328.clash

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.design.SettingsDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.DnsCandidates
import com.github.kr328.clash.util.VersionCheck
import com.github.kr328.clash.util.withClash
import io.flyer.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity<SettingsDesign>() {
    override suspend fun main() {
        val design = SettingsDesign(this)

        setContentDesign(design)

        // Started with "open_dns_picker": show the DNS preset picker right away.
        if (intent.getBooleanExtra("open_dns_picker", false)) {
            // showDnsPresetDialog returns right after show(), so the request loop below still
            // starts while the picker is open.
            showDnsPresetDialog()
        }

        while (isActive) {
            // select takes whichever channel delivers first; activity events are received and
            // ignored, so only design requests do any work.
            select<Unit> {
                events.onReceive {
                }
                design.requests.onReceive {
                    when (it) {
                        SettingsDesign.Request.OpenAppSettings ->
                            startActivity(AppSettingsActivity::class.intent)
                        SettingsDesign.Request.OpenNetworkSettings ->
                            startActivity(NetworkSettingsActivity::class.intent)
                        SettingsDesign.Request.OpenOverrideSettings ->
                            startActivity(OverrideSettingsActivity::class.intent)
                        SettingsDesign.Request.OpenMetaFeatureSettings ->
                            startActivity(MetaFeatureSettingsActivity::class.intent)
                        SettingsDesign.Request.OpenSmartOptimize ->
                            startActivity(SmartOptimizeActivity::class.intent)
                        SettingsDesign.Request.OpenUsage ->
                            startActivity(UsageActivity::class.intent)
                        SettingsDesign.Request.OpenRules ->
                            startActivity(RulesActivity::class.intent)
                        SettingsDesign.Request.OpenCoLong -> {
                            // IDN.toASCII 延迟到按钮点击时再执行，不在初始化阶段跑
                            val domain = java.net.IDN.toASCII("示例") + ".example"
                            val url = android.net.Uri.parse("https://" + domain)
                            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, url))
                        }
                        SettingsDesign.Request.OpenNodeTestPage ->
                            startActivity(NodeTestActivity::class.intent)
                        SettingsDesign.Request.OpenDnsSettings ->
                            showDnsPresetDialog()
                        SettingsDesign.Request.OpenVersionDialog ->
                            showVersionDialog()
                        SettingsDesign.Request.OpenMessageCenter ->
                            startActivity(MessageCenterActivity::class.intent)
                    }
                }
            }
        }
    }

    private fun showVersionDialog() {
        // AppCompatDialog whose whole window is the custom version layout.
        val binding = com.github.kr328.clash.design.databinding.DesignVersionDialogBinding
            .inflate(layoutInflater)

        val dialog = androidx.appcompat.app.AppCompatDialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)
        // setLayout gives the window 88% of the screen width, truncated to whole pixels: a 1080 px
        // wide screen yields 950 px, while the height wraps the content.
        dialog.window?.apply {
            // Transparent window background behind the custom layout.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Inset the dialog from screen edges (~88% width).
            setLayout(
                (resources.displayMetrics.widthPixels * 0.88f).toInt(),
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(android.view.Gravity.CENTER)
        }

        // Read installed version so we can render it in the dialog
        var curDisplay = "1.0"
        // If the package lookup throws or versionName is null, "1.0" stays as both the shown and
        // the compared version.
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            curDisplay = pi.versionName ?: curDisplay
        } catch (e: Exception) {}
        // Only the first two dot-separated parts are compared, and missing or non-numeric parts
        // count as 0: "2.5.1" gives 2 and 5, "2" gives 2 and 0.
        val parts = curDisplay.split(".")
        val curMajor = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val curMinor = parts.getOrNull(1)?.toIntOrNull() ?: 0

        binding.versionTitle.text = getString(
            R.string.version_dialog_title,
            "V$curDisplay"
        )

        // The news button opens a fixed page in an external viewer and leaves the dialog open.
        binding.newsButton.setOnClickListener {
            val uri = android.net.Uri.parse("https://news.example/?s=app")
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri))
        }

        // runCheck resets the status area to "checking" synchronously, then
        // fetches the latest version in a coroutine and shows either the new
        // version with an update button, "already latest", or a failure with
        // a retry button.
        fun runCheck() {
            binding.statusText.text = getString(
                R.string.version_checking
            )
            binding.updateButton.visibility = android.view.View.GONE
            binding.retryButton.visibility = android.view.View.GONE

            launch {
                val latest = VersionCheck.fetchLatest()
                // A null result counts as a failed check, and only then does the retry button come
                // back.
                if (latest == null) {
                    binding.statusText.text = getString(
                        R.string.version_check_failed
                    )
                    binding.retryButton.visibility = android.view.View.VISIBLE
                    return@launch
                }

                // Patch numbers are ignored: installed 1.4 against latest 1.5 or 2.0 is newer,
                // while 1.4.9 against installed 1.4.2 reports already latest.
                val isNewer = latest.major > curMajor ||
                    (latest.major == curMajor && latest.minor > curMinor)

                if (isNewer) {
                    // The modified date is appended on its own line only when fetchLatest supplied
                    // one.
                    val msg = getString(
                        R.string.version_new_found,
                        latest.displayName
                    ) + (latest.modifiedDate?.let { "\n$it" } ?: "")
                    binding.statusText.text = msg
                    binding.updateButton.visibility = android.view.View.VISIBLE
                    // The listener is set anew on each successful check; it opens the store
                    // listing for this package name and then closes the dialog.
                    binding.updateButton.setOnClickListener {
                        startActivity(
                            android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + packageName
                                )
                            )
                        )
                        dialog.dismiss()
                    }
                } else {
                    binding.statusText.text = getString(
                        R.string.version_already_latest
                    )
                }
            }
        }

        // Retry runs the whole check again, which hides both buttons before the new fetch starts.
        binding.retryButton.setOnClickListener { runCheck() }

        // Kick off the first check before showing
        runCheck()

        // runCheck has already set the status to "checking" and hidden the buttons, so the dialog
        // never appears with stale status.
        dialog.show()
    }

    private fun showDnsPresetDialog() {
        val labels = dnsPresetLabels()
        val prefs = getSharedPreferences("flyer_bootstrap", MODE_PRIVATE)
        val saved = prefs.getString("dns_choice", "default")
        // A saved label that matches no preset, or the default "default", checks row 0.
        val checked = dnsPresetIndex(saved)
        // picked starts at the checked row, so pressing OK without touching the list applies the
        // current choice again; Cancel applies nothing.
        var picked = checked
        AlertDialog.Builder(this)
            .setTitle(R.string.dns_preset_select_title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { _, which ->
                picked = which
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                applyDnsChoice(picked)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // 0 clears the DNS override, 1 picks a working preset automatically,
    // anything else applies the matching preset from DnsCandidates.ALL.
    private fun applyDnsChoice(which: Int) {
        // The fixed choices and the presets are remembered here; auto remembers the preset it
        // found.
        if (which != 1) {
            // Row indices past the two fixed rows map to DnsCandidates.ALL[which - 2], so row 2
            // stores the label of ALL[0].
            getSharedPreferences("flyer_bootstrap", MODE_PRIVATE).edit()
                .putString("dns_choice", if (which == 0) "default" else DnsCandidates.ALL[which - 2].label).apply()
        }
        when (which) {
            // Clearing enable, nameServer and fallback in the persistent override and patching it
            // back removes this screen's DNS settings.
            0 -> launch {
                withClash {
                    val o = queryOverride(Clash.OverrideSlot.Persist)
                    o.dns.enable = null
                    o.dns.nameServer = null
                    o.dns.fallback = null
                    patchOverride(Clash.OverrideSlot.Persist, o)
                }
                design?.showToast(
                    getString(
                        R.string.dns_preset_applied,
                        getString(R.string.dns_preset_default),
                    ),
                    ToastDuration.Long,
                )
            }
            1 -> {
                val prefs = getSharedPreferences("flyer_bootstrap", MODE_PRIVATE)
                // The preferences object is captured before the coroutine so the found preset's
                // label can be saved after probing.
                launch {
                    // Without a network connection every candidate would fail,
                    // so report that instead of probing.
                    if (!isDeviceOnline(this@SettingsActivity)) {
                        design?.showToast(
                            getString(R.string.test_and_pick_no_network),
                            ToastDuration.Long,
                        )
                        return@launch
                    }

                    design?.showToast(
                        getString(R.string.dns_probing),
                        ToastDuration.Long,
                    )

                    // With the core running, presets are judged by proxy tests through real nodes;
                    // otherwise pickFastest ranks them with plain HTTP probes and only the winner
                    // is applied.
                    val best = if (Remote.broadcasts.clashRunning) {
                        findWorkingDnsByNodes()
                    } else {
                        DnsCandidates.pickFastest { doh ->
                            DnsCandidates.probeHttp(doh)
                        }?.also { applyDnsServer(it.doh) }
                    }
                    if (best != null) {
                        // The found preset's label is stored, not "auto", so reopening the picker
                        // checks that preset's row.
                        prefs.edit().putString("dns_choice", best.label).apply()
                        design?.showToast(
                            getString(R.string.dns_auto_picked, best.label),
                            ToastDuration.Long,
                        )
                    } else {
                        design?.showToast(
                            getString(R.string.dns_probe_failed),
                            ToastDuration.Long,
                        )
                    }
                }
            }
            else -> {
                // The preset is read before launching, so an index outside ALL throws on the
                // calling thread instead of inside the coroutine.
                val opt = DnsCandidates.ALL[which - 2]
                launch {
                    applyDnsServer(opt.doh)
                    design?.showToast(
                        getString(R.string.dns_preset_applied, opt.label),
                        ToastDuration.Long,
                    )
                }
            }
        }
    }

    private suspend fun findWorkingDnsByNodes(): DnsCandidates.Option? {
        // First: collect candidate real-proxy names from the proxy groups, skipping built-in policies
        val reserved = setOf("DIRECT", "REJECT", "REJECT-DROP", "PASS", "COMPATIBLE", "GLOBAL")
        // Names come from every proxy group, including ones that are not selectable, with built-in
        // policies and duplicates removed.
        val pool: List<String> = withClash {
            queryProxyGroupNames(excludeNotSelectable = false)
                .asSequence()
                .flatMap { g ->
                    queryProxyGroup(g, ProxySort.Default).proxies.asSequence().map { it.name }
                }
                .filter { it !in reserved }
                .distinct()
                .toList()
        }
        if (pool.isEmpty()) return null
        // At most eight random nodes are tested per preset; a pool of three tests all three.
        val candidates = pool.shuffled().take(8)

        // Snapshot current DNS so it can be restored if every preset fails.
        val originalDns = withClash { readDns() }
        // found stays false unless a preset passes, and the finally block reads it to decide
        // whether to restore the snapshot.
        var found = false
        try {
            // Try each preset: apply DNS, wait 2.5s for the new config to take
            // effect, then probe candidates in parallel.
            // Pass if at least half of candidates reply.
            for (opt in DnsCandidates.ALL.take(4)) {
                // Each preset replaces the previous one in turn; the pause after it lets the core
                // start using the new config before nodes are tested.
                applyDnsServer(opt.doh)
                delay(2500)
                val ok = coroutineScope {
                    candidates.map { target ->
                        async(Dispatchers.IO) {
                            try {
                                // A proxy test passes only when the returned delay lies in
                                // 1..32767; zero, a negative value or an exception counts as a
                                // failure for that node.
                                withClash { urlTestProxy(3000, target, "http://www.gstatic.com/generate_204") }.toInt() in 1..32767
                            } catch (e: Exception) {
                                false
                            }
                        }
                    }.awaitAll().count { it }
                }
                // Passing needs at least half the nodes: 4 of 8, or 3 of 5 since 6 >= 5. found is
                // set before the return, so the finally block keeps the passing preset applied.
                if (ok * 2 >= candidates.size) return opt.also { found = true }
            }
        } finally {
            // Every preset failed probe, or the search was cancelled: roll back to the override
            // that was present before we started.
            if (!found) withContext(NonCancellable) { withClash { restoreDns(originalDns) } }
        }
        // Reached only after the first four presets fail; the finally block has already restored
        // the original DNS.
        return null
    }

    // Points the persistent DNS override at the given DoH server.
    private suspend fun applyDnsServer(doh: String) {
        withClash { setDnsServer(doh) }
    }
}

// The DNS picker's rows; the network settings screen labels the stored choice with them too.
internal fun Context.dnsPresetLabels(): List<String> = listOf(
    getString(R.string.dns_preset_default),
    getString(R.string.dns_preset_auto),
) + DnsCandidates.ALL.map { it.label }

/**
 * Inverts the row order of dnsPresetLabels: "default" gives 0, "auto" gives 1, a preset label
 * gives its position plus 2 (the label of ALL[1] gives 3), and null or an unknown label gives 0.
 */
internal fun dnsPresetIndex(saved: String?): Int = when (saved) {
    "default" -> 0
    "auto" -> 1
    else -> DnsCandidates.ALL
        .indexOfFirst { it.label == saved }
        .let { if (it < 0) 0 else it + 2 }
}
