/*
 * A one-argument callback bound to a captured object. Id 0 pairs an AsyncProvider with a
 * NewsArticle, and any other id pairs a News3000ListController with a Set of any elements.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsArticle

class `MaggioStandaloneApp$$ExternalSyntheticLambda36`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$haIbPkivPGyzNJcLks47is1LOgo`(`f$0` as AsyncProvider, input as NewsArticle)
            else -> News3000ListController.`$r8$lambda$C_ykDF2u6kJTWqRK8VYpZm0tjB8`(`f$0` as News3000ListController, input as Set<*>)
        }
    }
}
