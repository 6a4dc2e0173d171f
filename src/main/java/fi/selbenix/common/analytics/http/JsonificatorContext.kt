/*
 * Read-only map view over a source context that wraps values on lookup. Lambdas and booleans are
 * returned as is, iterables become AnalyticsJsonWrapperArray and other non-null values become
 * AnalyticsJsonWrapper. Dotted keys are resolved through nested maps. Nothing is stored in the
 * inherited HashMap, so size, isEmpty, containsKey and containsValue all answer from the source.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache.Lambda

import java.util.HashMap

class JsonificatorContext(private val sourceContext: Map<String, Any>) : HashMap<String, Any>() {
    /**
     * Fixed when the object is built, so later changes to the source are not reflected here.
     */
    override val size = sourceContext.size

    override fun get(key: String): Any? {
        sourceContext[key]?.let { return wrapValue(it) }

        // Possibly traverse nested maps
        val pathToTry = key.split(".")
        var mapToTry: Map<String, Any?>? = sourceContext
        var innerPathValue: Any? = null
        for (str in pathToTry) {
            innerPathValue = mapToTry?.get(str)
            if (innerPathValue is Map<*, *>) {
                mapToTry = innerPathValue as Map<String, Any?>
            }
        }
        return wrapValue(innerPathValue)
    }

    private fun wrapValue(value: Any?): Any? =
        when (value) {
            null -> null
            is Lambda -> value
            is Boolean -> value
            is Iterable<*> -> AnalyticsJsonWrapperArray(value)
            else -> AnalyticsJsonWrapper(value)
        }

    /**
     * A dotted key counts only when every segment exists and every segment but the last maps to a
     * Map. For example, "user.id" is true only if user is a map holding id.
     */
    override fun containsKey(key: String): Boolean {
        if (sourceContext.containsKey(key)) return true

        var mapToTry: Map<String, Any?> = sourceContext

        // Traverse nested maps
        val pathToTry = key.split(".")
        for ((index, str) in pathToTry.withIndex()) {
            if (!mapToTry.containsKey(str)) {
                return false
            }
            if (index == pathToTry.lastIndex) continue
            mapToTry = mapToTry[str] as? Map<String, Any?> ?: return false
        }
        return true
    }

    /**
     * Compares against the raw source values, not the wrapped ones.
     */
    override fun containsValue(value: Any): Boolean = sourceContext.containsValue(value)

    override fun isEmpty(): Boolean = sourceContext.isEmpty()
}
