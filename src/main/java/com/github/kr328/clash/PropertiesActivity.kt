/*
 * Loads one profile by the uuid in the intent and fills the design with its name, source and
 * interval. A save request patches those fields and commits them in one profile call, closing the
 * screen on success. On failure it writes the loaded values back and shows the error. The
 * processing state stays on for the whole attempt.
 */
package com.github.kr328.clash

import com.github.kr328.clash.common.util.uuid
import com.github.kr328.clash.design.PropertiesDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.util.withProfile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

// Edits a profile's name, URL and update interval; saving imports it.
class PropertiesActivity : BaseActivity<PropertiesDesign>() {
    override suspend fun main() {
        // A missing uuid extra or an unknown profile closes the screen and ends main() at once.
        val uuid = intent.uuid ?: return finish()
        val profile = withProfile { queryByUUID(uuid) } ?: return finish()
        val design = PropertiesDesign(this)

        setContentDesign(design)
        design.setProfile(profile.name, profile.source, profile.interval)

        while (isActive) {
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive {
                    when (it) {
                        PropertiesDesign.Request.Save -> {
                            design.setProcessing(true)
                            try {
                                withProfile {
                                    patch(uuid, design.name, design.url, design.interval)
                                    commit(uuid)
                                }
                                finish()
                            } catch (e: Exception) {
                                // a refused save leaves the profile as it was
                                withProfile { patch(uuid, profile.name, profile.source, profile.interval) }
                                // Shows the exception's message, or its class name when the
                                // message is null.
                                design.showToast(e.message ?: e.javaClass.simpleName, ToastDuration.Long)
                            } finally {
                                design.setProcessing(false)
                            }
                        }
                    }
                }
            }
        }
    }
}
