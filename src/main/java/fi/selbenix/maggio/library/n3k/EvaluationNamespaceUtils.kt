/*
 * Helpers for building namespace maps. One copies a map, also copying any nested mutable map
 * namespaces; the other turns path-keyed entries into nested string-keyed maps, so [a, b] to 1
 * gives {a={b=1}}.
 */
@file:JvmName("EvaluationNamespaceKt")

package fi.selbenix.maggio.library.n3k

internal fun copyMutableMap(map: Map<String, Any?>): MutableMap<String, Any?> =
    map.mapValuesTo(mutableMapOf()) { (_, value) -> if (value is MutableMapNamespace) value.copy() else value }

fun makeNamespaceMapWithStringListToAny(map: Map<List<String>, Any?>): Map<String, Any?> = map.entries.fold(mutableMapOf<String, Any?>()) { acc, entry ->
    acc.insertInto(entry.key, entry.value)
    acc
}

private fun MutableMap<String, Any?>.insertInto(key: List<String>, value: Any?) {
    // An empty path inserts nothing.
    val firstKey = key.firstOrNull() ?: return
    val restKeys = key.drop(1)
    if (restKeys.isEmpty()) {
        this[firstKey] = value
    } else {
        // A non-map value already at this key is replaced by a fresh map.
        val map = this[firstKey] as? MutableMap<String, Any?> ?: mutableMapOf()
        map.insertInto(restKeys, value)
        this[firstKey] = map
    }
}
