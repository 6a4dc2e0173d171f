/*
 * A zero-argument callback. Id 0 passes the stored PrivacyPolicyConsentInterface to an app
 * handler, and any other id passes the stored CronetRetryHandler to its handler.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.urldownload.CronetRetryHandler

class `MaggioStandaloneApp$$ExternalSyntheticLambda27`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$7_UnvRlIHsJ0yvrKFohcoTTHSy0`(`f$0` as PrivacyPolicyConsentInterface)
            else -> CronetRetryHandler.`$r8$lambda$Zbpf7gp4EuO7NZb1LxpCyEdXMp8`(`f$0` as CronetRetryHandler)
        }
    }
}
