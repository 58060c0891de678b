/*
 * Shows one entry summarising the stored DNS choice; tapping it opens the settings screen with its
 * DNS picker requested and closes this one.
 */
package com.github.kr328.clash

import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.design.SettingsCommonDesign
import com.github.kr328.clash.design.preference.clickable
import io.flyer.client.R
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

// Network settings: the DNS server choice, made in the settings screen's DNS picker.
class NetworkSettingsActivity : BaseActivity<SettingsCommonDesign>() {
    override suspend fun main() {
        // A missing choice reads as "default"; the choice is read only once, when the screen is
        // built.
        val choice = getSharedPreferences("flyer_bootstrap", MODE_PRIVATE).getString("dns_choice", "default")
        val design = SettingsCommonDesign(this) {
            clickable(title = R.string.dns_preset_select_title) {
                // the label the DNS picker shows for the stored choice
                summary = dnsPresetLabels()[dnsPresetIndex(choice)]
                clicked {
                    startActivity(SettingsActivity::class.intent.putExtra("open_dns_picker", true))
                    // Because this screen closes here, a new choice is read afresh the next time
                    // it opens rather than shown stale.
                    finish()
                }
            }
        }

        setContentDesign(design)

        while (isActive) {
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive { }
            }
        }
    }
}
