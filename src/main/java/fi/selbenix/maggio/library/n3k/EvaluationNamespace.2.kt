package fi.selbenix.maggio.library.n3k

/**
 * Nested mutable namespaces are copied so changes to the result don't reach the source; other
 * values are shared.
 */
internal fun copyMutableMap(map: Map<String, Any?>): Map<String, Any?> {
    return map.mapValues {
        when (val value = it.value) {
            is MutableMapNamespace -> value.copy()
            else -> value
        }
    }
}

/**
 * Builds nested maps from key paths, e.g. ["a","b"]=1 and ["a","c"]=2 give {a={b=1, c=2}}.
 */
fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any?>): Map<String, Any?> {
    val dictionary = mutableMapOf<String, Any?>()

    source.forEach { (key, value) -> dictionary.insertInto(key, value) }

    return dictionary
}

private fun MutableMap<String, Any?>.insertInto(key: List<String>, value: Any?) {
    val currentKey = key.firstOrNull()
    val nextKeyPath = key.drop(1)

    // An empty key path is ignored.
    if (currentKey == null) {
        return
    }

    if (nextKeyPath.isEmpty()) {
        this[currentKey] = value
    } else {
        val nested = this[currentKey]
        // A non-map value on the path is replaced by a new map, losing the old value.
        if (nested !is MutableMap<*, *>) {
            val dictionary = mutableMapOf<String, Any?>()
            this[currentKey] = dictionary
            dictionary.insertInto(nextKeyPath, value)
        } else {
            @Suppress("UNCHECKED_CAST")
            (nested as? MutableMap<String, Any?>)?.insertInto(key = nextKeyPath, value = value)
        }
    }
}
