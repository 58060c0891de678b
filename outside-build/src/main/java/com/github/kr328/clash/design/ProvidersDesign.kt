/*
 * Shows a scrollable list of providers and turns each item click into that item's index, sent on
 * the screen's request channel. Callers later report the outcome through the two notify methods.
 * Each one clears the item's updating flag on the main thread and redraws only that row.
 */
package com.github.kr328.clash.design

import android.view.View
import com.github.kr328.clash.ProvidersActivity
import com.github.kr328.clash.design.adapter.ProviderAdapter
import com.github.kr328.clash.design.databinding.DesignProvidersBinding
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.applyLinearAdapter
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProvidersDesign(context: ProvidersActivity, configurationProviders: MutableList<*>) : Design<Int>(context) {
    private val binding = DesignProvidersBinding.inflate(
        context.layoutInflater,
        context.getRoot(),
        false
    )
    /**
     * The click callback uses trySend, so it never suspends on the UI thread; a send the channel
     * cannot accept at once is not retried here.
     */
    private val adapter = ProviderAdapter(context, configurationProviders) { index ->
        requests.trySend(index)
    }

    override val root: View
        get() = binding.root

    // Marks the provider as finished and records the update time
    suspend fun notifyChanged(index: Int) {
        // Adapter state and notifyItemChanged are only touched on the main thread, so either
        // method may be called from any coroutine; index must lie within adapter.states or the
        // lookup throws.
        withContext(Dispatchers.Main) {
            adapter.states[index].apply {
                updating = false
                updatedAt = System.currentTimeMillis()
            }

            adapter.notifyItemChanged(index)
        }
    }

    // Marks the provider as no longer updating without touching the update time
    suspend fun notifyUpdated(index: Int) {
        withContext(Dispatchers.Main) {
            adapter.states[index].apply {
                updating = false
            }

            adapter.notifyItemChanged(index)
        }
    }

    init {
        binding.self = this

        binding.activityBarLayout.applyFrom(context)
        binding.mainList.recyclerList.bindAppBarElevation(binding.activityBarLayout)
        binding.mainList.recyclerList.applyLinearAdapter(context, adapter)
    }
}
