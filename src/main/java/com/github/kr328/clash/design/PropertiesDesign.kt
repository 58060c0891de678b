/*
 * A form for a profile's name, URL and update interval, with one Save button. setProfile fills the
 * fields and setProcessing locks the button, both on the main thread whatever dispatcher the
 * caller is on. The getters read the fields live, so a Save handler sees what is typed now. The
 * interval parses as a whole number: " 30 " gives 30, while a blank field or "abc" gives 0.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.getRoot
import com.github.kr328.clash.design.view.ActivityBarLayout
import io.flyer.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PropertiesDesign(context: Context) : Design<PropertiesDesign.Request>(context) {
    enum class Request {
        Save,
    }

    override val root: View = LayoutInflater.from(context).inflate(R.layout.design_properties, context.getRoot(), false)

    private val nameView = root.findViewById<EditText>(R.id.nameField)
    private val urlView = root.findViewById<EditText>(R.id.urlField)
    private val intervalView = root.findViewById<EditText>(R.id.intervalField)
    private val saveView = root.findViewById<View>(R.id.saveView)

    val name: String get() = nameView.text.toString().trim()
    val url: String get() = urlView.text.toString().trim()

    // minutes between automatic updates, 0 for none
    val interval: Long get() = intervalView.text.toString().trim().toLongOrNull() ?: 0L

    init {
        root.findViewById<ActivityBarLayout>(R.id.activityBarLayout).applyFrom(context)
        // Save only sends the request; reading and storing the fields is left to whoever handles
        // it.
        saveView.setOnClickListener { request(Request.Save) }
    }

    suspend fun setProfile(name: String, url: String, interval: Long) = withContext(Dispatchers.Main) {
        nameView.setText(name)
        urlView.setText(url)
        intervalView.setText(interval.toString())
    }

    suspend fun setProcessing(processing: Boolean) = withContext(Dispatchers.Main) {
        // While processing, the button is disabled, so a second Save cannot be sent.
        saveView.isEnabled = !processing
    }
}
