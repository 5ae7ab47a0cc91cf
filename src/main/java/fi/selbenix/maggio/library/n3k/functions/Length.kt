/*
 * Returns the length of a String or List, passes null through and rejects other types.
 */
package fi.selbenix.maggio.library.n3k.functions

import android.icu.text.BreakIterator
import android.os.Build
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

internal val lengthFunc: AnyFunc = object : AnyFunc {
    // From API 24 this counts grapheme clusters, so "e" plus a combining accent counts as 1. Older
    // versions count UTF-16 units, which gives 2.
    private fun stringLength(value: String): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(value)

            var count = 0
            // Each next() advances one character boundary until DONE, so an empty string counts 0.
            while (iterator.next() != android.icu.text.BreakIterator.DONE) {
                count++
            }

            count
        } else {
            value.length
        }

    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(
                expected = 1,
                actual = args.size
            )
        } else if (args[0] == null) {
            return null
        } else {
            val count = when (val x = args[0]) {
                is String -> {
                    stringLength(x)
                }
                is List<*> -> {
                    x.size
                }

                else -> null
            }

            return count ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = Int::class.toString()
            )
        }
    }
}
