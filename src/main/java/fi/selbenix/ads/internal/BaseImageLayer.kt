/*
 * Displays an image file as a content layer: construction launches a load on the main scope that
 * decodes the file on the fs context, then sets the bitmap; dispose clears the image and cancels
 * that load if still running.
 */
package fi.selbenix.ads.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import androidx.appcompat.widget.AppCompatImageView
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import java.io.File
import kotlinx.coroutines.Job

@SuppressLint("ViewConstructor")
internal open class BaseImageLayer(
    context: Context,
    imageFile: File,
) : AppCompatImageView(context), NativeContentLayer {

    private var loadJob: Job? = null

    init {
        loadImage(imageFile)
    }

    private fun loadImage(imageFile: File) = launchWithOuterScope(Scopes.main) {
        // A missing file gives a null bitmap, which clears the view instead of failing.
        val bitmap = if (imageFile.exists()) {
            withOuterScopeContext(context = CoroutineContexts.fs) {
                val options = BitmapFactory.Options().apply {
                    // Treats the file as xxhdpi and scales it to the screen, e.g. 300 px wide
                    // becomes 200 px at 320 dpi.
                    inDensity = DisplayMetrics.DENSITY_XXHIGH
                    inTargetDensity = resources.displayMetrics.densityDpi
                }
                BitmapFactory.decodeFile(imageFile.absolutePath, options)
            }
        } else null

        setImageBitmap(bitmap)
        requestLayout()
    }.also {
        loadJob = it
    }

    override fun dispose() {
        setImageDrawable(null)
        loadJob?.cancel()
        loadJob = null
    }
}
