/*
 * A one-argument function picked by id: 0 passes the captured TabConfiguration array and a String
 * argument to StandaloneApp.matchTabConfiguration, and any other id passes the captured String and
 * a BrazeUser argument to UserJavascriptInterfaceBase.
 */
package fi.selbenix.maggio.library

import com.braze.BrazeUser
import com.braze.ui.UserJavascriptInterfaceBase

import fi.selbenix.maggio.library.model.TabConfiguration

import java.io.Serializable

/**
 * The Serializable field can hold either the array or the String, and a value of the wrong kind
 * for the id fails its cast with ClassCastException.
 */
public class `StandaloneApp$$ExternalSyntheticLambda11`(public val id: Int, public val captured: Serializable) : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        when (id) {
            0 -> return StandaloneApp.matchTabConfiguration(captured as Array<out TabConfiguration>, p0 as String)
            else -> return UserJavascriptInterfaceBase.`$r8$lambda$nOCvwCp4PnE6IjL84PlQA2mcqAg`(captured as String, p0 as BrazeUser)
        }
    }
}
