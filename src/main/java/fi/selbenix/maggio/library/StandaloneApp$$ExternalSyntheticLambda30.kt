/*
 * Plays two roles over one captured value. As a ListenerSet event, it fills in missing video
 * dimensions on a MediaMetricsListener's pending format. As a Predicate, it tests an item through
 * StandaloneApp.testAudioPlayerEvent. Each method casts captured to its own type, so only the role
 * matching the constructor used will work.
 */
package fi.selbenix.maggio.library

import androidx.media3.common.Format
import androidx.media3.common.VideoSize
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.MediaMetricsListener

import fi.selbenix.rxjava.functions.Predicate

public class `StandaloneApp$$ExternalSyntheticLambda30` : ListenerSet.Event<AnalyticsListener>, Predicate<Any> {
    public val captured: Any?

    public constructor(lambda: `StandaloneApp$$ExternalSyntheticLambda29`) {
        captured = lambda
    }

    public constructor(eventTime: AnalyticsListener.EventTime, size: VideoSize) {
        captured = size
    }

    public override fun invoke(p0: AnalyticsListener) {
        val size: VideoSize = captured as VideoSize
        val listener: MediaMetricsListener = p0 as MediaMetricsListener
        val pendingFormat: MediaMetricsListener.PendingFormatUpdate? = listener.pendingVideoFormat
        if (pendingFormat != null) {
            val oldFormat: Format = pendingFormat.format
            // Only a format with no known height is patched: an unset height with a 1920×1080 size
            // gives a copy sized 1920 by 1080 that keeps the selection reason and session id,
            // while a known height is left alone.
            if (oldFormat.height == Format.NO_VALUE) {
                val newFormat: Format = oldFormat.buildUpon().setWidth(size.width).setHeight(size.height).build()
                val update: MediaMetricsListener.PendingFormatUpdate = MediaMetricsListener.PendingFormatUpdate(newFormat, pendingFormat.selectionReason, pendingFormat.sessionId)
                listener.pendingVideoFormat = update
            }
        }
    }
    public override fun test(p0: Any): Boolean {
        return StandaloneApp.testAudioPlayerEvent(captured as `StandaloneApp$$ExternalSyntheticLambda29`, p0)
    }
}
