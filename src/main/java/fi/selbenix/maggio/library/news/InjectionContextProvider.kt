package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import java.util.concurrent.ConcurrentHashMap

/**
 * The injection contexts of the purchase flow views, by the key that their pages' MRAID URLs name
 * ("injectionContext-KEY"). generateMraidInjectionContext adds the named context to the script.
 */
object InjectionContextProvider {
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}
