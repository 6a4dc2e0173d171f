/*
 * A no-argument function picked by id: 0 returns StandaloneApp.provideAppValue for the captured
 * app, and any other id runs LibraryActivity.runIapRestorer on the captured AutomaticIapRestorer.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.ui.LibraryActivity

public class `StandaloneApp$$ExternalSyntheticLambda28`(public val captured: Any?, public val id: Int) : Function0<Any?> {
    public override fun invoke(): Any {
        when (id) {
            0 -> return StandaloneApp.provideAppValue(captured as StandaloneApp)
            else -> return LibraryActivity.runIapRestorer(captured as AutomaticIapRestorer)
        }
    }
}
