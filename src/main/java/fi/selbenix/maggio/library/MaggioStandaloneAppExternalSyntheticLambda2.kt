/*
 * A zero-argument callback. Id 0 runs an app handler on the stored MaggioStandaloneApp, and any
 * other id runs a News3000ListController handler on the stored controller.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.News3000ListController

class `MaggioStandaloneApp$$ExternalSyntheticLambda2`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$uPNfMv0WVS0RyZEsAP3kZOrrrcQ`(`f$0` as MaggioStandaloneApp)
            else -> News3000ListController.`$r8$lambda$cK56af6KKPh1et_ZKdWuqYZ9zf8`(`f$0` as News3000ListController)
        }
    }
}
