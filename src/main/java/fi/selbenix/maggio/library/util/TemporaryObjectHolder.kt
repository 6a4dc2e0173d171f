package fi.selbenix.maggio.library.util

import fi.selbenix.common.safeUncheckedCast

import java.util.LinkedHashMap

/**
 * A temporary in-memory object holder, for instances that are not saved to a Bundle.
 *
 * **Objects are lost when the app process ends.**
 */
object TemporaryObjectHolder {
    private val objects = LinkedHashMap<String, Any>()


    /**
     * Removes and returns the object for a given key.
     *
     * @param key the key associated with the object
     * @param <T> the object type, derived from the call
     * @return the object associated with the given key, or null if there is none
     */
    fun <T> consume(key: String): T? {
        // remove makes this one-shot: a second consume for the same key returns null.
        return objects.remove(key)?.safeUncheckedCast()
    }

    fun hasValue(key: String): Boolean {
        // Null objects are never stored, so this is true exactly when the key is present.
        return objects[key] != null
    }

    /**
     * Saves an object. Null objects are ignored.
     *
     * @param key the key under which the object is saved
     * @param obj the object to be saved for later consumption
     */
    fun save(key: String, obj: Any?) {
        if (obj != null) {
            // Saving under an existing key replaces the earlier object.
            objects.put(key, obj)
        }
    }
}
