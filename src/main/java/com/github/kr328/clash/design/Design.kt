/*
 * Base for screen designs: each supplies a root view, a Surface that the activity fills with
 * insets, and an unbounded request channel. Views feed that channel through request(), and the
 * activity drains it in its select loop. showToast switches to the main thread and shows a
 * snackbar on the root for the mapped length.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.github.kr328.clash.design.ui.Surface
import com.github.kr328.clash.design.ui.ToastDuration
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

abstract class Design<R>(val context: Context) {
    abstract val root: View

    val requests: Channel<R> = Channel(Channel.UNLIMITED)

    /**
     * A plain field, so binding classes can read it directly.
     */
    @JvmField
    val surface = Surface()

    // callable from the binding classes (Java)
    fun request(request: R) {
        requests.trySend(request)
    }

    suspend fun showToast(@StringRes resId: Int, duration: ToastDuration) =
        showToast(context.getString(resId), duration)

    suspend fun showToast(message: CharSequence, duration: ToastDuration) = withContext(Dispatchers.Main) {
        val length = when (duration) {
            ToastDuration.Short -> Snackbar.LENGTH_SHORT
            ToastDuration.Long -> Snackbar.LENGTH_LONG
            ToastDuration.Indefinite -> Snackbar.LENGTH_INDEFINITE
        }
        Snackbar.make(root, message, length).show()
    }
}
