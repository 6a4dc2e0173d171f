/*
 * Casts the argument to Unit and forwards it to StandaloneApp.onUnitEvent.
 */
package fi.selbenix.maggio.library

public class `StandaloneApp$$ExternalSyntheticLambda21`() : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        return StandaloneApp.onUnitEvent(p0 as Unit)
    }
}
