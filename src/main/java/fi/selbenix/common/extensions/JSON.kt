package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Elements that are not T are dropped, so the list can be shorter than length().
 */
inline fun <reified T : Any> JSONArray.toList(): List<T> =
    List(length()) { get(it) }.filterIsInstance<T>()

/**
 * Values that are not T are skipped. Keys keep the order keys() returns them in.
 */
inline fun <reified T : Any> JSONObject.toMap(): Map<String, T> {
    val map = LinkedHashMap<String, T>()
    keys().forEach { key ->
        val value = opt(key)
        if (value is T) map[key] = value
    }
    return map
}

fun <T : Any> JSONArray.mapNotNull(transform: (Any) -> T?): List<T> = List(length()) { transform(get(it)) }.filterNotNull()

/**
 * Returns value associated with given [key] as [String] if exists and is not blank; otherwise `null`
 */
fun JSONObject.optStringOrNull(key: String): String? = optString(key).takeUnless { it.isBlank() }
