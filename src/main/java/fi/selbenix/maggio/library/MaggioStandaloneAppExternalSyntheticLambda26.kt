/*
 * A stateless one-argument callback that casts the input and forwards it to a handler chosen by
 * id.
 */
package fi.selbenix.maggio.library

import android.graphics.Bitmap
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.News3000LayoutViewProviderKt

class `MaggioStandaloneApp$$ExternalSyntheticLambda26`(
    @JvmField val `$r8$classId`: Int
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return when (`$r8$classId`) {
            // The input is cast to Unit before the call, so for id 0 any value other than Unit
            // throws. Id 1 expects a Throwable, and every other id a Bitmap.
            0 -> MaggioStandaloneApp.`$r8$lambda$EQ1bLnSDx6KxvIFuVBkH_Nu37Eo`(input as Unit)
            1 -> LibraryAnalytics.`$r8$lambda$_0HwdkvHkeP1oUlpaJD_59t0mEA`(input as Throwable)
            else -> News3000LayoutViewProviderKt.`$r8$lambda$FEBbdbD9wM4p7C_2RU29eq0UAJY`(input as Bitmap)
        }
    }
}
