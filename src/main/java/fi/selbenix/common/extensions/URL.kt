package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

/**
 * Returns a list of URL query key-value pairs
 */
fun URL.queryParams(): List<QueryKeyValuePair> {
    val results = mutableListOf<QueryKeyValuePair>()
    val query = query
    if (!query.isNullOrBlank()) {
        // Components are not percent-decoded. "a=1&b&c=" gives (a, "1"), (b, null) and (c, "").
        for (component in query.split("&")) {
            val componentParts = component.split("=")

            // A component with two or more equals signs, like "a=b=c", is logged and dropped.
            when (componentParts.size) {
                1, 2 -> {
                    results.add(
                        QueryKeyValuePair(
                            key = componentParts[0],
                            value = componentParts.getOrNull(1),
                        ),
                    )
                }
                else -> Log.warn("Unsupported component size: ${componentParts.size} ($component)")
            }
        }
    }
    return results
}

/**
 * Returns a map of URL query key-value pairs, only keeping keys with non-null values.
 */
fun URL.queryParamMap(): Map<String, String> =
    queryParams()
        .mapNotNull { (key, value) -> value?.let { key to it } }
        .toMap()

/**
 * Returns a string representation of this URI without the query component.
 */
fun URL.toStringWithoutQuery(): String {
    val nullQuery: String? = null
    // toURI throws URISyntaxException for URLs that are not valid URIs. A port of -1 is left out
    // of the result.
    return toURI().let { URI(it.scheme, it.userInfo, it.host, it.port, it.path, nullQuery, it.fragment).toString() }
}

/**
 * Returns an Android URI.
 */
fun URL.toAndroidUri(): Uri = Uri.parse(toString())
