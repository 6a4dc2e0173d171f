/*
 * A one-argument callback holding two captured values, f$0 and f$1, that are passed with the input
 * to the handler chosen by id.
 */
package fi.selbenix.maggio.library

import android.view.View
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.net.URL

class `MaggioStandaloneApp$$ExternalSyntheticLambda6`(
    @JvmField val `f$0`: Any?,
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$1`: Any?
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        // Id 0 needs an AppConfig, a NewsFeedProviderFactory and a URL input. Every other id needs
        // a News3000ListController, a View and N3KSourceData. The id sits between the two captured
        // values in the constructor.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$9Idkfc4uitVVFydq4lmXkL__0a4`(`f$0` as AppConfig, `f$1` as NewsFeedProviderFactory, input as URL)
            else -> News3000ListController.`$r8$lambda$XmPR5_QpUMNDioddBx8MZt572_o`(`f$0` as News3000ListController, `f$1` as View, input as News3000ListController.N3KSourceData)
        }
    }
}
