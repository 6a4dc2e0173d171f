package fi.selbenix.common

import android.view.View

/** An ad that an ad network's view provider made, shown in the app's own layout. */
interface AdViewContainer {
    /** Null until the ad has loaded. */
    val view: View?

    fun load(callback: () -> Unit)

    fun preload(callback: () -> Unit)

    fun didAppear()

    fun didDisappear()

    fun dispose()
}
