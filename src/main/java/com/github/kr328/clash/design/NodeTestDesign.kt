/*
 * Renders a list of rows, each showing a flag, a display name, a delay cell and a speed cell, and
 * keeps them updated while a test runs. renderNodes rebuilds every row from RowData and records
 * each row's three text views in maps keyed by the raw row name. updateRow later looks a row up in
 * those maps to restyle it, so it changes nothing until renderNodes has added that name. Every
 * method that touches views first switches to the main dispatcher, so callers may run on any
 * coroutine. Header state (last run label, running flag, progress text) is passed through
 * data-binding variables.
 */
package com.github.kr328.clash.design

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.github.kr328.clash.NodeTestActivity
import com.github.kr328.clash.design.databinding.DesignNodeTestBinding
import com.github.kr328.clash.design.util.Flags
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.getRoot
import com.github.kr328.clash.design.util.resolveThemedColor
import io.flyer.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NodeTestDesign(activity: NodeTestActivity) : Design<NodeTestDesign.Request>(activity) {
    enum class Request {
        StartTest,
    }

    /**
     * delayMs in 1..32767 counts as a live delay. bps above zero is a measured speed, zero means
     * pending, and a negative value means no value.
     */
    data class RowData(
        val name: String,
        val delayMs: Int,
        val bps: Long,
        val testing: Boolean,
    )

    private val binding = DesignNodeTestBinding
        .inflate(LayoutInflater.from(activity), activity.getRoot(), false)

    override val root: View
        get() = binding.root

    private val onSurface: Int = activity.resolveThemedColor(R.attr.colorOnSurface)
    private val primary: Int = activity.resolveThemedColor(R.attr.colorPrimary)

    /**
     * These are keyed by the uncleaned row name, so with duplicate names only the last row's views
     * are kept and updated.
     */
    private val nameViews = LinkedHashMap<String, TextView>()
    private val delayViews = LinkedHashMap<String, TextView>()
    private val speedViews = LinkedHashMap<String, TextView>()

    init {
        // Lets the layout's binding expressions reach this design.
        binding.self = this
        binding.activityBarLayout.applyFrom(activity)
    }

    suspend fun setLastTimeLabel(label: String?) = withContext(Dispatchers.Main) {
        binding.lastTimeLabel = label
    }

    suspend fun setTestRunning(running: Boolean, progress: String?) = withContext(Dispatchers.Main) {
        binding.testRunning = running
        // A null progress becomes an empty label instead of a null binding value.
        binding.progressLabel = progress ?: ""
    }

    suspend fun updateRow(
        name: String,
        delayMs: Int? = null,
        bps: Long? = null,
        testing: Boolean? = null,
    ) = withContext(Dispatchers.Main) {
        // An unknown name returns with no change, for example when this is called before
        // renderNodes or for a name the last render dropped.
        val nameView = nameViews[name] ?: return@withContext
        val delayView = delayViews[name] ?: return@withContext
        val speedView = speedViews[name] ?: return@withContext

        // Only a delay within 1..32767 counts as alive; a call that omits delayMs leaves the name
        // as it is.
        if (delayMs != null) {
            nameView.alpha = if (delayMs in 1..32767) 1.0f else 0.5f
            applyDelayCell(delayView, delayMs, testing == true)
        }
        // The speed cell is repainted on every call. With bps omitted it shows the testing text if
        // testing is true, otherwise "—" (bps -1). So updateRow(name, delayMs = 120) replaces any
        // speed shown earlier with "—".
        applySpeedCell(speedView, bps ?: -1L, testing == true && bps == null)
    }

    suspend fun renderNodes(rows: List<RowData>, onRowClick: (RowData) -> Unit) = withContext(Dispatchers.Main) {
        // Views and maps are cleared together so the maps only point at rows that are currently
        // attached.
        binding.resultList.removeAllViews()
        nameViews.clear()
        delayViews.clear()
        speedViews.clear()

        val inflater = LayoutInflater.from(context)
        for (row in rows) {
            val child = inflater.inflate(R.layout.component_node_test_row, binding.resultList, false)
            val nameTv = child.findViewById<TextView>(R.id.nameView)
            val delayTv = child.findViewById<TextView>(R.id.delayView)
            val speedTv = child.findViewById<TextView>(R.id.speedView)
            val flagIv = child.findViewById<ImageView>(R.id.flagView)

            // Flag + cleaned display name
            val flag = Flags.resolve(context, row.name)
            // Judging by its use, resolve returns a drawable id (0 when there is none) and the
            // name to display.
            if (flag.first != 0) {
                flagIv.setImageResource(flag.first)
                flagIv.visibility = View.VISIBLE
            } else {
                flagIv.visibility = View.GONE
            }
            nameTv.text = flag.second

            applyDelayCell(delayTv, row.delayMs, row.testing)
            applySpeedCell(speedTv, row.bps, row.testing)

            nameViews[row.name] = nameTv
            delayViews[row.name] = delayTv
            speedViews[row.name] = speedTv

            // The click callback gets the RowData as it was rendered, not values changed later by
            // updateRow.
            child.setOnClickListener { onRowClick(row) }
            binding.resultList.addView(child)
        }
    }

    /**
     * Testing takes precedence over the value. Delays of 1..150, 151..250 and 251..32767 each get
     * their own fixed color. Zero, negative or larger delays are shown as dead.
     */
    private fun applyDelayCell(tv: TextView, delayMs: Int, testing: Boolean) {
        when {
            testing -> {
                tv.text = context.getString(R.string.node_testing)
                tv.setTextColor(onSurface)
                tv.alpha = 0.55f
            }
            delayMs in 1..32767 -> {
                tv.text = "$delayMs ms"
                tv.setTextColor(
                    when {
                        delayMs <= 150 -> 0xFF12B886.toInt()
                        delayMs <= 250 -> 0xFFF08C00.toInt()
                        else -> 0xFFE8590C.toInt()
                    }
                )
                tv.alpha = 1.0f
            }
            else -> {
                tv.text = context.getString(R.string.node_dead)
                tv.setTextColor(onSurface)
                tv.alpha = 0.4f
            }
        }
    }

    /**
     * bps is divided by 1024 twice. For example, 3145728 gives "3.0 MB/s" with the middle color (2
     * to 8 MB), and 512000 gives "500.0 KB/s" with the lowest color. String.format uses the
     * default locale for the decimal separator.
     */
    private fun applySpeedCell(tv: TextView, bps: Long, testing: Boolean) {
        when {
            testing -> {
                tv.text = context.getString(R.string.node_testing)
                tv.setTextColor(onSurface)
                tv.alpha = 0.55f
            }
            bps > 0 -> {
                val kb = bps / 1024.0
                val mb = kb / 1024.0
                tv.text = if (mb >= 1.0) String.format("%.1f MB/s", mb) else String.format("%.1f KB/s", kb)
                tv.setTextColor(
                    when {
                        mb >= 8.0 -> 0xFF12B886.toInt()
                        mb >= 2.0 -> 0xFFF08C00.toInt()
                        else -> 0xFFE8590C.toInt()
                    }
                )
                tv.alpha = 1.0f
            }
            bps == 0L -> {
                // No speed result yet.
                tv.text = context.getString(R.string.node_test_speed_pending)
                tv.setTextColor(onSurface)
                tv.alpha = 0.4f
            }
            else -> {
                // Negative bps: no speed value available.
                tv.text = "—"
                tv.setTextColor(onSurface)
                tv.alpha = 0.4f
            }
        }
    }
}
