/*
 * Turns each incoming transaction into one IClashManager call. onTransact checks the code range
 * and the interface token. dispatch reads the arguments and calls the manager, and only after that
 * call returns are the exception header and the result written. Failures such as bad enum ordinals
 * or a missing string are sent back to the caller as exceptions instead of escaping the binder
 * thread.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.Parcel
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProxySort
import kotlinx.coroutines.runBlocking

// Server side of IClashManagerProxy: reads each code's arguments in the order the proxy writes
// them and answers in the order it reads, the exception header first.
class IClashManagerBinder(private val manager: IClashManager) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Other codes, such as the framework's own interface queries, are left to Binder.
        if (code !in 1..17) return super.onTransact(code, data, reply, flags)
        // Runs outside the try, so a token mismatch throws out of onTransact instead of being
        // written into the reply.
        data.enforceInterface(DESCRIPTOR)
        // A one-way call has no reply; a scratch parcel takes the writes and is recycled in
        // finally.
        val out = reply ?: Parcel.obtain()
        try {
            val write = dispatch(code, data)
            out.writeNoException()
            write(out)
        } catch (e: Exception) {
            // Non-runtime exceptions are wrapped with the original kept as cause, so
            // writeException always gets a RuntimeException.
            out.writeException(e as? RuntimeException ?: IllegalStateException(e.message, e))
        } finally {
            if (reply == null) out.recycle()
        }
        return true
    }

    /**
     * Slots, sorts and provider types travel as enum ordinals. An out-of-range int throws and is
     * returned as an exception.
     */
    private fun slot(data: Parcel) = Clash.OverrideSlot.values()[data.readInt()]

    /**
     * A leading 0 means null and clears the observer. Otherwise a strong binder follows, and it is
     * wrapped so calls reach it through transact.
     */
    private fun observer(data: Parcel): ILogObserver? =
        if (data.readInt() != 0) ILogObserverProxy(data.readStrongBinder()) else null

    // Calls the manager, then returns what writes the answer once the exception header is out.
    private fun dispatch(code: Int, data: Parcel): (Parcel) -> Unit {
        val none: (Parcel) -> Unit = {}
        // Because the manager call runs here, before the header, a throwing call leaves the reply
        // holding only the exception.
        return when (code) {
            1 -> manager.queryTunnelState().let { r -> { p -> r.writeToParcel(p, 0) } }
            2 -> manager.queryTrafficTotal().let { r -> { p -> p.writeLong(r) } }
            3 -> manager.queryProxyGroupNames(data.readInt() != 0).let { r ->
                { p -> p.writeInt(r.size); r.forEach(p::writeString) }
            }
            4 -> manager.queryProxyGroup(data.readString()!!, ProxySort.values()[data.readInt()])
                .let { r -> { p -> r.writeToParcel(p) } }
            5 -> manager.queryConfiguration().let { r -> { p -> r.writeToParcel(p, 0) } }
            6 -> manager.queryProviders().let { r -> { p -> r.writeToParcel(p, 0) } }
            7 -> manager.patchSelector(data.readString()!!, data.readString()!!)
                .let { r -> { p -> p.writeInt(if (r) 1 else 0) } }
            // runBlocking holds this binder thread until the health check finishes.
            8 -> none.also { runBlocking { manager.healthCheck(data.readString()!!) } }
            9 -> none.also {
                runBlocking { manager.updateProvider(Provider.Type.values()[data.readInt()], data.readString()!!) }
            }
            10, 11 -> {
                // The wire order is url, name, limit, which is the reverse of the method's
                // parameters.
                val url = data.readString()!!
                val name = data.readString()!!
                val limit = data.readInt()
                val r = if (code == 10) manager.urlTestProxy(limit, name, url) else manager.speedTestProxy(limit, name, url)
                return { p -> p.writeLong(r) }
            }
            // Arguments are read left to right as test url, name, raw limit, attempts, and must be
            // written in that order.
            12 -> manager.speedTestProxyMulti(data.readString()!!, data.readString()!!, data.readInt(), data.readInt())
                .let { r -> { p -> p.writeLong(r) } }
            13 -> manager.queryOverride(slot(data)).let { r -> { p -> r.writeToParcel(p, 0) } }
            // The override follows the slot in the parcel.
            14 -> none.also { manager.patchOverride(slot(data), ConfigurationOverride.createFromParcel(data)) }
            15 -> none.also { manager.clearOverride(slot(data)) }
            16 -> none.also { manager.setLogObserver(observer(data)) }
            else -> none.also { manager.setLogTap(observer(data)) }
        }
    }

    companion object {
        const val DESCRIPTOR = "com.github.kr328.clash.service.remote.IClashManager"
    }
}
