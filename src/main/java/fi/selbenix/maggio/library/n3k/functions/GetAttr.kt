/*
 * Looks up a String key in a value converted to an EvaluationNamespace and returns what the
 * namespace gives for that key.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace

internal val getAttrFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(
                expected = 2,
                actual = args.size
            )
        }
        // A null first argument fails here without reaching asNamespace.
        val obj: EvaluationNamespace = args[0]?.let(::asNamespace) ?: throw RunError.ParameterConversionFailure(
            index = 0,
            value = args[0],
            expectedType = EvaluationNamespace::class.toString()
        )
        // The key must already be a String; numbers are not converted.
        val key = args[1] as? String ?: throw RunError.ParameterConversionFailure(
            index = 1,
            value = args[1],
            expectedType = String::class.toString()
        )

        return obj.get(key)
    }
}
