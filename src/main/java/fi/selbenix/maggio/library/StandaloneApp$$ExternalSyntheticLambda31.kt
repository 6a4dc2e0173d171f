/*
 * A one-argument function picked by id: 0 passes the captured LiveAudioPlayer and an
 * OpenAudioPlayer argument to StandaloneApp.openLiveAudioPlayer, and any other id passes the
 * captured LibraryActivity and a Unit argument to LibraryActivity.onUnitEvent.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.maggio.library.ui.LibraryActivity

public class `StandaloneApp$$ExternalSyntheticLambda31`(public val captured: Any?, public val id: Int) : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        when (id) {
            0 -> return StandaloneApp.openLiveAudioPlayer(captured as LiveAudioPlayer, p0 as AudioPlayerGateway.OpenAudioPlayer)
            else -> return LibraryActivity.onUnitEvent(captured as LibraryActivity, p0 as Unit)
        }
    }
}
