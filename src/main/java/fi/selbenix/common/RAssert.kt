/*
 * Soft assertions. A failed check throws AssertionError when hardAssertionsEnabled is set.
 * Otherwise it logs an error, prints a stack trace and lets execution continue.
 */
package fi.selbenix.common

object RAssert {
    /**
     * Read on every failure, so changing it takes effect for the next check.
     */
    var hardAssertionsEnabled = false

    /**
     * block runs only when the condition is false and no AssertionError was thrown.
     */
    inline fun assert(condition: Boolean, block: () -> Any?) {
        if (!condition) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(object : Log.LogMessage {
                override fun message(): String {
                    return "Assertion failure!"
                }
            })
            DebugUtils.printStackTrace(2)
            block()
        }
    }

    /**
     * Always fails, following the same path as assert with a false condition.
     */
    fun fail(block: () -> Any?) {
        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        }
        Log.error(object : Log.LogMessage {
            override fun message(): String {
                return "Assertion failure!"
            }
        })
        DebugUtils.printStackTrace(2)
        block()
    }

    /**
     * Variant without a block, which only logs and prints the trace.
     */
    fun assert(condition: Boolean) {
        if (!condition) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(object : Log.LogMessage {
                override fun message(): String {
                    return "Assertion failure!"
                }
            })
            DebugUtils.printStackTrace(2)
        }
    }
}
