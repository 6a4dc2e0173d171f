/*
 * Logs prioritized messages with a key-value suffix built from a stack of context maps. Callers
 * push maps with addContext or addContextKey and remove the newest with popContext. Each log call
 * copies that stack under the instance lock, appends its own map last, and merges the maps into
 * one string. Output goes to Log.log when useLogging is set, otherwise to standard output.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import java.util.Collections

internal class StylingLog @JvmOverloads constructor(private val useLogging: Boolean = true) {
    @Suppress("PropertyName")
    private val context = mutableListOf<Map<String, Any>>()
    /**
     * Highest priority number still emitted: 5 lets error (2) through debug (5) but drops verbose
     * (6).
     */
    private var level: Int = 5

    fun clearContext() = synchronized(this) {
        context.clear()
    }

    fun addContext(context: Map<String, Any>) =
        synchronized(this) {
            this.context += context
        }

    fun addContextKey(key: String, value: Any) =
        addContext(Collections.singletonMap(key, value))

    fun popContext() = synchronized(this) {
        if (context.isNotEmpty()) {
            // Removes only the most recently pushed map, so pushes and pops must pair up; popping
            // an empty stack does nothing.
            context.removeAt(context.lastIndex)
        }
    }

    fun info(format: String, error: Throwable? = null, context: Map<String, Any>? = null) =
        log(4, format, error, context = context)

    fun debug(format: String, error: Throwable? = null, context: Map<String, Any>? = null) =
        log(5, format, error, context = context)

    fun verbose(format: String, error: Throwable? = null, context: Map<String, Any>? = null) =
        log(6, format, error, context = context)

    fun warn(format: String, error: Throwable? = null, context: Map<String, Any>? = null) =
        log(3, format, error, context = context)

    fun error(format: String, error: Throwable? = null, context: Map<String, Any>? = null) =
        log(2, format, error, context = context)

    private fun log(
        priority: Int,
        format: String,
        error: Throwable?,
        context: Map<String, Any>? = null
    ) {
        if (priority > level) {
            return
        }

        val safeContext: List<Map<String, Any>> = synchronized(this) {
            // The copy is taken under the lock so that merging and formatting run without holding
            // it.
            if (context == null) ArrayList(this.context) else ArrayList(this.context).apply {
                add(context)
            }
        }

        val formatWithContext = if (safeContext.isNotEmpty()) {
            // Later maps override earlier ones on duplicate keys, so a per-call {a: 2} over a
            // pushed {a: 1} yields "a: 2".
            val flattened = safeContext.fold(mapOf<String, Any>()) { merged, map -> merged + map }
            val parts = flattened.entries.map { "${it.key}: ${it.value}" }
            val contextString = parts.joinToString()
            // Maps that are all empty give an empty string, which leaves the format unchanged.
            if (contextString.isNotEmpty()) "$format $contextString" else format
        } else {
            format
        }

        if (useLogging) {
            Log.log(priority, formatWithContext, error, 1)
        } else {
            val errorString = error?.toString() ?: ""
            print("$priority: $formatWithContext$errorString")
        }
    }
}
