/*
 * Supplies the body of a Single. On subscribe, the stored AdManager, the app and the emitter go to
 * an app handler, which then controls what the Single emits.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.SingleOnSubscribe

class `MaggioStandaloneApp$$ExternalSyntheticLambda37`(
    app: MaggioStandaloneApp,
    manager: AdManager
) : SingleOnSubscribe<Any?> {
    /**
     * The constructor takes the app first, but the fields store the manager first, in the order
     * the handler takes its arguments.
     */
    @JvmField val `f$0`: AdManager = manager
    @JvmField val `f$1`: MaggioStandaloneApp = app

    override fun subscribe(emitter: SingleEmitter<Any?>) {
        MaggioStandaloneApp.`$r8$lambda$1PvkaZulWtULrLygScsLjoSJYMw`(`f$0`, `f$1`, emitter)
    }
}
