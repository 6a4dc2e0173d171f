package fi.selbenix.maggio.library.editions

import android.content.Context
import android.widget.Toast

import fi.selbenix.Richie
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The app's use of the Editions SDK: the [Editions] instance and what the edition screens share
 * around it (the download coordinator, the tap handler, the deleter), the catalog update cycle, and
 * the handling of failed downloads (a paywall or sign-in view where the failure asks for one,
 * otherwise a toast).
 */
class EditionsStandalone private constructor(
    val editions: Editions,
    private val editionDownloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val stringProvider: StringProvider,
    private val scope: CoroutineScope,
    context: Context,
) {
    /**
     * Where the catalog update cycle stands; see [getUpdateCycleFlow].
     */
    enum class UpdateCycleState {
        UPDATING,
        FINISHED,
    }

    val downloadCoordinator: EditionsDownloadCoordinator =
        EditionsDownloadCoordinator(editions.editionPresenter, editions.downloadedEditionsManager, scope)

    val editionTapHandler: EditionTapHandler = EditionTapHandler(
        context,
        editions.downloadedEditionsProvider,
        editions.editionPresenter,
        downloadCoordinator,
        scope,
    )

    val editionsDeleter: EditionsDeleter = EditionsDeleter(editions.downloadedEditionsManager, scope)

    /**
     * Emits once the catalog may have changed: at creation and after every update. The last
     * emission is replayed, so a screen that starts collecting later builds its content at once.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(replay = 1)
    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    private val mutableUpdateCycleFlow = MutableSharedFlow<UpdateCycleState>(replay = 1)

    /**
     * Number of updates started and not yet finished.
     */
    private var runningUpdates = 0

    init {
        mutableUpdateFlow.tryEmit(Unit)
        downloadCoordinator.errorFlow
            .onEach { handleDownloadError(it) }
            .launchIn(scope)
    }

    /**
     * UPDATING when a catalog update starts, FINISHED when the last running one has ended. The
     * latest state is replayed to a new collector.
     */
    fun getUpdateCycleFlow(): Flow<UpdateCycleState> = mutableUpdateCycleFlow.asSharedFlow()

    /**
     * Updates the catalog (and the on-disk list) in the background.
     */
    fun updateFeed() {
        scope.launch { suspendUpdateFeed() }
    }

    /**
     * Updates the catalog and returns once the update has ended, successfully or not.
     */
    suspend fun suspendUpdateFeed(): Boolean {
        runningUpdates += 1
        mutableUpdateCycleFlow.emit(UpdateCycleState.UPDATING)
        val success = suspendCoroutine { continuation ->
            editions.updateFeed { success -> continuation.resume(success) }
        }
        runningUpdates -= 1
        mutableUpdateFlow.emit(Unit)
        if (runningUpdates == 0) {
            mutableUpdateCycleFlow.emit(UpdateCycleState.FINISHED)
        }
        return success
    }

    /**
     * A failure that the backend gave a reason for may show the paywall or sign-in view; any other
     * failure, or one that no view took over, is told in a toast.
     */
    private fun handleDownloadError(error: EditionDownloadError) {
        val reason = error.error
        if (reason is DownloadInfoException &&
            editionDownloadFailurePaywallPresenter.handleEditionDidFailLoading(error.edition, reason)
        ) {
            return
        }
        toastPoster.post(
            stringProvider.getString(R.string.ui_error_issue_open_error, error.edition.title),
            Toast.LENGTH_LONG,
        )
    }

    /**
     * Hands the reader's analytics events to the app's analytics.
     */
    private object LibraryAnalyticsListener : AnalyticsListener {
        override fun onAnalyticsEvent(event: AnalyticsEvent) {
            var libraryEvent = Event.create(event.name.id, event.activity)
            event.parameters.forEach { (key, value) ->
                libraryEvent = libraryEvent.withAttribute(key, value)
            }
            LibraryAnalytics.write(libraryEvent)
        }
    }

    companion object {
        /**
         * Builds the Editions SDK through [factory] (with the user's storage location, and the
         * bookmarks provider as the reader's bookmarks gateway) and waits for its initialization.
         * Throws when the SDK cannot be created or initialized.
         */
        suspend fun create(
            factory: Richie,
            editionsTokenProvider: TokenProvider,
            applicationContext: Context,
            userProfile: UserProfile,
            editionDownloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
            toastPoster: ForegroundToastPoster,
            stringProvider: StringProvider,
            bookmarksProvider: BookmarksProvider?,
            scope: CoroutineScope,
        ): EditionsStandalone {
            val editions = factory.editions(
                tokenProvider = editionsTokenProvider,
                analyticsListener = LibraryAnalyticsListener,
                configuration = EditionsConfiguration(storageLocation = userProfile.storageLocation),
                bookmarksGateway = bookmarksProvider,
            ) ?: error("Editions SDK is not available")
            return EditionsStandalone(
                editions = editions,
                editionDownloadFailurePaywallPresenter = editionDownloadFailurePaywallPresenter,
                toastPoster = toastPoster,
                stringProvider = stringProvider,
                scope = scope,
                context = applicationContext,
            )
        }
    }
}
