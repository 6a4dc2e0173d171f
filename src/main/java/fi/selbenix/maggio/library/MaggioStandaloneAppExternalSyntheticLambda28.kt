/*
 * A stateless one-argument callback. Id 0 sends an AnalyticsContextProvider to an app handler, and
 * any other id sends a Pair of any element types to a TopBarConfiguratorKt handler.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.maggio.library.ui.TopBarConfiguratorKt

class `MaggioStandaloneApp$$ExternalSyntheticLambda28`(
    @JvmField val `$r8$classId`: Int
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$4PfNYJoE3bN8et6waqrsXz09HsU`(input as AnalyticsContextProvider)
            else -> TopBarConfiguratorKt.`$r8$lambda$Rlg6tzN_WuZSEwNh8b_2QvaRwsE`(input as Pair<*, *>)
        }
    }
}
