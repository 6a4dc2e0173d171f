/*
 * A one-argument function picked by id: 0 passes the captured TabConfiguration array and a String
 * argument to StandaloneApp.findTabConfiguration, and any other id passes the captured String and
 * a BrazeUser to RemoveFromSubscriptionGroupStep. The Serializable field type lets it hold either
 * value.
 */
package fi.selbenix.maggio.library

import com.braze.BrazeUser
import com.braze.ui.actions.brazeactions.steps.RemoveFromSubscriptionGroupStep

import fi.selbenix.maggio.library.model.TabConfiguration

import java.io.Serializable

public class `StandaloneApp$$ExternalSyntheticLambda9`(public val id: Int, public val captured: Serializable) : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        when (id) {
            0 -> return StandaloneApp.findTabConfiguration(captured as Array<out TabConfiguration>, p0 as String)
            else -> return RemoveFromSubscriptionGroupStep.`$r8$lambda$oohMXWEX5PJNIumSRaal_Lmejd4`(captured as String, p0 as BrazeUser)
        }
    }
}
