/*
 * A no-argument function picked by id: 0 returns StandaloneApp.adManagerValue for the captured
 * AdManager, and any other id calls a UserJavascriptInterfaceBase method with the captured String.
 */
package fi.selbenix.maggio.library

import com.braze.ui.UserJavascriptInterfaceBase

import fi.selbenix.ads.AdManager

public class `StandaloneApp$$ExternalSyntheticLambda14`(public val captured: Any?, public val id: Int) : Function0<Any?> {
    public override fun invoke(): Any {
        when (id) {
            0 -> return StandaloneApp.adManagerValue(captured as AdManager)
            else -> return UserJavascriptInterfaceBase.`$r8$lambda$RG_P0_OenP8ozGFB9a2ZQ5uV1MM`(captured as String)
        }
    }
}
