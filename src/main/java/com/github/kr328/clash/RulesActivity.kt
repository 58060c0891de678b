/*
 * Shows the stored custom rules and per-app rules from RulesStore as rows and lets the user add,
 * edit or remove them through dialogs. The rows are built once in main. Each dialog hands its
 * store change to mutate, which writes the change on the IO dispatcher, has the core apply the
 * persisted override again, and then recreates the activity so main rebuilds the rows from fresh
 * store data. Custom input passes invalidReason before anything is written.
 */
package com.github.kr328.clash

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.design.RulesDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.util.RulesStore
import com.github.kr328.clash.util.withClash
import io.flyer.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class RulesActivity : BaseActivity<RulesDesign>() {

    override suspend fun main() {
        val design = RulesDesign(
            context = this,
            customRows = RulesStore.customRules(this).map {
                RulesDesign.CustomRow(
                    id = "${it.kind.name}\u0001${it.value}",
                    value = it.value,
                    detail = "${getString(
                        when (it.kind) {
                            RulesStore.Kind.KEYWORD -> R.string.rule_kind_keyword
                            RulesStore.Kind.DOMAIN -> R.string.rule_kind_domain
                            RulesStore.Kind.IP -> R.string.rule_kind_ip
                        }
                    )} · ${getString(
                        when (it.action) {
                            RulesStore.Action.PROXY -> R.string.rule_action_proxy
                            else -> R.string.rule_action_direct
                        }
                    )}",
                )
            },
            appRows = RulesStore.appRules(this).map {
                RulesDesign.AppRow(
                    pkg = it.pkg,
                    label = appLabel(it.pkg),
                    detail = getString(
                        when (it.action) {
                            RulesStore.Action.PROXY -> R.string.rule_action_proxy
                            else -> R.string.rule_action_direct
                        }
                    ),
                )
            },
            onAddCustom = { showCustomDialog(null) },
            onEditCustom = { row ->
                val parts = row.id.split("\u0001")
                val rule = if (parts.size == 2) {
                    RulesStore.customRules(this).firstOrNull {
                        it.kind.name == parts[0] && it.value == parts[1]
                    }
                } else null

                showCustomDialog(rule)
            },
            onAddApp = { launch { pickApp() } },
            onEditApp = { row -> showAppActionDialog(row.pkg, appLabel(row.pkg)) },
        )

        setContentDesign(design)

        // Receives and drops activity events and design requests until the coroutine is cancelled,
        // which keeps main suspended while the dialogs do the work.
        while (isActive) {
            select<Unit> {
                events.onReceive {}
                design.requests.onReceive {}
            }
        }
    }

    fun appLabel(pkg: String): CharSequence {
        return try {
            // If the package is missing or the lookup throws, the raw package name is shown
            // instead.
            packageManager.getApplicationInfo(pkg, 0).loadLabel(packageManager)
        } catch (e: Throwable) {
            pkg
        }
    }

    /**
     * The store write, the core reload and recreate run strictly in that order, so the recreated
     * screen reads the rules as already changed.
     */
    fun mutate(block: () -> Unit) {
        launch(Dispatchers.IO) {
            block()
            reloadCore()
            withContext(Dispatchers.Main) { recreate() }
        }
    }

    private suspend fun reloadCore() {
        try {
            withClash {
                // Reads the persisted override and patches it back as read, which is how this
                // method asks the core to reload. Any failure is swallowed, so mutate still
                // recreates the screen.
                patchOverride(Clash.OverrideSlot.Persist, queryOverride(Clash.OverrideSlot.Persist))
            }
        } catch (e: Throwable) {
            // Reload failures are ignored.
        }
    }

    private suspend fun pickApp() {
        val packages = withContext(Dispatchers.IO) {
            // Drops this app's own package, entries without applicationInfo and apps with
            // FLAG_SYSTEM, then sorts by label text.
            packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
                .asSequence()
                .filter { it.packageName != packageName && it.applicationInfo != null }
                .filter { (it.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                .map {
                    it.packageName to it.applicationInfo!!.loadLabel(packageManager)
                }
                .sortedBy { it.second.toString() }
                .toList()
        }

        // With no candidate apps, no dialog is shown.
        if (packages.isEmpty()) return

        // The item index maps to packages in the same sorted order as the labels, and a picked app
        // starts with a PROXY rule.
        AlertDialog.Builder(this)
            .setTitle(R.string.rules_add_app)
            .setItems(packages.map { it.second.toString() }.toTypedArray()) { _, which ->
                mutate { RulesStore.setAppRule(this, packages[which].first, RulesStore.Action.PROXY) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun showAppActionDialog(pkg: String, label: CharSequence) {
        val options = arrayOf(
            getString(R.string.rule_action_proxy),
            getString(R.string.rule_action_direct),
            getString(R.string.rules_app_remove),
        )

        AlertDialog.Builder(this)
            .setTitle(label)
            .setItems(options) { _, which ->
                // A null action removes the app rule.
                val action = when (which) {
                    // Indexes follow the options array: 0 is proxy, 1 is direct, and 2 (remove)
                    // gives null.
                    0 -> RulesStore.Action.PROXY
                    1 -> RulesStore.Action.DIRECT
                    else -> null
                }

                mutate { RulesStore.setAppRule(this, pkg, action) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun showCustomDialog(rule: RulesStore.CustomRule?) {
        val view = layoutInflater.inflate(R.layout.dialog_rule_edit, null)

        val value = view.findViewById<EditText>(R.id.valueInput).apply {
            setText(rule?.value ?: "")
        }

        // A new rule starts as DOMAIN with PROXY, since a null rule falls to the else branches.
        view.findViewById<RadioGroup>(R.id.kindGroup).check(
            when (rule?.kind) {
                RulesStore.Kind.KEYWORD -> R.id.kindKeyword
                RulesStore.Kind.IP -> R.id.kindIp
                else -> R.id.kindDomain
            },
        )

        view.findViewById<RadioGroup>(R.id.actionGroup).check(
            when (rule?.action) {
                RulesStore.Action.DIRECT -> R.id.actionDirect
                else -> R.id.actionProxy
            },
        )

        val builder = AlertDialog.Builder(this)
            .setTitle(if (rule == null) R.string.rules_add_custom else R.string.rules_edit_custom)
            .setView(view)
            .setPositiveButton(R.string.rules_save, null)
            .setNegativeButton(R.string.cancel, null)

        if (rule != null) {
            // Delete is offered only when an existing rule is being edited.
            builder.setNeutralButton(R.string.delete) { _, _ ->
                mutate { RulesStore.removeCustomRule(this, rule) }
            }
        }

        val dialog = builder.create()
        // The save listener is set after the dialog is shown, which replaces the button's
        // automatic dismiss, so invalid input leaves the dialog open with a toast.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val kind = when (view.findViewById<RadioGroup>(R.id.kindGroup).checkedRadioButtonId) {
                    R.id.kindKeyword -> RulesStore.Kind.KEYWORD
                    R.id.kindIp -> RulesStore.Kind.IP
                    else -> RulesStore.Kind.DOMAIN
                }

                val entered = value.text.toString().trim()
                val problem = invalidReason(entered, kind)
                if (problem != null) {
                    val message = getString(problem)
                    // The toast is shown only when design is a RulesDesign; otherwise the input is
                    // rejected with no message.
                    launch { (design as? RulesDesign)?.showToast(message, ToastDuration.Long) }
                } else {
                    val action = when (view.findViewById<RadioGroup>(R.id.actionGroup).checkedRadioButtonId) {
                        R.id.actionDirect -> RulesStore.Action.DIRECT
                        else -> RulesStore.Action.PROXY
                    }

                    dialog.dismiss()
                    mutate {
                        // An edit removes the old rule and adds the new one inside a single mutate
                        // block, so only one reload and recreate follow.
                        if (rule != null) {
                            RulesStore.removeCustomRule(this, rule)
                        }

                        RulesStore.addCustomRule(this, RulesStore.CustomRule(kind, entered, action))
                    }
                }
            }
        }

        dialog.show()
    }

    private fun invalidReason(value: String, kind: RulesStore.Kind): Int? {
        // Returns a string resource id describing the first problem found, or null when the value
        // is accepted.
        if (value.isEmpty()) {
            return R.string.rule_invalid_empty
        }

        // Commas, whitespace and control characters below 0x20 are rejected for every kind.
        if (value.any { it == ',' || it.isWhitespace() || it.code < 0x20 }) {
            return R.string.rule_invalid_chars
        }

        return when (kind) {
            RulesStore.Kind.IP ->
                R.string.rule_invalid_ip.takeIf { !isValidIp(value) }

            // A domain needs an inner dot: "example.com" passes, while "localhost", ".com" and
            // "com." are rejected.
            RulesStore.Kind.DOMAIN ->
                R.string.rule_invalid_domain.takeIf { !value.contains('.') || value.startsWith('.') || value.endsWith('.') }

            RulesStore.Kind.KEYWORD ->
                null
        }
    }

    private fun isValidIp(value: String): Boolean {
        val slash = value.indexOf('/')
        val address = if (slash >= 0) value.substring(0, slash) else value
        val isV6 = ':' in address

        if (slash >= 0) {
            val prefix = value.substring(slash + 1).toIntOrNull() ?: return false
            if (prefix < 0 || prefix > if (isV6) 128 else 32) return false
        }

        return if (isV6) {
            // Any colon marks IPv6. The address may hold only hex digits and colons, must be at
            // least two characters, and may contain at most one "::", as in "fe80::1".
            address.length >= 2 && address.all { it == ':' || it.digitToIntOrNull(16) != null } &&
                address.split("::").size <= 2
        } else {
            val parts = address.split('.')
            parts.size == 4 && parts.all {
                val number = it.toIntOrNull() ?: return@all false
                number in 0..255 && (it.length == 1 || it[0] != '0')
            }
        }
    }
}
