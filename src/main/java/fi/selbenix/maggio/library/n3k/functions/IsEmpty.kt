/*
 * Returns true when each argument is null or an empty String, List, Map or Set; any other type
 * counts as non-empty.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

internal val isEmptyFunc: AnyFunc = AnyFunc { args ->
    args.all {
        when (it) {
            null -> true
            is String -> it.isEmpty()
            is List<*> -> it.isEmpty()
            is Map<*, *> -> it.isEmpty()
            is Set<*> -> it.isEmpty()

            else -> false
        }
    }
}
