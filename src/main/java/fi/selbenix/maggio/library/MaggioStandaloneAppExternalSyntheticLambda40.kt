/*
 * Binds one NewsArticle, so that each Optional passed in later goes to an app handler together
 * with that article.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.NewsArticle

class `MaggioStandaloneApp$$ExternalSyntheticLambda40`(
    @JvmField val `f$0`: NewsArticle
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return MaggioStandaloneApp.`$r8$lambda$Mc2D8DO1U_JcyALeoWt8TY8raF0`(`f$0`, input as Optional<*>)
    }
}
