package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

import java.io.InputStream
import java.io.OutputStream

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Copies until end of stream, then flushes and closes both streams even when reading or writing
 * throws.
 */
@Suppress("NestedBlockDepth")
internal fun download(input: InputStream, output: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    try {
        while (true) {
            val bytesRead = input.read(buffer)
            if (bytesRead != -1) {
                output.write(buffer, 0, bytesRead)
            } else {
                break
            }
        }
    } catch (ex: Exception) {
        throw ex
    } finally {
        output.flush()
        output.close()
        input.close()
    }
}

private fun parseArticleArray(array: JSONArray): List<Any?> =
    (0 until array.length())
        .map { index -> array[index] }
        .map(::parseArticleValue)

internal fun parseArticleFields(json: String): Map<String, Any?> {
    val tokener = JSONTokener(json)
    // A top-level array or primitive casts to null and yields an empty map.
    val jsonObject = tokener.nextValue() as? JSONObject

    return when (jsonObject) {
        null -> {
            Log.error("Failed to parse article value")
            mapOf()
        }

        else -> parseArticleObject(jsonObject)
    }
}

/**
 * JSON nulls are dropped from objects but stay as null entries in arrays, so
 * {"a":null,"b":[1,null]} gives {"b":[1,null]}.
 */
private fun parseArticleObject(obj: JSONObject): Map<String, Any?> =
    obj.keys().asSequence().fold(mutableMapOf()) { acc, key ->
        val value = parseArticleValue(obj[key])
        if (value != null) {
            acc[key] = value
        }
        acc
    }

@SuppressWarnings("ReturnCount")
private fun parseArticleValue(value: Any): Any? =
    when (value) {
        JSONObject.NULL,
        -> null

        is JSONObject -> parseArticleObject(value)
        is JSONArray -> parseArticleArray(value)
        else -> value
    }
