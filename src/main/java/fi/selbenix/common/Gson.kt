/*
 * Null-tolerant and throwing lookups of named members in Gson JsonObjects. The WithName helpers
 * cast a member to the expected type, and getStringValueOrNull keeps only string primitives.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

public fun arrayWithName(jsonObject: JsonObject, name: String): JsonArray? {
    return jsonObject.get(name) as? JsonArray
}

public fun objectWithName(jsonObject: JsonObject, name: String): JsonObject? {
    return jsonObject.get(name) as? JsonObject
}

/**
 * A missing member and a member that is not an object each raise a JsonParseException with its own
 * message, where objectWithName would return null.
 */
public fun tryObjectWithName(jsonObject: JsonObject, name: String): JsonObject {
    if (jsonObject.has(name)) {
        return jsonObject.get(name) as? JsonObject
            ?: throw JsonParseException("Expected value with name $name in $jsonObject to be an object")
    } else {
        throw JsonParseException("Expected to find object with name $name in $jsonObject")
    }
}

public fun getStringValueOrNull(jsonElement: JsonElement): String? {
    return (jsonElement as? JsonPrimitive)?.let {
        getStringValueOrNull(it)
    }
}

public fun getStringValueOrNull(jsonPrimitive: JsonPrimitive): String? {
    // Numbers and booleans are primitives too, but they give null here rather than their text.
    return if (jsonPrimitive.isString) jsonPrimitive.asString else null
}

private inline fun <reified T> valueWithName(jsonObject: JsonObject, name: String): T? {
    return jsonObject.get(name) as? T
}
