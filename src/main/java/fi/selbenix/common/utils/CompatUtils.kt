/*
 * Offers a drawable lookup through ResourcesCompat with an optional theme, and a fragment-manager
 * accessor that gives null when the fragment is not added.
 */
@file:JvmName("CompatUtils")

package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

@JvmOverloads
fun Resources.getDrawableCompat(id: Int, theme: Resources.Theme? = null): Drawable? =
    ResourcesCompat.getDrawable(this, id, theme)

fun Fragment.getCompatFragmentManager(): FragmentManager? =
    if (isAdded) {
        parentFragmentManager
    } else {
        null
    }
