/*
 * Opens an edition described by opening info. It takes the standalone editions service from
 * Provider, finds the edition and refreshes the feed once if the first lookup misses, then asks
 * the library view to show the edition's product. If that view reports success, the tap handler
 * receives the edition and the requested page; otherwise the navigation coordinator opens the
 * issue bookmark. A missing service or edition shows an error alert. When valueOrNull gives null
 * for another dependency, the flow ends with no UI.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.ui.editions.showEditionOpenErrorAlert
import fi.selbenix.rxjava.Single
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import fi.selbenix.common.Log
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.nextAsync
import java.util.UUID

/**
 * Handles the loading and errors involved with opening an Edition.
 *
 * Here, "interactive" means "can show a UI".
 */
class EditionsInteractiveOpener {
    private val editionsStandalone: Single<Optional<EditionsStandalone>>
        get() = Provider.editionsStandalone.single

    private val libraryViewController: Single<LibraryViewController>
        get() = Provider.libraryViewController.single

    private val navigationCoordinator: Single<NavigationCoordinator>
        get() = Provider.navigationCoordinator.single

    private val uiContext: Single<Context>
        get() = Provider.uiContext.single

    /**
     * Turns the callback-based showProduct into a suspend call. The coroutine stays suspended
     * until the callback runs, so the callback must be called exactly once. Without a controller
     * the result is false.
     */
    private suspend fun showEdition(edition: Edition): Boolean {
        val libraryViewController = libraryViewController.valueOrNull() ?: return false

        return suspendCoroutine { continuation ->
            libraryViewController.showProduct(
                productTag = edition.productTag,
                queryId = edition.id,
            ) { opened ->
                continuation.resume(opened)
            }
        }
    }

    private suspend fun openEdition(
        editionsStandalone: EditionsStandalone,
        edition: Edition,
        info: EditionOpeningInfo,
    ) {
        val opened = showEdition(edition)
        if (opened) {
            // The page is handed to the tap handler only after the product view has confirmed it
            // opened.
            editionsStandalone.editionTapHandler.handleTap(edition, info.page)
            return
        }

        // Fallback path: with no coordinator the open ends here with no alert.
        val navigationCoordinator = navigationCoordinator.valueOrNull() ?: return

        navigationCoordinator.openIssueBookmark(info)
    }

    suspend fun openEdition(
        info: EditionOpeningInfo,
    ) {
        // An unavailable value and an empty Optional are both treated as a missing service.
        val editionsStandalone = editionsStandalone.valueOrNull()?.value

        if (editionsStandalone == null) {
            showErrorAlert(info)
            return
        }

        val edition = getEditionUpdatingFeedIfNeeded(editionsStandalone, info)

        if (edition == null) {
            showErrorAlert(info)
            return
        }

        openEdition(
            editionsStandalone = editionsStandalone,
            edition = edition,
            info = info,
        )
    }

    private suspend fun showErrorAlert(info: EditionOpeningInfo) {
        val uiContext = uiContext.valueOrNull() ?: return
        showEditionOpenErrorAlert(uiContext, info)
    }
}

/**
 * Example: an Id not in the current editions makes the first lookup return null, so the feed is
 * updated once and the lookup repeats. If it is still null, the caller shows the error alert.
 */
suspend fun getEditionUpdatingFeedIfNeeded(standalone: EditionsStandalone, info: EditionOpeningInfo): Edition? {
    val edition = findEdition(standalone, info)
    return if (edition != null) {
        edition
    } else {
        standalone.suspendUpdateFeed()
        findEdition(standalone, info)
    }
}

/**
 * Only the title lookup is wrapped in try, so an exception from UUID.fromString or editionAsync in
 * the Id branch reaches the caller.
 */
private suspend fun findEdition(standalone: EditionsStandalone, info: EditionOpeningInfo): Edition? = when (info) {
    is EditionOpeningInfo.Id -> standalone.editions.editionProvider.editionAsync(UUID.fromString(info.id))
    is EditionOpeningInfo.Title -> try {
        val editions = standalone.editions.editionProvider.editions(info.title, info.productTag)
        // Only the first edition from the result of nextAsync is used; an empty list gives null.
        editions.nextAsync().editions.firstOrNull()
    } catch (e: Throwable) {
        // a failed title lookup is logged and treated as not found
        Log.warn(e)
        null
    }
}
