/*
 * Binds one MaggioStandaloneApp, so that each AdManager passed in later goes to the app's handler
 * together with that app.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager

class `MaggioStandaloneApp$$ExternalSyntheticLambda12`(
    @JvmField val `f$0`: MaggioStandaloneApp
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return MaggioStandaloneApp.`$r8$lambda$E6i_C7pzyeeB_UgiLvh6Tul86fM`(`f$0`, input as AdManager)
    }
}
