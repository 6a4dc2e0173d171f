/*
 * Gathers independent Android UI helpers: app bar scroll flags, status bar coloring from the user
 * profile, rasterizing an icon resource, pixel and dp conversion, the theme's action bar height,
 * and scrolling a RecyclerView back to the top. The functions share no state. The two RecyclerView
 * helpers first make the same jump toward the top and differ only in how the animated part ends.
 */
@file:JvmName("UIUtils")

package fi.selbenix.maggio.library.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.ColorUtils
import fi.selbenix.maggio.library.UserProfile

/**
 * Only views whose layout params are AppBarLayout.LayoutParams are changed. Enabling sets scroll
 * plus enter-always, so the bar leaves on scroll down and comes back on any scroll up; hide adds
 * snapping, and disabling clears all flags.
 */
fun enableHideBarOnScroll(view: ViewGroup?, enable: Boolean, hide: Boolean = false) {
    view?.apply {
        val params = layoutParams
        (params as? AppBarLayout.LayoutParams)?.also {
            it.scrollFlags = if (enable) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                (if (hide) AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0)
                else 0
        }
        // Reassigning the same params object makes the view request a new layout, so the changed
        // flags take effect.
        layoutParams = params
    }
}

fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
    val appConfig = userProfile.appConfig
    val topBarConfig = appConfig?.topBarConfig
    // The color comes from the top bar config when present, else from the tab bar background, else
    // from the dark primary color.
    val backgroundColor = topBarConfig?.backgroundColor
        ?: userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground
        ?: userProfile.uiConfiguration.colorsConfiguration.colorPrimaryDark

    val newColor = backgroundColor.colorForCurrentTheme(window.context)
    window.statusBarColor = newColor
    val luminance = ColorUtils.perceivedBrightness(newColor)
    // Above 0.8 perceived brightness the status bar switches to dark icons. On API 30 and later
    // the mask limits the change to the light-status-bar bit; older versions overwrite the whole
    // systemUiVisibility value, clearing any other flags set there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.decorView.windowInsetsController?.setSystemBarsAppearance(
            if (luminance > 0.8) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        window.decorView.systemUiVisibility = if (luminance > 0.8) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
    }
}

fun iconToBitmapDrawable(
    context: Context,
    icon: Int,
    size: Int,
): Drawable? {
    // Renders the drawable into a size-by-size ARGB bitmap, so the result has fixed pixel
    // dimensions; returns null when the resource cannot be loaded as a drawable.
    return Icon.createWithResource(context, icon).loadDrawable(context)?.let { drawable ->
        drawable.setBounds(0, 0, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return BitmapDrawable(context.resources, bitmap)
    }
}

/**
 * Reads the density of the current composition, so it can only be called from a composable; the
 * receiver is treated as pixels.
 */
@Composable
fun Int.pxToDp(): Float {
    return LocalDensity.current.run {
        this@pxToDp.toDp().value
    }
}

/**
 * Resolves the theme's actionBarSize attribute to pixels; if the theme does not define it, the
 * result is WRAP_CONTENT, a negative layout constant rather than a size.
 */
fun Context.actionBarSize(): Int = TypedValue()
    .takeIf { theme.resolveAttribute(android.R.attr.actionBarSize, it, true) }
    ?.let { TypedValue.complexToDimensionPixelSize(it.data, resources.displayMetrics) }
    ?: ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.convertDpToPixels(dp: Int): Int = Helpers.convertDpToPixels(this, dp).toInt()

/**
 * Scrolls a [RecyclerView] to the top, jumping closer first when scrolled far down
 */
fun RecyclerView?.scrollRecyclerViewToTop() {
    this?.apply {
        // Scroll to position 0 or 3*visibleItemCount, if scrolled more than that, then animate
        val firstVisibleItem = getChildLayoutPosition(getChildAt(0))
        val layoutCount = childCount
        if (firstVisibleItem > layoutCount * 3) { // Jumps to 3 * number of visible items
            scrollToPosition(layoutCount * 3)
        }
        // Start scrolling up to obtain an animated effect for scrolling up from older scrolled position
        layoutManager?.startSmoothScroll(object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }.apply {
            targetPosition = 0
        })
    }
}


fun RecyclerView?.scrollRecyclerViewToTopWithCollapsibleSections() {
    if (this == null) return

    // Scroll to position 0 or 3*visibleItemCount, if scrolled more than that, then animate
    val firstVisibleItem = getChildLayoutPosition(getChildAt(0))
    val layoutCount = childCount
    if (firstVisibleItem > layoutCount * 3) { // Jumps to 3 * number of visible items
        scrollToPosition(layoutCount * 3)
    }
    // Start scrolling up to obtain an animated effect for scrolling up from older scrolled position
    smoothScrollBy(0, -10_000)
}
