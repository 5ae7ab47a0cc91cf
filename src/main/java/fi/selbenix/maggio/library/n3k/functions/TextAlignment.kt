/*
 * Maps an alignment name to a TextAlignment value. A null argument returns null, and an
 * unrecognized value throws ParameterConversionFailure.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

internal val textAlignmentFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(expected = 1, actual = args.size)
        } else if (args[0] == null) {
            return null
        } else {
            // Matching is exact and case-sensitive, and non-String values fall to the else branch,
            // so "Left" or "centre" is rejected.
            val result = when (args[0]) {
                "left" -> TextAlignment.LEFT
                "center" -> TextAlignment.CENTER
                "right" -> TextAlignment.RIGHT
                "justified" -> TextAlignment.JUSTIFIED

                else -> null
            }

            return result ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = TextAlignment::class.toString()
            )
        }
    }
}
