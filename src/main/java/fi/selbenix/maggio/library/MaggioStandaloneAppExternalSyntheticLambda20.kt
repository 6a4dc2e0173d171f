/*
 * A zero-argument callback. Id 0 passes the stored DriverFactory to an app handler, and any other
 * id passes the stored CronetRequestTimeoutHandler to its own handler.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.urldownload.CronetRequestTimeoutHandler
import fi.selbenix.maggio.library.n3k.DriverFactory

class `MaggioStandaloneApp$$ExternalSyntheticLambda20`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$JtetJqQPIhkr6VUYjjg16Aailvc`(`f$0` as DriverFactory)
            else -> CronetRequestTimeoutHandler.`$r8$lambda$CdYR8DHH1QgSvmI2_hJyKePsn4Y`(`f$0` as CronetRequestTimeoutHandler)
        }
    }
}
