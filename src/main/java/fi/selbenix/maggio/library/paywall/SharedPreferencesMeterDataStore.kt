/*
 * Persists meter maps in preferences as JSON strings, one string per key. `set` keeps only Long,
 * Int and array values, encoding arrays as JSON arrays, while `get` parses the string back and
 * turns each JSON array into an `Array<String>`, logging and skipping values of any other type.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * A [MeterDataStore] implementation utilising [SharedPreferences].
 */
class SharedPreferencesMeterDataStore(
        context: Context
) : MeterDataStore {

    private val prefs = AndroidVersionUtils.legacyPreferences(context)

    override fun get(key: String): Map<String, Any>? {
        // A key that was never written, or was cleared, yields null rather than an empty map.
        val string = prefs.getString(key, null) ?: return null

        val jsonObject = JSONObject(string)

        return mutableMapOf<String, Any>()
                .apply {
                    for (mapKey in jsonObject.keys()) {
                        when (val obj = jsonObject.get(mapKey)) {
                            is Long -> {
                                this[mapKey] = obj
                            }
                            is Int -> {
                                this[mapKey] = obj
                            }
                            is JSONArray -> {
                                val array = mutableListOf<String>()
                                for (index in 0 until obj.length()) {
                                    // Each element is cast to String, so a non-string element
                                    // throws a ClassCastException here.
                                    array.add((obj.get(index) as String))
                                }
                                // Stored as a typed array so that a later `set` handles it in its
                                // `Array<*>` branch.
                                this[mapKey] = array.toTypedArray()
                            }
                            else -> Log.warn("Unknown type for value: $obj")
                        }
                    }
                }
    }

    override fun set(key: String, map: Map<String, Any>?) {
        if (map == null) {
            // A null string removes the entry, so a following `get` returns null.
            prefs.edit().putString(key, null).apply()
            return
        }

        val jsonObject = JSONObject()

        for (mapKey in map.keys) {
            // Values of any type other than Long, Int or array fall through this `when` and are
            // not saved.
            when (val obj = map[mapKey]) {
                is Long -> {
                    jsonObject.put(mapKey, obj)
                }
                is Int -> {
                    jsonObject.put(mapKey, obj)
                }
                is Array<*> -> {
                    val array = JSONArray()
                    for (value in obj) {
                        array.put(value)
                    }

                    jsonObject.put(mapKey, array)
                }
            }
        }

        prefs.edit().putString(key, jsonObject.toString()).apply()
    }
}
