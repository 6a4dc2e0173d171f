// Stand-in for the book library UI module (fi.selbenix.booklibraryui), another product's module
// that no registry serves. Only the members that the app calls: the controller keeps its settings,
// the opened views and the audio player state, and hands out a plain library screen; it has no
// book store, no downloads and no playback.
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

class BookLibraryController(
    val context: Context,
    val appId: String,
    val compositions: Collection<String>,
    val adManager: AdManager?,
    tokenProvider: TokenProvider,
    val editionsBooksContext: EditionsBooksContext?,
    val bookOpening: BookOpening?,
    val categoryListIconProvider: CategoryListIconProvider?,
    val bindingOverrideAdapterFactory: BindingOverrideAdapterFactory?,
    val fontProvider: DataBindingValueProvider.Fonts?,
    val colorProvider: DataBindingValueProvider.Colors?,
    val enableSyncByDefault: Boolean,
    val appdataNetworking: AppdataNetworking,
    val analyticsEventListener: BooksAnalyticsEventListener?,
) {
    var tokenProvider: TokenProvider = tokenProvider
        private set
    var isStarted = false
        private set
    var topBarController: TopBarController? = null
        private set
    var uiConfiguration: BookLibraryUiConfiguration? = null
        private set
    private var uiHelpers: UiHelpers? = null

    /** The views opened with [openBooksView], the last one on top. */
    val openedViews = mutableListOf<BooksView>()

    val audioPlayerGateway = AudioPlayerGateway()

    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    fun start() {
        isStarted = true
    }

    /** Takes new fonts and colours from the providers; the plain screens here draw with neither. */
    fun updateColorsAndFonts() {
    }


    fun configureViews(
        topBarController: TopBarController,
        uiConfiguration: BookLibraryUiConfiguration?,
        uiHelpers: UiHelpers,
    ) {
        this.topBarController = topBarController
        this.uiConfiguration = uiConfiguration
        this.uiHelpers = uiHelpers
    }

    /** The library screen of the given tabs. */
    fun libraryFragment(tabs: List<Tab>): Fragment = LibraryFragment.create(tabs)

    /** Opens a detail view over the library, through the host's fragment presenter. */
    fun openBooksView(view: BooksView) {
        openedViews.add(view)
        uiHelpers?.presentFragment?.invoke(LibraryFragment.create(emptyList(), view.toString()))
    }

    /** Closes the top detail view; false when none is open, so the host handles the back press. */
    fun handleBackPressed(): Boolean = openedViews.removeLastOrNull() != null

    fun onDestroyView(host: Activity) {
        if (uiHelpers != null) {
            topBarController = null
            uiHelpers = null
        }
    }

    /** A plain screen naming the library tabs or the opened view. */
    class LibraryFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: android.os.Bundle?): View =
            TextView(inflater.context).apply {
                gravity = Gravity.CENTER
                text = requireArguments().getString(ARG_TITLE)
            }

        companion object {
            private const val ARG_TITLE = "title"

            fun create(tabs: List<Tab>, title: String? = null) = LibraryFragment().apply {
                arguments = android.os.Bundle().apply {
                    putString(ARG_TITLE, title ?: tabs.joinToString { it.name })
                }
            }
        }
    }
}

/** The audio player of the book library: which player to open, and the playback state. */
class AudioPlayerGateway {
    sealed interface OpenAudioPlayer {
        data object Audiobook : OpenAudioPlayer
        data object LiveAudio : OpenAudioPlayer
    }

    data class StateContainer(val state: LiveAudioPlayer.State?)

    private val openAudioPlayerSubject = PublishSubject.create<OpenAudioPlayer>()
    private val stateSubject = BehaviorSubject.createDefault(StateContainer(null))

    val openAudioPlayer: Observable<OpenAudioPlayer> = openAudioPlayerSubject
    val state: Observable<StateContainer> = stateSubject

    fun requestOpenAudioPlayer(player: OpenAudioPlayer) {
        openAudioPlayerSubject.onNext(player)
    }

    fun onLiveAudioStateChanged(player: LiveAudioPlayer, state: LiveAudioPlayer.State) {
        stateSubject.onNext(StateContainer(state))
    }
}

/** What the host's top bar does for the library screens. */
interface TopBarController {
    fun setTitle(title: String?)
    fun setBackButtonVisible(visible: Boolean)
}

/**
 * [requireValidActivity] gives the host activity, [presentFragment] shows a library screen.
 */
class UiHelpers(
    val requireValidActivity: () -> Activity,
    val presentFragment: (Fragment) -> Unit,
) {
    companion object {
        /** The activity, which must not be finishing or destroyed. */
        fun requireValidActivity(activity: Activity): Activity {
            check(!activity.isFinishing && !activity.isDestroyed) { "Activity is not valid" }
            return activity
        }
    }
}

data class BookLibraryUiConfiguration(
    val tintColor: Int? = null,
    val separatorColor: Int? = null,
    val showBackdropBlur: Boolean? = null,
    val detailCoverSize: IntSize? = null,
    val gridColumnCount: Int = 3,
    val backgroundColor: Int? = null,
)

enum class Tab {
    FEATURED,
    CATEGORIES,
    MY_BOOKS,
}

sealed class BooksView {
    sealed class Detail : BooksView() {
        data class PodcastEpisode(val episodeIdentifier: fi.selbenix.booklibraryui.feed.PodcastIdentifier) : Detail()
    }

    data class PodcastSeries(val showIdentifier: fi.selbenix.booklibraryui.feed.PodcastIdentifier) : BooksView()
}

/** The host opens books itself when it gives one. */
interface BookOpening

interface CategoryListIconProvider

interface BindingOverrideAdapterFactory

/** Shows the playback state in the top bar's miniplayer. */
class MiniplayerController(private val binding: fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding) {
    data class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }

    var config: Config? = null
        private set

    fun applyConfiguration(config: Config) {
        this.config = config
    }

    /** Shown while something plays, with its miniplayer title. */
    fun onPlaybackStateChanged(stateContainer: AudioPlayerGateway.StateContainer) {
        val playing = stateContainer.state as? LiveAudioPlayer.State.Playing
        binding.title.text = playing?.metadata?.miniplayerTitle
        binding.root.visibility = if (playing != null) View.VISIBLE else View.GONE
    }
}
