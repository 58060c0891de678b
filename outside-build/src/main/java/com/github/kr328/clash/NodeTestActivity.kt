package com.github.kr328.clash

import android.util.Log

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.design.NodeTestDesign
import com.github.kr328.clash.design.ui.ToastDuration

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

class NodeTestActivity : BaseActivity<NodeTestDesign>() {
    private var testJob: Job? = null

    override suspend fun main() {
        val design = NodeTestDesign(this)
        setContentDesign(design)

        applyToDesign(design)

        // The loop ends once the activity's coroutine scope is cancelled, since isActive then
        // turns false.
        while (isActive) {
            // Handles whichever of the two channels delivers first, one message per iteration.
            select<Unit> {
                events.onReceive {
                    // Events with ordinals 4..7 change the node list, so the design is refreshed
                    if (it.ordinal in 4..7) {
                        applyToDesign(design)
                    }
                }
                design.requests.onReceive {
                    when (it) {
                        NodeTestDesign.Request.Run -> handleStartTap(design)
                        NodeTestDesign.Request.ToggleSort -> {
                            // Sort mode flips between DELAY and SPEED. Each change is stored in
                            // the settings, then the design is redrawn.
                            val next = when (resolveSortMode(design.settings.get())) {
                                NodeTestSortMode.DELAY -> NodeTestSortMode.SPEED
                                NodeTestSortMode.SPEED -> NodeTestSortMode.DELAY
                            }
                            design.settings.put(resolveMergedSettings(next))
                            applyToDesign(design)
                        }
                        NodeTestDesign.Request.ToggleMode -> {
                            val modes = NodeTestScheduleMode.values()
                            val current = resolveMode(design.settings.get())
                            // Advances to the next schedule mode and wraps around. With three
                            // modes, index 2 goes back to 0.
                            val index = (modes.indexOf(current) + 1).mod(modes.size)
                            design.settings.put(resolveMergedSettings(modes[index]))
                            applyToDesign(design)
                        }
                        is NodeTestDesign.Request.SingleTest -> {
                            val name = it.name
                            handleRowTap(design, name)
                        }
                        is NodeTestDesign.Request.RowTap -> {
                            val name = it.name
                            handleRowTap(design, name)
                        }
                        NodeTestDesign.Request.Import -> {
                            // Picks the most recently updated file provider. If there is no file
                            // provider, the fallback template is copied instead.
                            val uuid = Clash.queryProviders()
                                .filter { p -> p.type == Provider.Type.File }
                                .maxByOrNull { p -> p.updatedAt }?.uuid
                            if (uuid != null) {
                                design.showToast("复制节点测速结果到剪贴板，请编辑文件后重新导入", ToastDuration.Long)

                                val rules = design.rules.get()
                                val builder = StringBuilder("# Node Speed Test Results\n\nrules:\n")
                                rules.forEach { rule ->
                                    val pattern = builder
                                        .append("  - ")
                                        .append(rule.pattern.trim())
                                    pattern
                                        .append(if (rule.isInclude) "" else "(),")
                                    // The range is written as first..last. For example, a range of
                                    // 0..500 appends ", 0..500".
                                    builder
                                        .append(',')
                                        .append(' ')
                                        .append(rule.ranges.first)
                                        .append("..")
                                        .append(rule.ranges.last)
                                        .append('\n')
                                }

                                val result = resolveStoredResult(design.settings.get())
                                builder.append("\nresults:\n")

                                // With no stored result, the timestamp is 0, so the header shows
                                // the epoch in the local time zone.
                                val generatedTimestamp = result.value?.timestamp ?: 0L

                                builder
                                    .append("  # Tested at ")
                                    .append(
                                        SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss",
                                            Locale.getDefault()
                                        )
                                            .format(Date(generatedTimestamp))
                                    )
                                    .append('\n')

                                val items = result.value?.items
                                if (items != null) {
                                    val iterator = items.iterator()
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break
                                        }
                                        val item = iterator.next()
                                        val nodeName = item.name
                                        builder
                                            .append("  - name: ")
                                            .append(nodeName)
                                            .append('\n')
                                    }
                                }
                                // Delays are written as their own list after the names, one line
                                // per item, in the same order as the names.
                                builder
                                    .append("  #     delay: ")

                                val resultItems =
                                    result.value?.items?.iterator()
                                if (resultItems != null) {
                                    val iterator = resultItems
                                    while (iterator.hasNext()) {
                                        val item = iterator.next()
                                        val delay = item.delayMs
                                        builder
                                            .append(if (delay == 0) "超时" else "$delay")
                                            .append("ms\n")
                                    }
                                }

                                // Speeds follow the delays, one line per item, in the same item
                                // order.
                                builder.append("  #     speed: ")

                                val downloadSpeedItems = result.value?.items?.iterator()
                                if (downloadSpeedItems != null) {
                                    val iterator = downloadSpeedItems
                                    while (iterator.hasNext()) {
                                        builder.append(formatTableBps(iterator.next().bps)).append('\n')
                                    }
                                }

                                // The clipboard receives the text only after every section has
                                // been built.
                                design.clipboard.put(builder.toString())
                            } else {
                                design.showToast("规则YAML已复制到剪贴板，请编辑后导入", ToastDuration.Long)
                                design.clipboard.put("name: 节点测速\nrules:\n" + BAOBAB_OFFSHORE_RULES_YAML)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The run button toggles: a tap while a test is running cancels it, and a tap when idle starts
     * a full run.
     */
    private fun handleStartTap(design: NodeTestDesign) {
        val running = testJob
        if (running != null) {
            // A tap while a test is running stops it
            running.cancel()
            // Cleared at once so the next tap starts a new run instead of cancelling again.
            testJob = null
            launch {
                design.setTestRunning(false, null)
            }
            return
        }

        // The finally block resets the running state and clears the job whether the run succeeds,
        // fails or is cancelled.
        testJob = launch {
            try {
                runTests(design)
            } catch (e: Exception) {
                Log.e("ClashMetaForAndroid", "NodeTest run failed", e)
                design.showToast(e.message ?: "测试失败", ToastDuration.Long)
            } finally {
                design.setTestRunning(false, null)
                testJob = null
            }
        }
    }

    private fun handleRowTap(design: NodeTestDesign, name: String) {
        val prev = testJob
        // The new job is stored before the old one has finished. cancelAndJoin then waits for the
        // old job's finally to complete before this test starts.
        testJob = launch {
            // The previous test is stopped before the single test starts
            prev?.cancelAndJoin()
            try {
                runSingleTest(design, name)
            } catch (e: Exception) {
                Log.e("ClashMetaForAndroid", "NodeTest single failed", e)
                design.showToast(e.message ?: "测试失败", ToastDuration.Long)
            } finally {
                design.setTestRunning(false, null)
                testJob = null
            }
        }
    }

    /**
     * delayMs is 0 when the node timed out.
     */
    data class StoredItem(val name: String, val delayMs: Int, val bps: Long)

    data class StoredResult(val timestamp: Long, val items: ArrayList<StoredItem>)
}
