/*
 * Builds settings screens from code. A PreferenceScreen owns one vertical LinearLayout, and each
 * builder inflates its row straight into it, so rows appear in the order the calls are made.
 * Clickable and switch rows return small handles backed by the row's views. Each handle runs its
 * configure block last, after the defaults are set. Empty texts and missing icons collapse their
 * views to GONE.
 */
package com.github.kr328.clash.design.preference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.design.databinding.PreferenceCategoryBindingImpl
import com.github.kr328.clash.design.databinding.PreferenceClickableBinding
import com.github.kr328.clash.design.databinding.PreferenceSwitchBinding
import com.github.kr328.clash.design.databinding.PreferenceTipsBinding
import io.flyer.client.R
import kotlin.reflect.KMutableProperty0

/**
 * Called after a switch has already written its new value to the bound property.
 */
fun interface OnChangedListener {
    fun onChanged()
}

interface ClickablePreference {
    /**
     * Title and summary read and write the row's text views directly; no copy is kept.
     */
    var title: CharSequence?
    var summary: CharSequence?

    fun clicked(action: () -> Unit)
}

interface SwitchPreference {
    var listener: OnChangedListener?
}

// The rows of a settings screen, top to bottom, in one vertical layout.
class PreferenceScreen(val context: Context) {
    val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Builders inflate rows with this, from the screen's own context.
     */
    internal val inflater: LayoutInflater = LayoutInflater.from(context)
}

fun PreferenceScreen.tips(@StringRes text: Int) {
    // Attached at inflation, so the tip lands after any earlier rows.
    PreferenceTipsBinding.inflate(inflater, root, true).tips.setText(text)
}

/**
 * getText keeps any styling in the string resource, unlike getString.
 */
fun PreferenceScreen.category(@StringRes text: Int) = category(context.getText(text))

// a header row of a text of its own, such as the usage screen's session title
fun PreferenceScreen.category(text: CharSequence) {
    val view = inflater.inflate(R.layout.preference_category, root, false) as TextView
    view.text = text
    // bound at once: the padding only needs the first pass, and a rebind request would wait for
    // the row to be attached
    PreferenceCategoryBindingImpl(null, view, view).apply {
        mDirtyFlags = 1L
        executePendingBindings()
    }
    root.addView(view)
}

fun PreferenceScreen.clickable(
    @StringRes title: Int,
    @DrawableRes icon: Int? = null,
    @StringRes summary: Int? = null,
    configure: ClickablePreference.() -> Unit = {},
): ClickablePreference {
    val binding = PreferenceClickableBinding.inflate(inflater, root, true)
    icon(binding.iconView, icon)
    val preference = object : ClickablePreference {
        override var title: CharSequence?
            get() = binding.titleView.text
            set(value) = show(binding.titleView, value)
        override var summary: CharSequence?
            get() = binding.summaryView.text
            set(value) = show(binding.summaryView, value)

        override fun clicked(action: () -> Unit) {
            // setOnClickListener replaces any earlier action, so only the last clicked call takes
            // effect.
            binding.root.setOnClickListener { action() }
        }
    }
    preference.title = context.getText(title)
    // A null summary id leaves the summary empty and hidden.
    preference.summary = summary?.let(context::getText)
    // Runs after the defaults, so configure can replace the title or summary, as the usage screen
    // does with each row's name.
    preference.configure()
    return preference
}

fun PreferenceScreen.switch(
    value: KMutableProperty0<Boolean>,
    @StringRes title: Int,
    @DrawableRes icon: Int? = null,
    @StringRes summary: Int? = null,
    configure: SwitchPreference.() -> Unit = {},
): SwitchPreference {
    val binding = PreferenceSwitchBinding.inflate(inflater, root, true)
    icon(binding.iconView, icon)
    binding.titleView.setText(title)
    show(binding.summaryView, summary?.let(context::getText))
    val preference = object : SwitchPreference {
        override var listener: OnChangedListener? = null
    }
    // The first state is set before the listener is attached, so it neither writes back to the
    // property nor fires the listener.
    binding.switchView.isChecked = value.get()
    binding.switchView.setOnCheckedChangeListener { _, checked ->
        value.set(checked)
        // The listener is read at change time, so one set in configure, which runs later, is still
        // called.
        preference.listener?.onChanged()
    }
    // A tap anywhere on the row toggles the switch, which runs the same checked-change path.
    binding.root.setOnClickListener { binding.switchView.toggle() }
    preference.configure()
    return preference
}

private fun PreferenceScreen.icon(view: View, @DrawableRes icon: Int?) {
    view.background = icon?.let { ContextCompat.getDrawable(context, it) }
    view.visibility = if (icon == null) View.GONE else View.VISIBLE
}

// a text view is hidden while it has no text
private fun show(view: TextView, value: CharSequence?) {
    view.text = value
    view.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
}

fun preferenceScreen(context: Context, configure: PreferenceScreen.() -> Unit): PreferenceScreen =
    PreferenceScreen(context).apply(configure)

fun preferenceScreen(design: Design<*>, context: Context, configure: PreferenceScreen.() -> Unit): PreferenceScreen =
    preferenceScreen(context, configure)
