/*
 * A no-argument function picked by id: 0 returns StandaloneApp.privacyConsentValue for the
 * captured consent interface, and any other id returns the first KType's classifier, throwing on
 * an empty list.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

import kotlin.reflect.KType

public class `StandaloneApp$$ExternalSyntheticLambda7`(public val captured: Any?, public val id: Int) : Function0<Any?> {
    public override fun invoke(): Any? {
        when (id) {
            0 -> return StandaloneApp.privacyConsentValue(captured as PrivacyPolicyConsentInterface)
            else -> return (captured as List<KType>)[0].classifier
        }
    }
}
