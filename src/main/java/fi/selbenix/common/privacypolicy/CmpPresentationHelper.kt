package fi.selbenix.common.privacypolicy

import android.view.View
import androidx.fragment.app.FragmentManager

/** Lets a consent management platform show its views and fragments over the app's screen. */
interface CmpPresentationHelper {
    val fragmentManager: FragmentManager?

    fun showView(view: View)

    fun removeView(view: View)
}
