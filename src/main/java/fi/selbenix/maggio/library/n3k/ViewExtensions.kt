@file:JvmName("ViewExtensionsKt")

package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup

/**
 * Takes the view out of its parent, if it has one.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * DARK when the context's configuration is in night mode.
 */
val Context.colorMode: ColorMode
    get() = when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> ColorMode.DARK
        else -> ColorMode.LIGHT
    }

/**
 * The context's [colorMode]; LIGHT without a context.
 */
fun colorMode(context: Context?): ColorMode = context?.colorMode ?: ColorMode.LIGHT
