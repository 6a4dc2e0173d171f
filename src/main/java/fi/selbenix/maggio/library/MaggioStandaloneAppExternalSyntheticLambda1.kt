/*
 * Routes a one-argument call to one of three static handlers, chosen by the id fixed at
 * construction. The untyped input is cast to the type that handler expects, and the handler's
 * result is returned.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

class `MaggioStandaloneApp$$ExternalSyntheticLambda1`(
    @JvmField val `$r8$classId`: Int
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        // Id 0 expects a SavedArticlesService and id 1 an EntitlementsUpdate. Every other id, not
        // just 2, falls through to the Event handler, and an input of the wrong type throws
        // ClassCastException.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$XVfrlZifkWXG75C55O2l0IIjUNo`(input as SavedArticlesService)
            1 -> EntitlementsProvider.`$r8$lambda$H_jyMldyvuCXhobjpHJXLMpuct4`(input as EntitlementsUpdate)
            else -> PageViewAnalyticsEventWriter.`$r8$lambda$A86erzBodaKOT2D7EXll5Zu9_ME`(input as Event)
        }
    }
}
