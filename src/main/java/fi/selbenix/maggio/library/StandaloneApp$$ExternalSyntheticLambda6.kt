/*
 * Serves both as a listener event and as a log message. Its message text is fetched from
 * StandaloneApp.logMessageText on every call to message.
 */
package fi.selbenix.maggio.library

import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener

import fi.selbenix.common.Log

public class `StandaloneApp$$ExternalSyntheticLambda6`() : ListenerSet.Event<AnalyticsListener>, Log.LogMessage {
    public override fun invoke(p0: AnalyticsListener) {
        // The listener gets no callback here.
    }
    public override fun message(): String {
        return StandaloneApp.logMessageText()
    }
}
