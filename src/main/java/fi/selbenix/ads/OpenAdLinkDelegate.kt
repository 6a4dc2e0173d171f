/*
 * Single-method callback through which the host decides how each ad link URL is opened, or ignores
 * it.
 */
package fi.selbenix.ads

public fun interface OpenAdLinkDelegate {

    public sealed interface Action {
        public data object ExternalBrowser : Action

        public data object InAppBrowser : Action

        public data object HandledByHost : Action

        public data object Ignore : Action
    }

    public fun onOpenAdLink(url: String): Action
}
