/*
 * Closed set of app events, each a bare object or a data class carrying JSON, a flag or a string.
 */
package fi.selbenix.ads.interfaces

import org.json.JSONObject

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
internal sealed interface MraidAppEvent {
    data class PlaceNewsArticleAd(val payload: JSONObject) : MraidAppEvent
    data class InsertNewsArticleAds(val payload: JSONObject) : MraidAppEvent
    data object Close : MraidAppEvent
    data object OpenSignIn : MraidAppEvent
    data class SetSwipingEnabled(val isSwipingEnabled: Boolean) : MraidAppEvent
    data class SetConsent(val consentJson: String) : MraidAppEvent
}
