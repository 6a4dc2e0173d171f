/*
 * Decides whether a link tapped in the Editions reader is handed to the host app or opened in an
 * in-app browser. When a current universal link opener exists and recognises the link, the reader
 * is closed and the link is opened asynchronously once the opener's single emits, and
 * HandledByHost is returned at once; otherwise InAppBrowser is returned.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.OpenLinkDelegate
import fi.selbenix.editions.Editions
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Manages handing off universal links from the Editions Reader to the host app.
 */
class EditionsOpenLinkDelegate : OpenLinkDelegate {
    private val editions: Editions?
        get() = (Provider.editionsStandalone.get() as EditionsStandalone?)?.editions

    private val universalLinkOpener: ProviderActivityLifecycleCurrentValueWrapper<UniversalLinkOpener>
        get() = Provider.universalLinkOpener

    override fun onOpenAdLink(link: String): OpenLinkDelegate.Action {
        // The current opener is read synchronously only for the recognition check; if it is null,
        // every link goes to the in-app browser.
        val universalLinkOpener = universalLinkOpener.getObservable().value?.value
        if (universalLinkOpener != null && universalLinkOpener.isUniversalLink(link)) {
            editions?.closeEditionReader()
            this.universalLinkOpener
                .getValidSingle()
                .subscribeBy {
                    it.tryToOpenUniversalLink(link, NavigationSource.Editions, null) { }
                }
            return OpenLinkDelegate.Action.HandledByHost.INSTANCE
        }
        return OpenLinkDelegate.Action.InAppBrowser.INSTANCE
    }
}
