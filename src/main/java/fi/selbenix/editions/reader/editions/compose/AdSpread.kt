package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.fastFirstOrNull
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdView
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import kotlin.math.abs

/**
 * A full-screen ad between the pages. The ad is shown by an AdView, configured with the spread's
 * slot ad flight, or for a static ad with a flight-less id, with the ad the ad manager has loaded
 * for the edition. The ad counts as appearing only while the reader shows pages; during a grid
 * transition it fades out.
 *
 * Touches are offered to the ad through [touchConnection]: while a finger is down and has not
 * moved past the touch slop the swiper waits (PENDING); a mostly vertical move is the ad's own
 * scrolling (VERTICAL_HANDLED), any other move is left to the swiper (UNHANDLED).
 */
@Composable
internal fun AdSpread(
    spreadModel: EditionsSpreadModel.Ad,
    swiperSize: IntSize,
    touchConnection: TouchConnection,
    transition: LayoutTransition,
) {
    val context = LocalContext.current
    val adView = remember(spreadModel.id) { AdView(context) }

    DisposableEffect(adView) {
        configureAdView(adView, spreadModel.ad)
        onDispose {
            adView.didDisappear()
            adView.dispose()
            touchConnection.type = TouchConnection.Type.NONE
        }
    }

    LaunchedEffect(adView, transition.state) {
        if (transition.state == LayoutTransition.State.Pages) {
            adView.didAppear()
        } else {
            adView.didDisappear()
        }
    }

    val density = LocalDensity.current
    val width = with(density) { swiperSize.width.toDp() }
    val height = with(density) { swiperSize.height.toDp() }
    val alpha = if (transition.state == LayoutTransition.State.Pages) 1f else 1f - transition.progress

    Box(
        Modifier
            .size(width, height)
            .alpha(alpha)
            .background(Color.Black)
            .pointerInput(touchConnection) {
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    touchConnection.type = TouchConnection.Type.PENDING
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.fastFirstOrNull { it.id == down.id }
                        if (change == null || !change.pressed) {
                            break
                        }
                        if (touchConnection.type == TouchConnection.Type.PENDING) {
                            val move = change.position - down.position
                            if (move.getDistance() > touchSlop) {
                                touchConnection.type = if (abs(move.y) > abs(move.x)) {
                                    TouchConnection.Type.VERTICAL_HANDLED
                                } else {
                                    TouchConnection.Type.UNHANDLED
                                }
                            }
                        }
                    }
                    touchConnection.type = TouchConnection.Type.NONE
                }
            }
    ) {
        AndroidView(
            modifier = Modifier.size(width, height),
            factory = { adView },
        )
    }
}

private fun configureAdView(adView: AdView, ad: EditionsAd) {
    val listener = AdView.Listener { loaded -> Log.debug("Edition ad loaded: ${loaded.identifier}") }
    when (ad) {
        is EditionsAd.Dynamic -> adView.configure(ad.slotAdFlight, listener)
        is EditionsAd.Static -> {
            val flight = ad.slotAdFlight
            if (flight != null) {
                adView.configure(flight, listener)
            } else {
                val loadedAd: Ad? = ad.adId?.let { EditionsReader.getInstance().adManager?.getAd(it, ad.containerPath) }
                if (loadedAd != null) {
                    adView.configure(loadedAd, listener)
                } else {
                    Log.error("No loaded ad '${ad.adId}' in '${ad.containerPath}'")
                }
            }
        }
    }
}
