/*
 * Casts the argument to a String-to-String map and hands it to StandaloneApp.onAttributes.
 */
package fi.selbenix.maggio.library

public class `StandaloneApp$$ExternalSyntheticLambda20`() : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        return StandaloneApp.onAttributes(p0 as Map<String, String>)
    }
}
