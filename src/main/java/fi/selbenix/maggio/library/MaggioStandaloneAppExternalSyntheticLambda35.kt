/*
 * A stateless zero-argument callback that returns the result of one app handler.
 */
package fi.selbenix.maggio.library

class `MaggioStandaloneApp$$ExternalSyntheticLambda35` : Function0<Any?> {

    override fun invoke(): Any? {
        return MaggioStandaloneApp.`$r8$lambda$l926z69WiFrJdtoNva_A7o_JB_0`()
    }
}
