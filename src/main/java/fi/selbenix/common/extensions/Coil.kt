/*
 * Builds an image request with a chosen transition, lets the caller configure it further, and
 * enqueues it on this loader. The transition goes into the request extras before the caller's
 * builder lambda runs, so the lambda can still replace it.
 */
package fi.selbenix.common.extensions

import android.content.Context
import coil3.Extras
import coil3.ImageLoader
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.transitionFactory
import coil3.transition.CrossfadeTransition
import coil3.transition.Transition

fun ImageLoader.buildAndEnqueue(
    context: Context,
    crossFade: Boolean = true,
    builder: ImageRequest.Builder.() -> ImageRequest.Builder,
): Disposable {
    val request =
        ImageRequest
            .Builder(context)
            .apply {
                val transition: Transition.Factory =
                    if (crossFade) {
                        val crossFadeDurationMillis = 200
                        // The duration is fixed at 200 ms, so with crossFade on, this always
                        // yields a 200 ms crossfade.
                        if (crossFadeDurationMillis > 0) {
                            CrossfadeTransition.Factory(crossFadeDurationMillis)
                        } else {
                            Transition.Factory.NONE
                        }
                    } else {
                        Transition.Factory.NONE
                    }

                extras[Extras.Key.transitionFactory] = transition

            }.builder()
            .build()

    // The returned Disposable lets the caller cancel the request.
    return enqueue(request)
}
