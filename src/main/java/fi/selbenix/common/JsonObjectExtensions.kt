package fi.selbenix.common

import kotlinx.serialization.json.JsonObject

/** True when the object holds the key, even with a JSON null. */
fun JsonObject.has(key: String): Boolean = containsKey(key)
