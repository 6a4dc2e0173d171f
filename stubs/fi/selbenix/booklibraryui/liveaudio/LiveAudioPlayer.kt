// Stand-in for the book library UI module (fi.selbenix.booklibraryui), which no registry serves:
// the live audio player. It keeps what plays and reports it; the sound itself is not played, and
// the full player is the system's viewer of the stream URL.
package fi.selbenix.booklibraryui.liveaudio

import android.content.Context
import android.content.Intent
import android.net.Uri
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

data class LiveAudioMetadata(
    val url: String,
    val isLive: Boolean,
    val title: String,
    val subtitle: String?,
    val miniplayerTitle: String,
    val coverArtUrl: URL?,
)

class LiveAudioPlayer(
    private val context: Context,
    tokenProvider: TokenProvider,
) {
    sealed interface State {
        data object Stopped : State
        data class Playing(val metadata: LiveAudioMetadata) : State
    }

    var tokenProvider: TokenProvider = tokenProvider
        private set
    var state: State = State.Stopped
        private set

    private val stateFlow = MutableSharedFlow<State>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val analyticsFlow = MutableSharedFlow<Event>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val openFullScreenPlayerSubject = PublishSubject.create<Intent>()
    private val errorsSubject = PublishSubject.create<Throwable>()

    val stateEvents: SharedFlow<State> = stateFlow
    val analyticsEvents: SharedFlow<Event> = analyticsFlow
    val openFullScreenPlayer: Observable<Intent> = openFullScreenPlayerSubject
    val errors: Observable<Throwable> = errorsSubject

    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    fun startPlayback(metadata: LiveAudioMetadata, fullPlayer: Boolean) {
        setState(State.Playing(metadata))
        analyticsFlow.tryEmit(Event.create("Live audio: start").withAttribute("Title", metadata.title))
        if (fullPlayer) openFullscreenPlayer()
    }

    fun stopPlayback() {
        setState(State.Stopped)
    }

    fun openFullscreenPlayer() {
        val playing = state as? State.Playing ?: return
        openFullScreenPlayerSubject.onNext(Intent(Intent.ACTION_VIEW, Uri.parse(playing.metadata.url)))
    }

    private fun setState(state: State) {
        this.state = state
        stateFlow.tryEmit(state)
    }
}
