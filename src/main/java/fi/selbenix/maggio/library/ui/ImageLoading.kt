/*
 * Gives the display resolution for a context and loads a URL into an ImageView using the main
 * image loader. That loader is obtained asynchronously from Provider.imageLoading. While the image
 * loads, a spinner is centred in the target size, and an error drawable is shown on failure.
 * JvmName exposes these functions to Java as the ImageLoading class.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import coil3.asImage
import coil3.request.bitmapConfig
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import fi.selbenix.common.IntSize
import fi.selbenix.common.extensions.buildAndEnqueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.getDrawableCompat
import fi.selbenix.editions.reader.util.DisplayResolution
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R

internal fun displayResolution(context: Context): DisplayResolution {
    val display = display(context)
    return DisplayResolution(display, context)
}

internal fun loadImageWithPlaceholders(context: Context, url: String, size: IntSize, into: ImageView) {
    // If the spinner drawable cannot be resolved, no request is made. With a 200x100 target and a
    // 48x48 drawable, the insets are 76 left and right and 26 top and bottom, which centres it. A
    // target smaller than the drawable gives negative insets.
    val placeholderDrawable = context.resources.getDrawableCompat(
        R.drawable.image_loading_indicator,
    ) ?: return
    // Centre the loading indicator within the target size
    val insetDrawable = InsetDrawable(
        placeholderDrawable,
        size.width / 2 - placeholderDrawable.intrinsicWidth / 2,
        size.height / 2 - placeholderDrawable.intrinsicHeight / 2,
        size.width / 2 - placeholderDrawable.intrinsicWidth / 2,
        size.height / 2 - placeholderDrawable.intrinsicHeight / 2,
    )
    // The request is enqueued only after the loader provider emits its single value.
    Provider.imageLoading.single
        .subscribeBy(onSuccess = {
            it.mainImageLoader.buildAndEnqueue(context) {
                data(url)
                // RGB_565 stores 2 bytes per pixel with no alpha, which is half of ARGB_8888.
                bitmapConfig(Bitmap.Config.RGB_565)
                placeholder(insetDrawable.asImage())
                error(R.drawable.image_loading_error)
                target(into)
            }
        })
}
