/*
 * Resolves name paths through nested namespaces and builds nested maps from path-keyed entries.
 * value looks up one segment per level, converts each intermediate value with asNamespace, and
 * turns any lookup failure into null; insertInto nests maps one path segment at a time.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespace {
	operator fun get(name: String): Any?
	fun value(name: List<String>): Any? {
		fun contextValue(context: EvaluationNamespace, name: String, remainder: List<String>): Any? {
			var value = context[name] ?: throw NameLookupInContextFailed(name, null)
			remainder.firstOrNull()?.let { subName ->
				val namespace = asNamespace(value) ?: throw EvaluationError.BadType("EvaluationNamespace", value::class.toString())
				try {
					contextValue(namespace, subName, remainder.drop(1))
				} catch (e: Exception) {
					// Wraps the inner failure with this segment's name, so the chain of causes
					// follows the path.
					throw NameLookupInContextFailed(name, e)
				}?.let { value = it }
			}
			return value
		}
		// An empty path throws EmptyName outside the try, so unlike other failures it reaches the
		// caller.
		val firstInContext = name.firstOrNull() ?: throw EvaluationError.EmptyName
		// Any failure during the lookup yields null
		return try {
			contextValue(this, firstInContext, name.drop(1))
		} catch (e: Exception) {
			null
		}
	}
}

internal fun Map<String, Any?>.copyMutableMap(): MutableMap<String, Any?> {
    return mapValues {
        when (val value = it.value) {
            is MutableMapNamespace -> value.copy()
            else -> value
        }
    }.toMutableMap()
}

fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any?>): Map<String, Any?> {
    val dictionary = mutableMapOf<String, Any?>()

    source.forEach { (key, value) -> dictionary.insertInto(key, value) }

    return dictionary
}

private fun MutableMap<String, Any?>.insertInto(key: List<String>, value: Any?) {
    val currentKey = key.firstOrNull()
    val nextKeyPath = key.drop(1)

    if (currentKey == null) {
        return
    }

    if (nextKeyPath.isEmpty()) {
        this[currentKey] = value
    } else {
        val nested = this[currentKey]
        // A leaf already stored at this segment is replaced by a new map: ["a"]=1 then ["a","b"]=2
        // gives a={b=2}, while the reverse order leaves a=1.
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
