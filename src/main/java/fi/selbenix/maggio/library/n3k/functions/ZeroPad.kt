/*
 * Formats a number as a decimal string left-padded with zeros to a given width. Both arguments go
 * through numberAsInt first.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

internal val zeroPadFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(expected = 2, actual = args.size)
        } else {
            val x = args[0].numberAsInt()
                ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
            val length = args[1].numberAsInt()
                ?: throw RunError.ParameterConversionFailure(1, args[1], Int::class.toString())

            return zeroPad(x, length)
        }
    }
}

/**
 * For example, zeroPad(42, 5) gives "00042". The width counts a minus sign, so -42 gives "-0042",
 * and longer numbers are not cut.
 */
@Suppress("SpellCheckingInspection")
private fun zeroPad(i: Int, length: Int): String = String.format("%0${length}d", i)
