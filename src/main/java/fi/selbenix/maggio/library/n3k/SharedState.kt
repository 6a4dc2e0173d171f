package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.sharedstate.SharedStateStorage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Collections

/**
 * The app's shared states as names for expressions. A state is read as JSON (objects, arrays,
 * numbers, strings and booleans); one that is no JSON is read as its text. Every name read is
 * remembered, so that the feed is laid out again when one of those states changes.
 */
class SharedState(private val storage: SharedStateStorage) : EvaluationNamespace {
    private val accessed: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    val accessedKeys: Set<String>
        get() = synchronized(accessed) { accessed.toSet() }

    override fun get(name: String): Any? {
        accessed += name
        val text = storage.get(name)?.toString(Charsets.UTF_8) ?: return null
        return try {
            fromJson(JSONTokener(text).nextValue())
        } catch (e: JSONException) {
            text
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        JSONObject.NULL -> null
        is Long -> value.toDouble()
        else -> value
    }
}
