/*
 * Adapts a stored Kotlin function to the rxjava Function interface. apply passes that function and
 * the input to a static helper chosen by id, and returns the helper's result.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.`News3000LayoutViewProvider$$ExternalSyntheticLambda10`
import fi.selbenix.maggio.library.news.analytics.NewsAnalyticsHelperKt
import fi.selbenix.rxjava.functions.Function

class `MaggioStandaloneApp$$ExternalSyntheticLambda13`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Function1<*, *>
) : Function<Any?, Any?> {

    override fun apply(input: Any?): Any? {
        // The stored function is cast to a concrete class for each id. Id 0 needs a
        // `MaggioStandaloneApp$$ExternalSyntheticLambda12`, and any other id a
        // News3000LayoutViewProvider one. A mismatch throws ClassCastException.
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$ZqJT2_ftAZjVqEp_5HVSAx7YIjo`(
                `f$0` as `MaggioStandaloneApp$$ExternalSyntheticLambda12`,
                input
            )
            else -> NewsAnalyticsHelperKt.`$r8$lambda$8P_W6BxuhRNltdKVbYovc81u8D8`(
                `f$0` as `News3000LayoutViewProvider$$ExternalSyntheticLambda10`,
                input
            )
        }
    }
}
