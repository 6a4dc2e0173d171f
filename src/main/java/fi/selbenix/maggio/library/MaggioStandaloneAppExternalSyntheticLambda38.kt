/*
 * A one-argument callback. Id 0 pairs the stored MaggioStandaloneApp with an Optional input, and
 * any other id pairs a News3000ListController with a List input.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.News3000ListController

class `MaggioStandaloneApp$$ExternalSyntheticLambda38`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$0_bp3jFna09Bpsy13jflnx4i6Pc`(`f$0` as MaggioStandaloneApp, input as Optional<*>)
            else -> News3000ListController.`$r8$lambda$wRYIiHhtl6mdUtw8NiUAc2_bJKY`(`f$0` as News3000ListController, input as List<*>)
        }
    }
}
