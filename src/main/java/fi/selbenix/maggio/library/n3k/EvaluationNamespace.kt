package fi.selbenix.maggio.library.n3k

interface EvaluationNamespace {
	operator fun get(name: String): Any?
	fun value(name: List<String>): Any? {
		fun contextValue(context: EvaluationNamespace, name: String, remainder: List<String>): Any? {
			// A null value counts as missing, so a stored null ends the lookup instead of being
			// returned.
			var value = context[name] ?: throw NameLookupInContextFailed(name, null)
			remainder.firstOrNull()?.let { subName ->
				val namespace = asNamespace(value) ?: throw EvaluationError.BadType("EvaluationNamespace", value::class.toString())
				try {
					// Each further segment must resolve to a namespace; its failure is rethrown
					// with this name so the chain shows the full path.
					contextValue(namespace, subName, remainder.drop(1))
				} catch (e: Exception) {
					throw NameLookupInContextFailed(name, e)
				}?.let { value = it }
			}
			return value
		}
		// Thrown before the try below, so an empty path still reaches the caller instead of
		// becoming null.
		val firstInContext = name.firstOrNull() ?: throw EvaluationError.EmptyName
		// Any failure during the lookup yields null
		return try {
			contextValue(this, firstInContext, name.drop(1))
		} catch (e: Exception) {
			null
		}
	}
}
