/*
 * A no-argument function picked by id: 0 returns StandaloneApp.computeAppValue for the captured
 * app, and any other id calls a BrazeActionParser method with the captured Uri.
 */
package fi.selbenix.maggio.library

import android.net.Uri

import com.braze.ui.actions.brazeactions.BrazeActionParser

public class `StandaloneApp$$ExternalSyntheticLambda34`(public val captured: Any?, public val id: Int) : Function0<Any?> {
    public override fun invoke(): Any? {
        when (id) {
            0 -> return StandaloneApp.computeAppValue(captured as StandaloneApp)
            else -> return BrazeActionParser.`$r8$lambda$xJfG46aOs8fDMxLv0xl_0gwVu_I`(captured as Uri)
        }
    }
}
