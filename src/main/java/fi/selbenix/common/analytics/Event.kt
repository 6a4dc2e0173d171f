/*
 * Holds a named analytics event, optionally tied to an Activity; attributes go into a map made on
 * first set, and withAttribute returns the same event so calls chain.
 */
package fi.selbenix.common.analytics

import android.app.Activity

class Event private constructor(
    val name: String,
    val activity: Activity?,
) {
    /**
     * Stays null until the first setAttribute call.
     */
    var attributes: MutableMap<String, Any?>? = null

    fun setAttribute(key: String, value: Any?) {
        if (attributes == null)
            attributes = hashMapOf()

        attributes?.put(key, value)
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }

    override fun toString(): String {
        return "Event{name='$name', attributes=$attributes}"
    }

    companion object {
        @JvmStatic
        fun create(name: String) = Event(name, null)
        @JvmStatic
        fun create(name: String, activity: Activity?) = Event(name, activity)
    }

}
