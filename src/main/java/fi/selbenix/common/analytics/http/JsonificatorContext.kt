package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

class JsonificatorContext(
    private val sourceContext: Map<String, Any?>,
) : HashMap<String, Any?>() {

  /**
   * Fixed when the object is built; later changes to the source map are not reflected.
   */
  override val size: Int = sourceContext.size

  override fun get(key: String): Any? {
    val directLookup = sourceContext[key]
    // A key stored with a literal dot is found before the dotted path walk.
    if (directLookup != null) {
      return wrapValue(directLookup)
    }
    // We need to do a dot-separated key lookup because templates will want to do that.
    val components = key.split(".")
    var currentLevel: Map<*, *>? = sourceContext
    var value: Any? = null
    for (component in components) {
      // For "a.b" this gives source["a"]["b"]; once a level is missing the result stays null.
      currentLevel?.let { level ->
        value = level[component]
        // A non-map value keeps the lookup at the current level.
        currentLevel = (value as? Map<*, *>) ?: currentLevel
      } ?: run { value = null }
    }
    return wrapValue(value)
  }

  override fun containsKey(key: String): Boolean {
    if (sourceContext.containsKey(key)) {
      return true
    }
    // We need to do a dot-separated key lookup because templates will want to do that.
    val components = key.split(".")
    var currentLevel: Map<*, *> = sourceContext
    for (component in components) {
      if (!currentLevel.containsKey(component)) {
        return false
      }
      // Only the last component may be a non-map value; inner components must be maps.
      if (component != components.last()) {
        currentLevel = currentLevel[component] as? Map<*, *> ?: return false
      }
    }
    return true
  }

  override fun containsValue(value: Any?): Boolean {
    return sourceContext.containsValue(value)
  }

  override fun isEmpty(): Boolean {
    return sourceContext.isEmpty()
  }

  /**
   * Booleans and lambdas stay raw so sections and lambdas keep working; iterables become JSON
   * arrays; everything else is JSON-serialized.
   */
  private fun wrapValue(obj: Any?): Any? {
    return when (obj) {
      null -> null
      is Mustache.Lambda -> obj
      is Boolean -> obj
      is Iterable<*> -> AnalyticsJsonWrapperArray(obj)
      else -> AnalyticsJsonWrapper(obj)
    }
  }
}
