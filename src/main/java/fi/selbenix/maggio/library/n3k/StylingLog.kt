/*
 * Logs messages at numeric levels, adding key-value context drawn from a stack of maps and
 * optional per-call extras, and sends the result to Log.log or to standard output. Callers push
 * maps with addContext or addContextKey and remove them with popContext or clearContext, and these
 * calls lock on the instance. log merges the maps in push order, so later keys override earlier
 * ones. With the fixed threshold of 5, verbose messages (6) are always dropped.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

private const val NO_STACK_FRAMES_TO_DROP_TEMP = 1

public class StylingLog public constructor(
    private val useLogging: Boolean = true,
) {
    private var context: MutableList<Map<String, Any>> = mutableListOf()

    // Messages with a level above this are dropped.
    private var level = 5

    private fun log(
        type: Int,
        string: String,
        tr: Throwable?,
        additionalContext: Map<String, Any>? = null
    ) {
        if (type > level) {
            return
        }

        // Copies the list only when extras are given, so the per-call map never enters the shared
        // stack. Folding with + lets later maps win, e.g. [{a:1},{a:2,b:3}] gives "a: 2, b: 3".
        val joinedContext = synchronized(this) {
            val localContext = context

            additionalContext?.let {
                localContext.toMutableList().apply { add(it) }
            } ?: localContext
        }.fold(emptyMap<String, Any>()) { acc, map -> acc + map }.entries.map { "${it.key}: ${it.value}" }.joinToString()

        // An empty context adds nothing, and otherwise a single space separates the context from
        // the message.
        val prefix = if (joinedContext.isEmpty()) {
            ""
        } else {
            " $joinedContext"
        }

        if (useLogging) {
            Log.log(type, string + prefix, tr, NO_STACK_FRAMES_TO_DROP_TEMP)
        } else {
            // The throwable's text follows the context directly, and no newline is written.
            print(type.toString() + ": " + string + prefix + (tr?.toString() ?: ""))
        }
    }

    public fun addContext(map: Map<String, Any>) {
        synchronized(this) {
            context.add(map)
        }
    }

    public fun addContextKey(key: String, value: Any) {
        addContext(mapOf(key to value))
    }

    public fun clearContext() {
        synchronized(this) {
            context.clear()
        }
    }

    /**
     * Maps are checked in push order, and the first matching pair returns true. An empty stack
     * gives false.
     */
    public fun contextContains(predicate: (String, Any) -> Boolean): Boolean {
        for (elem in context) {
            for ((k, v) in elem) {
                val result = predicate(k, v)
                if (result) return true
            }
        }

        return false
    }

    public fun popContext() {
        synchronized(this) {
            // Popping an empty stack does nothing instead of letting removeLast throw.
            if (context.isEmpty()) {
                return
            }
            context.removeLast()
        }
    }

    public fun debug(message: String, tr: Throwable? = null, additionalContext: Map<String, Any>? = null) {
        // Level 5 is the highest level that passes the threshold.
        log(5, message, tr, additionalContext)
    }

    public fun error(message: String, tr: Throwable? = null, additionalContext: Map<String, Any>? = null) {
        log(2, message, tr, additionalContext)
    }

    public fun info(message: String, tr: Throwable? = null, additionalContext: Map<String, Any>? = null) {
        log(4, message, tr, additionalContext)
    }

    public fun verbose(message: String, tr: Throwable? = null, additionalContext: Map<String, Any>? = null) {
        log(6, message, tr, additionalContext)
    }

    public fun warn(message: String, tr: Throwable? = null, additionalContext: Map<String, Any>? = null) {
        log(3, message, tr, additionalContext)
    }
}
