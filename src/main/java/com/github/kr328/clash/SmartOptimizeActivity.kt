/*
 * Shows the learned domains sorted and lets the user remove one, clear all, or flip the toggle.
 * Each action writes storage on the IO dispatcher, then calls reloadCore. Remove and clear-all
 * then recreate the activity, so the list is read again from SmartAccel.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.design.SmartOptimizeDesign
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.SmartAccel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * 加速仓详情页：列出已学习的域名，本页只管增删 + 总开关 + 重载核心。
 * 总开关/域名增删 → 写 pref/文件 → reload 核生效，不碰 systemProxy。
 */
class SmartOptimizeActivity : BaseActivity<SmartOptimizeDesign>() {
    override suspend fun main() {
        val design = SmartOptimizeDesign(
            this,
            SmartAccel.learned(this).sorted(),
            onToggleChanged = { enabled -> launch { applyToggle(enabled) } },
            onRemove = { domain ->
                launch {
                    withContext(Dispatchers.IO) {
                        val set = SmartAccel.learned(this@SmartOptimizeActivity).toMutableSet()
                        // A write happens only if the domain was present, but reload and recreate
                        // still run either way.
                        if (set.remove(domain)) SmartAccel.setLearned(this@SmartOptimizeActivity, set)
                    }
                    reloadCore()
                    recreate()
                }
            },
            onClearAll = {
                launch {
                    withContext(Dispatchers.IO) {
                        SmartAccel.setLearned(this@SmartOptimizeActivity, emptySet())
                    }
                    reloadCore()
                    recreate()
                }
            },
        )
        setContentDesign(design)
        while (isActive) {
            // Values from either channel are discarded; the loop only keeps main suspended until
            // its scope is cancelled.
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive { }
            }
        }
    }

    private suspend fun applyToggle(enabled: Boolean) {
        withContext(Dispatchers.IO) {
            if (enabled) {
                // 开启：按当前列表（重新）写智能加速规则文件
                SmartAccel.writeRulesFile(this@SmartOptimizeActivity, SmartAccel.learned(this@SmartOptimizeActivity))
            } else {
                // 关闭：清空规则文件，随后 reload
                runCatching {
                    // A failed write is swallowed, and reloadCore still runs with whatever the
                    // file holds.
                    File(clashDir, "smart_direct.txt").writeText("")
                }
            }
        }
        reloadCore()
    }

    /** reload 核让新规则生效；只动核心配置，不碰 systemProxy。 */
    private suspend fun reloadCore() {
        try {
            // Re-applies the Persist override exactly as read, so its content stays the same; any
            // failure is ignored.
            withClash { patchOverride(Clash.OverrideSlot.Persist, queryOverride(Clash.OverrideSlot.Persist)) }
        } catch (_: Throwable) {}
    }
}
