package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

/**
 * A wrapper for Gson serialization. Converts [obj] to formal JSON when toString is called.
 */
class AnalyticsJsonWrapper(
    private val obj: Any?,
) {
  private val gson = Gson()

  private fun toJson(obj: Any?): Any? {
    return when (obj) {
      null -> null
      is Mustache.Lambda -> obj
      is String -> gson.toJson(obj).removeSuffix("\"").removePrefix("\"")
      // Primitives etc. are not serialized.
      else -> {
        if (obj::class.java.isPrimitive) {
          obj
        } else {
          // Anything else becomes a full JSON value.
          gson.toJson(obj)
        }
      }
    }
  }

  override fun toString(): String {
    return toJson(obj).toString()
  }
}
