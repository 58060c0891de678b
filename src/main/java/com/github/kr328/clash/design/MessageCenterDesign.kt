/*
 * Shows a list of logged messages with an empty state and a clear button that sends CLEAR to the
 * activity. render() switches to the main thread, sets the empty flag, removes every row and
 * inflates one row per entry in the order given. Each call must therefore pass the full list.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.design.databinding.DesignMessageCenterBindingImpl
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

class MessageCenterDesign(context: Context) : Design<MessageCenterDesign.Request>(context) {
    enum class Request {
        CLEAR,
    }

    data class RowData(val message: String, val timestamp: Long)

    private val binding = DesignMessageCenterBindingImpl(
        LayoutInflater.from(context).inflate(R.layout.design_message_center, context.getRoot(), false),
    )

    override val root: View
        get() = binding.root

    init {
        binding.setSelf(this)
        binding.activityBarLayout.applyFrom(context)
        root.findViewById<View>(R.id.clearView).setOnClickListener { request(Request.CLEAR) }
    }

    suspend fun render(rows: List<RowData>) = withContext(Dispatchers.Main) {
        // The empty flag comes from the new list before the rows are rebuilt, so an empty list
        // shows the empty state with no rows left.
        binding.setEmpty(rows.isEmpty())
        binding.messageList.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for (row in rows) {
            val view = inflater.inflate(R.layout.component_message_row, binding.messageList, false)
            view.findViewById<TextView>(R.id.messageView).text = row.message
            // Date and time use the device's locale formats, from the same timestamp, joined by
            // one space.
            view.findViewById<TextView>(R.id.timeView).text =
                "${DateFormat.getDateFormat(context).format(Date(row.timestamp))} ${DateFormat.getTimeFormat(context).format(Date(row.timestamp))}"
            binding.messageList.addView(view)
        }
    }
}
