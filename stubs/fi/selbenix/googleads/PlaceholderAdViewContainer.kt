// Stand-in ad for the ad network stand-ins in stubs/ (googleads, appnexus, smartads): ads are not
// rebuilt here, so an ad is a plain placeholder of the size asked for, one solid colour with the
// word "Ad". No ad network is called.
package fi.selbenix.googleads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.common.AdViewContainer

/** A placeholder ad [widthDp] by [heightDp] in [context], made when it is first loaded. */
class PlaceholderAdViewContainer(private val context: Context, private val widthDp: Int, private val heightDp: Int) : AdViewContainer {
    override var view: View? = null
        private set

    override fun load(callback: () -> Unit) {
        if (view == null) {
            val density = context.resources.displayMetrics.density
            view = TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(0x6D, 0x4C, 0x41))
                layoutParams = ViewGroup.LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt())
            }
        }
        callback()
    }

    override fun preload(callback: () -> Unit) = load(callback)

    override fun didAppear() {}

    override fun didDisappear() {}

    override fun dispose() {
        view = null
    }
}
