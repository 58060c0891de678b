/*
 * Drives the home screen: a banner with connection state, forwarded traffic or quota and the
 * current proxy, and one list area that shows either proxy nodes with live latency probes or
 * subscriptions. Each suspend setter switches to the main dispatcher and then updates private
 * state or bound views, and the banner setters all end in refreshBanner. Both list renderers share
 * homeSignature, homeNodeRows, homeNodeListKey and homeTestJob. Each computes a signature and
 * returns early if the content is unchanged. Otherwise it cancels running probes, clears the rows
 * and rebuilds, so node and subscription lists replace each other in the same container. Node rows
 * get crossfading backgrounds so that a selection-only change can animate in place instead of
 * rebuilding.
 */
package com.github.kr328.clash.design

import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.TransitionDrawable
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.design.databinding.DesignMainBinding
import com.github.kr328.clash.design.util.Flags
import com.github.kr328.clash.design.util.getRoot
import com.github.kr328.clash.design.util.resolveThemedColor
import io.flyer.client.R
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class MainDesign(context: MainActivity) : Design<MainDesign.Request>(context) {

    /**
     * Actions the screen can request through the generic Design parameter.
     */
    enum class Request {
        ToggleStatus,
        OpenSettings,
        TestAndPickFastest
    }

    /**
     * A delayMs outside 1..32767 counts as unknown. renderNodeList shows such a node as testing
     * and probes it.
     */
    data class NodeInfo(val name: String, val delayMs: Int, val groups: List<String>)

    /**
     * uuid, active and name all go into the list signature, so a change to any of them rebuilds
     * the subscription list.
     */
    data class SubscriptionInfo(val uuid: UUID, val name: String, val active: Boolean)

    // Banner state; refreshBanner() derives the banner texts from these.
    private var stateRemainingFmt = ""
    private var stateForwardedFmt = ""
    private var stateExpireFmt = ""
    private var stateRunning = false
    private var stateHasQuota = false

    /**
     * Inflated without attaching to the parent; the root property hands this view out.
     */
    val binding = DesignMainBinding
        .inflate(LayoutInflater.from(context), context.getRoot(), false)

    private val colorPrimary = context.resolveThemedColor(R.attr.colorPrimary)
    private val colorGray = context.resolveThemedColor(R.attr.colorClashStopped)

    // Rows currently shown in the home node list, keyed by node name.
    private val homeNodeRows = mutableMapOf<String, View>()

    // Signature of what the home list currently shows; an unchanged signature skips the rebuild.
    private var homeSignature: String? = null

    // Node names of the built node list, used to detect selection-only changes.
    private var homeNodeListKey: String? = null

    // Which row was last selected, so only the old and new active rows are animated.
    private var homeSelectedName: String? = null

    /**
     * Parent job of the latency probes for the latest node list. Every rebuild cancels it first,
     * so probes from an older list stop.
     */
    private var homeTestJob: Job? = null

    override val root: View
        get() = binding.root

    init {
        // Exposes this object to the layout's binding expressions.
        binding.self = this

        binding.testProgress = 0

        // Show the banner in its initial state right away.
        refreshBanner()
    }

    /**
     * Both transitions run together for 280 ms on an ease curve. It must be called before the
     * views change, because beginDelayedTransition records the current layout as the starting
     * state.
     */
    private fun beginHomeMorph() {
        val t = TransitionSet()
        t.setOrdering(TransitionSet.ORDERING_TOGETHER)
        t.addTransition(ChangeBounds())
        t.addTransition(Fade())
        t.setDuration(280)
        t.setInterpolator(PathInterpolator(0.4f, 0f, 0.2f, 1f))
        TransitionManager.beginDelayedTransition(binding.homeContent, t)
    }

    /**
     * A null text hides the empty-state label. Non-null text shows it with that text.
     */
    private fun setHomeEmpty(text: String?) {
        binding.homeEmpty.visibility = if (text == null) View.GONE else View.VISIBLE
        if (text != null) {
            binding.homeEmpty.text = text
        }
    }

    /**
     * Moves a row between the selected and unselected look: background crossfade,
     * check mark fade and text colors.
     */
    private fun animateNodeSelection(
        nameOn: Int, nameOff: Int, subOn: Int, subOff: Int, name: String?, selected: Boolean,
    ) {
        // A null name means there was no previous selection, so there is nothing to animate.
        if (name == null) return
        val row = homeNodeRows[name] ?: return
        (row.background as? TransitionDrawable)?.apply {
            // startTransition fades to the selected layer and reverseTransition fades back, both
            // over 220 ms.
            if (selected) startTransition(220) else reverseTransition(220)
        }
        val check = row.findViewById<View>(R.id.checkMark)
        if (selected) {
            check?.let {
                it.alpha = 0f
                it.visibility = View.VISIBLE
                it.animate().alpha(1f).setDuration(200).start()
            }
        } else {
            // Fades out, then hides the view and resets alpha to 1, so the view is fully opaque
            // whenever it is shown again without animation.
            check?.let { view ->
                view.animate()?.alpha(0f)?.setDuration(160)
                    ?.withEndAction {
                        view.visibility = View.GONE
                        view.alpha = 1f
                    }?.start()
            }
        }
        row.findViewById<TextView>(R.id.nameView)?.setTextColor(
            if (selected) nameOn else nameOff,
        )
        row.findViewById<TextView>(R.id.subView)?.setTextColor(
            if (selected) subOn else subOff,
        )
    }

    /**
     * Priority is running, then known quota, then idle. Because formatBytes never returns an empty
     * string, the running dash appears only before the first setForwardedBytes call.
     */
    fun refreshBanner() {
        val state: String
        val big: String
        val sub: String
        when {
            stateRunning -> {
                state = context.getString(R.string.home_connected)
                big = if (stateForwardedFmt.isNotEmpty()) stateForwardedFmt else "\u2014"
                sub = context.getString(R.string.home_forwarded_hint)
            }
            stateHasQuota -> {
                state = context.getString(R.string.home_disconnected)
                big = stateRemainingFmt
                // A known expiry is put into the formatted string; otherwise a generic quota hint
                // is shown.
                sub = if (stateExpireFmt.isNotEmpty()) context.getString(R.string.home_quota_expire, stateExpireFmt)
                    else context.getString(R.string.home_quota_hint)
            }
            else -> {
                state = context.getString(R.string.home_disconnected)
                big = "\u2014"
                sub = context.getString(R.string.tap_to_start)
            }
        }
        binding.bannerStatus = state
        binding.bannerBig = big
        binding.bannerSub = sub
        binding.connected = stateRunning
    }

    /**
     * Stopping resets both the bound progress and the ring level, so a later test starts from an
     * empty ring.
     */
    suspend fun setTestRunning(running: Boolean, status: String?): Unit = withContext(Dispatchers.Main) {
        binding.testRunning = running
        if (!running) {
            binding.testProgress = 0
            // Reset the progress ring so a finished test leaves no arc behind.
            val ring = (binding.smartPickRow.background as? LayerDrawable)?.findDrawableByLayerId(R.id.progress)
            ring?.setLevel(0)
        }
    }

    suspend fun setClashRunning(running: Boolean): Unit = withContext(Dispatchers.Main) {
        stateRunning = running
        refreshBanner()
    }

    suspend fun setMode(mode: TunnelState.Mode): Unit = withContext(Dispatchers.Main) {
    }

    suspend fun setForwardedBytes(bytes: Long): Unit = withContext(Dispatchers.Main) {
        stateForwardedFmt = formatBytes(bytes)
        refreshBanner()
    }

    // Binary units, two decimals above bytes.
    private fun formatBytes(bytes: Long): String {
        // Zero and negative counts both give "0 B".
        if (bytes <= 0L) return "0 B"
        val units = arrayOf("B", "KiB", "MiB", "GiB", "TiB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides until the value is below 1024 or the unit is TiB. For example, 1536 gives 1.50
        // KiB and 5,000,000 gives 4.77 MiB, while larger values stay in TiB.
        while (value >= 1024.0 && unit < 4) {
            value /= 1024.0
            unit++
        }
        // Plain bytes print as an integer. "%.2f" formats with the default locale, so the decimal
        // separator can differ.
        return if (unit == 0) "${value.toInt()} ${units[unit]}" else "%.2f %s".format(value, units[unit])
    }

    suspend fun setCurrentProxy(name: String?): Unit = withContext(Dispatchers.Main) {
        val flagView = binding.bannerFlag
        val nodeView = binding.bannerNode

        // Null and empty names both hide the flag and show the "none" text.
        if (!name.isNullOrEmpty()) {
            // Flags.resolve gives a drawable id and the label to display. An id of 0 means there
            // is no flag to show.
            val (resId, cleanName) = Flags.resolve(context, name)

            if (resId != 0) {
                flagView.setImageResource(resId)
                flagView.visibility = View.VISIBLE
            } else {
                flagView.visibility = View.GONE
            }
            nodeView.text = cleanName
        } else {
            flagView.visibility = View.GONE
            nodeView.text = context.getString(R.string.current_node_none)
        }
    }

    suspend fun setProfileName(name: String?): Unit = withContext(Dispatchers.Main) {
    }

    suspend fun setTestProgress(percent: Int): Unit = withContext(Dispatchers.Main) {
        // Only the upper bound is clamped, so a negative percent passes through unchanged.
        val clamped = percent.coerceAtMost(100)
        binding.testProgress = clamped
        // The Smart-pick row's background is a LayerDrawable whose progress layer is driven by level.
        val row = binding.smartPickRow
        val bg = row.background as? LayerDrawable ?: return@withContext
        val prog = bg.findDrawableByLayerId(R.id.progress) ?: return@withContext
        // Drawable levels run from 0 to 10000, so percent × 100 fills the ring; 37% becomes level
        // 3700.
        prog.setLevel(clamped * 100)
        row.invalidate()
    }

    suspend fun setHasProviders(has: Boolean): Unit = withContext(Dispatchers.Main) {
    }

    /**
     * Fill the quota banner state from a subscription's traffic info.
     * A null remaining value means no quota is known.
     */
    suspend fun setTrafficQuota(expire: String?, remaining: String?, percent: Int): Unit =
        withContext(Dispatchers.Main) {
            stateExpireFmt = expire ?: ""
            // Only remaining decides whether the banner is in quota mode. The expiry text is kept
            // either way but is shown only in that mode.
            val hasData = remaining != null
            stateHasQuota = hasData
            stateRemainingFmt = remaining ?: ""
            refreshBanner()
        }

    /**
     * Rebuild the home node list and probe the latency of nodes without a
     * known delay (all nodes when forceRetest is set), at most six at a time.
     */
    suspend fun renderNodeList(
        nodes: List<NodeInfo>, activeName: String?, forceRetest: Boolean,
        emptyText: String?, onSelect: (NodeInfo) -> Unit,
        tester: suspend (NodeInfo) -> Int,
    ): Unit = withContext(Dispatchers.Main) {
        // Ordered list of names; reordering the nodes changes it.
        val nodesFp = nodes.joinToString(",") { it.name }
        // The key includes the active name, so a selection change alone alters the signature.
        val key = "N|${activeName ?: ""}|$nodesFp"
        if (!forceRetest && key == homeSignature) return@withContext
        val previous = homeSignature
        homeSignature = key
        // Example: nodes A,B with the active node moving from A to B. The key differs but nodesFp
        // matches, so A animates off and B on, and running probes continue.
        if (!forceRetest && homeNodeListKey == nodesFp && homeNodeRows.isNotEmpty()) {
            // Same rows, only the selection moved: animate the old and new active rows.
            if (homeSelectedName != activeName) {
                val oldName = homeSelectedName
                homeSelectedName = activeName
                val nameOn = ContextCompat.getColor(context, R.color.md_on_primary_container)
                // Alpha 176 of 255 dims the status line of the selected row.
                val subOn = ColorUtils.setAlphaComponent(nameOn, 176)
                val nameOff = ContextCompat.getColor(context, R.color.md_on_surface)
                val subOff = ContextCompat.getColor(context, R.color.md_on_surface_variant)
                animateNodeSelection(nameOn, nameOff, subOn, subOff, oldName, false)
                animateNodeSelection(nameOn, nameOff, subOn, subOff, activeName, true)
            }
            return@withContext
        }
        // The morph runs only when replacing different earlier content. A first render and a
        // forced retest rebuild without it.
        if (previous != null && previous != key && !forceRetest) {
            beginHomeMorph()
        }
        binding.smartPickRow.visibility = View.VISIBLE
        // Stops probes of the old list before their rows are removed.
        homeTestJob?.cancel()
        val container = binding.homeList
        container.removeAllViews()
        homeNodeRows.clear()
        // Reset here so that a build ending early on an empty list cannot enable the
        // selection-only path on the next call.
        homeNodeListKey = null

        if (nodes.isEmpty()) {
            setHomeEmpty(emptyText)
            return@withContext
        }
        setHomeEmpty(null)

        val subOff = ContextCompat.getColor(context, R.color.md_on_surface_variant)
        // Alpha 153 of 255 dims the "dead" badge.
        val deadColor = ColorUtils.setAlphaComponent(subOff, 153)
        // These maps belong to this build only. renderStatus captures them, so probe results reach
        // only rows from the same build.
        val nameViews = HashMap<String, TextView>()
        val subViews = HashMap<String, TextView>()
        val delayViews = HashMap<String, TextView>()
        val nameOn = ContextCompat.getColor(context, R.color.md_on_primary_container)
        val subOn = ColorUtils.setAlphaComponent(nameOn, 176)
        val nameOff = ContextCompat.getColor(context, R.color.md_on_surface)

        // Show a node's status line and latency badge: testing, tiered latency, or unreachable.
        fun renderStatus(name: String, delayMs: Int, testing: Boolean) {
            // An unknown name is ignored.
            val nameLine = nameViews[name] ?: return
            val subLine = subViews[name] ?: return
            val delayLine = delayViews[name] ?: return
            if (testing) {
                nameLine.alpha = 0.9f
                subLine.text = context.getString(R.string.node_testing)
                delayLine.visibility = View.INVISIBLE
            } else if (delayMs in 1 until 32768) {
                nameLine.alpha = 1f
                subLine.text = when {
                    delayMs <= 80 -> context.getString(R.string.node_tier_instant)
                    delayMs <= 150 -> context.getString(R.string.node_tier_smooth)
                    delayMs <= 250 -> context.getString(R.string.node_tier_ok)
                    else -> context.getString(R.string.node_tier_slow)
                }
                delayLine.visibility = View.VISIBLE
                delayLine.text = "$delayMs ms"
                delayLine.setTextColor(
                    when {
                        delayMs <= 150 -> -15550330
                        delayMs <= 250 -> -1012736
                        else -> -1550068
                    },
                )
            } else {
                nameLine.alpha = 0.45f
                subLine.text = context.getString(R.string.node_unreachable)
                delayLine.visibility = View.VISIBLE
                delayLine.text = context.getString(R.string.node_dead)
                delayLine.setTextColor(deadColor)
            }
        }

        nodes.forEach { node ->
            val row = LayoutInflater.from(context)
                .inflate(R.layout.component_node_row, container, false)
            // Matched by raw name. Duplicate names overwrite each other's map entries, so only the
            // last such row receives status updates.
            val isActive = node.name == activeName

            // Crossfading background so a later selection change can animate.
            // mutate: the XML drawables share state between rows otherwise.
            val bgFrom = ContextCompat.getDrawable(context, R.drawable.bg_node_row)!!.mutate()
            val bgTo = ContextCompat.getDrawable(context, R.drawable.bg_node_row_selected)!!.mutate()
            // Cross-fade fades the plain layer out while the selected layer fades in, instead of
            // drawing one over the other.
            val bgTransit = TransitionDrawable(arrayOf(bgFrom, bgTo))
            bgTransit.isCrossFadeEnabled = true
            row.background = bgTransit
            if (isActive) {
                // A duration of 0 jumps straight to the selected layer for the initial state.
                bgTransit.startTransition(0)
            }
            row.findViewById<View>(R.id.checkMark)?.apply {
                visibility = if (isActive) View.VISIBLE else View.GONE
            }

            val nameLine = row.findViewById<TextView>(R.id.nameView)
            val subLine = row.findViewById<TextView>(R.id.subView)
            val delayLine = row.findViewById<TextView>(R.id.delayView)
            val flagView = row.findViewById<ImageView>(R.id.flagView)
            // The cleaned label is shown, but all maps stay keyed by the raw node name.
            val (resId, label) = Flags.resolve(context, node.name)
            if (resId != 0) {
                flagView.setImageResource(resId)
                flagView.visibility = View.VISIBLE
            } else {
                flagView.visibility = View.GONE
            }
            nameLine.text = label
            if (isActive) {
                nameLine.setTextColor(nameOn)
                subLine.setTextColor(subOn)
            } else {
                nameLine.setTextColor(nameOff)
                subLine.setTextColor(subOff)
            }
            subLine.visibility = View.VISIBLE

            nameViews[node.name] = nameLine
            subViews[node.name] = subLine
            delayViews[node.name] = delayLine
            homeNodeRows[node.name] = row

            // Nodes without a usable delay (or all of them on a forced retest) start as "testing".
            var startDelay = node.delayMs
            // A forced retest marks every row as testing, whatever delay it already had.
            val testing = forceRetest || startDelay !in 1 until 32768
            if (forceRetest) {
                startDelay = 0
            }
            renderStatus(node.name, startDelay, testing)

            // Only reports the choice. The highlight moves when the caller renders again with the
            // new activeName.
            row.setOnClickListener { onSelect(node) }
            container.addView(row)
        }

        // Set only after every row exists, which enables the selection-only path on later calls.
        homeNodeListKey = nodesFp
        homeSelectedName = activeName

        // Same test as in the row loop, so exactly the rows shown as testing are probed.
        val toTest = if (forceRetest) nodes else nodes.filter { it.delayMs !in 1 until 32768 }
        // Limits concurrent tester calls to six.
        val sem = Semaphore(6)
        // This job is a child of the withContext scope, so renderNodeList does not return until
        // every probe has finished or the job is cancelled.
        homeTestJob = launch(Dispatchers.IO) {
            delay(220)
            for (node in toTest) {
                launch {
                    sem.withPermit {
                        // Any exception from the tester becomes -1 and renders as unreachable.
                        val ms = try {
                            tester(node)
                        } catch (e: Exception) {
                            -1
                        }
                        // View updates go back to the main thread.
                        withContext(Dispatchers.Main) {
                            renderStatus(node.name, ms, false)
                        }
                    }
                }
            }
        }
    }

    suspend fun renderSubscriptionList(
        subs: List<SubscriptionInfo>,
        emptyText: String?,
        onSelect: (SubscriptionInfo) -> Unit,
        onDelete: (SubscriptionInfo) -> Unit,
    ): Unit = withContext(Dispatchers.Main) {
        // Built from uuid, active flag and name in order. The "S|" prefix never matches a node
        // key, so switching list types always rebuilds.
        val key = "S|" + subs.joinToString(",") { sub ->
            "${sub.uuid}:${sub.active}:${sub.name}"
        }
        // There is no forced path here; an identical list does nothing.
        if (key == homeSignature) return@withContext
        val previous = homeSignature
        homeSignature = key
        if (previous != null && previous != key) {
            beginHomeMorph()
        }
        // Latency picking applies only to nodes, so its row is hidden.
        binding.smartPickRow.visibility = View.GONE
        homeTestJob?.cancel()
        val container = binding.homeList
        container.removeAllViews()
        homeNodeRows.clear()
        homeNodeListKey = null
        // homeNodeRows stays empty for subscriptions, so a following node render always fully
        // rebuilds.
        homeSelectedName = null

        if (subs.isEmpty()) {
            setHomeEmpty(emptyText)
            return@withContext
        }
        setHomeEmpty(null)

        subs.forEach { sub ->
            // Same row layout as the node list.
            val row = LayoutInflater.from(context)
                .inflate(R.layout.component_node_row, container, false)
            // Static background on the inner row. No crossfade is set up because subscription rows
            // never animate selection.
            row.findViewById<View>(R.id.nodeRow)?.apply {
                setBackgroundResource(if (sub.active) R.drawable.bg_node_row_selected else R.drawable.bg_node_row)
            }
            row.findViewById<View>(R.id.checkMark)?.apply {
                visibility = if (sub.active) View.VISIBLE else View.GONE
            }
            row.findViewById<TextView>(R.id.nameView)?.apply {
                text = sub.name
                if (sub.active) {
                    // Inactive rows keep the layout's default name color.
                    setTextColor(ContextCompat.getColor(context, R.color.md_on_primary_container))
                }
            }
            // Subscriptions have no status or latency line.
            row.findViewById<View>(R.id.subView)?.visibility = View.GONE
            row.findViewById<TextView>(R.id.delayView)?.visibility = View.GONE

            row.setOnClickListener {
                onSelect(sub)
            }
            // Long-press opens a dialog to confirm deletion.
            row.setOnLongClickListener {
                // Deletion goes only through onDelete after confirmation. This list is not changed
                // here, and the caller must render again.
                AlertDialog.Builder(context)
                    .setTitle(R.string.delete_subscription_title)
                    .setMessage(
                        context.getString(R.string.delete_subscription_message, sub.name),
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete) { _, _ -> onDelete(sub) }
                    .show()
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }

            container.addView(row)
        }
    }
}
