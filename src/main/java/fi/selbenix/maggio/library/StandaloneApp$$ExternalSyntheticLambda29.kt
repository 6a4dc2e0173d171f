/*
 * Casts the argument to AudioPlayerGateway.OpenAudioPlayer and returns what
 * StandaloneApp.onOpenAudioPlayer gives back for it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.AudioPlayerGateway

public class `StandaloneApp$$ExternalSyntheticLambda29`() : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        return StandaloneApp.onOpenAudioPlayer(p0 as AudioPlayerGateway.OpenAudioPlayer)
    }
}
