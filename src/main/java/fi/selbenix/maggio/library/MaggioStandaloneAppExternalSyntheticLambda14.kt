/*
 * A one-argument callback bound to a captured value. Id 0 pairs a TabConfiguration array with a
 * String input, and any other id pairs a NewsImageView with a Picasso input.
 */
package fi.selbenix.maggio.library

import com.squareup.picasso.Picasso
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider
import fi.selbenix.maggio.library.news.NewsImageView

class `MaggioStandaloneApp$$ExternalSyntheticLambda14`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        // Only id 0 reaches the tab handler. Any other value falls through to the image handler,
        // so both the captured value and the input must fit that branch's types.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$K2_e06rc3DNbPrkjCFtri3ib20A`(`f$0` as Array<TabConfiguration>, input as String)
            else -> News3000LayoutViewProvider.`$r8$lambda$0MKwqhvcwxnWE_l8Q7tqaR_YAmw`(`f$0` as NewsImageView, input as Picasso)
        }
    }
}
