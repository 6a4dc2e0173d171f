/*
 * Adapts a stored Kotlin function to the rxjava Function interface. apply passes that function and
 * the input to a static helper chosen by id.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacherKt
import fi.selbenix.maggio.library.news.cache.`NewsOfflinePrecacherKt$$ExternalSyntheticLambda2`
import fi.selbenix.rxjava.functions.Function

class `MaggioStandaloneApp$$ExternalSyntheticLambda41`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Function1<*, *>
) : Function<Any?, Any?> {

    override fun apply(input: Any?): Any? {
        // Id 0 needs the stored function to be a `MaggioStandaloneApp$$ExternalSyntheticLambda40`,
        // which carries a NewsArticle. Any other id needs a
        // `NewsOfflinePrecacherKt$$ExternalSyntheticLambda2`, and a mismatch throws
        // ClassCastException.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$UNxxM_JheGvdBQ34sq2qs9zgVIA`(
                `f$0` as `MaggioStandaloneApp$$ExternalSyntheticLambda40`,
                input
            )
            else -> NewsOfflinePrecacherKt.`$r8$lambda$4mPVnvzQWm9JRLlz6TksaDfVMlg`(
                `f$0` as `NewsOfflinePrecacherKt$$ExternalSyntheticLambda2`,
                input
            )
        }
    }
}
