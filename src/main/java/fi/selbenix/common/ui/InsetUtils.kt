/*
 * Top-level helpers for window insets, exposed to Java as InsetUtils. getSystemBarInsets installs
 * a listener that reports the system bar insets to a callback, then requests an inset dispatch.
 * updatePadding copies values from an inset StateFlow into chosen padding edges, collecting in the
 * caller's scope.
 */
@file:JvmName("InsetUtils")

package fi.selbenix.common.ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@JvmOverloads
fun getSystemBarInsets(
    view: View,
    shouldConsumeInsets: Boolean = true,
    callback: (WindowInsetsCompat, Insets) -> Unit,
) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v: View?, insets: WindowInsetsCompat? ->
        // System bars type mask
        val i = insets!!.getInsets(519)
        callback.invoke(insets, i)

        // Returning CONSUMED keeps the insets from reaching child views, while returning them
        // unchanged lets the children apply them too.
        if (shouldConsumeInsets) WindowInsetsCompat.CONSUMED else insets
    }
    requestApplyInsetsWhenAttached(view)
}

fun requestApplyInsetsWhenAttached(view: View) {
    // Insets are dispatched only to attached views. A detached view therefore waits until it is
    // attached, then removes this one-shot listener and makes the request.
    if (view.isAttachedToWindow) {
        view.requestApplyInsets()
    } else {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

fun updatePadding(
    view: View,
    insetFlow: StateFlow<Insets>,
    scope: CoroutineScope,
    insetsToUpdate: List<InsetType>,
) {
    // Runs for the current value and for every later emission until the scope is cancelled. Each
    // listed side overwrites only its own padding edge and keeps the other edges as they are.
    insetFlow.onEach {
        insetsToUpdate.forEach { insetType ->
            if (insetType == InsetType.Top) view.setPadding(
                view.paddingLeft,
                it.top,
                view.paddingRight,
                view.paddingBottom
            )
            if (insetType == InsetType.Bottom) view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                it.bottom
            )
            if (insetType == InsetType.Left) view.setPadding(
                it.left,
                view.paddingTop,
                view.paddingRight,
                view.paddingBottom
            )
            if (insetType == InsetType.Right) view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                it.right,
                view.paddingBottom
            )
        }
    }.launchIn(scope)
}
