/*
 * An Event carries a name, an optional Activity and an attribute map that stays null until the
 * first setAttribute. withAttribute returns the same instance, so attributes can be chained after
 * create.
 */
package fi.selbenix.common.analytics

import android.app.Activity

import androidx.collection.SimpleArrayMap

class Event private constructor(val name: String, val activity: Activity?) {
    var attributes: SimpleArrayMap<String, Any?>? = null

    override fun toString(): String {
        return "Event{name='$name', attributes=$attributes}"
    }

    companion object {
        @JvmStatic
        fun create(name: String): Event {
            return Event(name, null)
        }

        @JvmStatic
        fun create(name: String, activity: Activity?): Event {
            return Event(name, activity)
        }
    }

    fun setAttribute(key: String, value: Any?) {
        if (attributes == null) {
            // The map starts with room for one entry and grows as needed; putting a key again
            // overwrites its earlier value.
            attributes = SimpleArrayMap(1)
        }

        attributes?.put(key, value)
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }
}
