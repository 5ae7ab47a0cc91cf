/*
 * Adapters that turn plain Kotlin functions into AnyFunc instances. Each one checks the argument
 * count, converts each argument to the wanted type and calls the wrapped function. On a wrong
 * count or a failed conversion it throws RunError.BadNumberOfArguments or
 * ParameterConversionFailure, giving the argument index. The one-argument adapters return null for
 * a null argument without calling the function. The two-argument ones treat null like any value
 * that cannot be converted.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble

/**
 * In0 is reified so its class name can go into the conversion error. f and convert0 are
 * crossinline because they run inside the returned object rather than in the inlined body.
 */
internal inline fun <reified In0 : Any, Out : Any> makeFunc1(
    crossinline f: (In0) -> Out,
    crossinline convert0: (Any?) -> In0?
): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            } else if (args[0] == null) {
                return null
            } else {
                val a0 = convert0(args[0])
                    ?: throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())

                return f(a0)
            }
        }
    }
}

internal inline fun <reified In0 : Any, reified In1 : Any, Out : Any> makeFunc2(
    crossinline f: (In0, In1) -> Out,
    crossinline convert0: (Any?) -> In0?,
    crossinline convert1: (Any?) -> In1?,
): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            } else {
                // Nulls reach the converters here, so whether a null fails depends on convert0 and
                // convert1.
                val a0 = convert0(args[0])
                    ?: throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
                val a1 = convert1(args[1])
                    ?: throw RunError.ParameterConversionFailure(1, args[1], In1::class.toString())

                return f(a0, a1)
            }
        }
    }
}

/**
 * An Int is kept as is. Anything else goes through asDouble and is truncated toward zero, so 3.9
 * gives 3 and -3.9 gives -3.
 */
internal fun Any?.numberAsInt() = (this as? Int) ?: this?.let(::asDouble)?.toInt()

internal fun wrapDoubleDoubleDoubleFunc2(f: (Double, Double) -> Double): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            } else {
                val arg0 = args[0]?.let(::asDouble)
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
                val arg1 = args[1]?.let(::asDouble)
                    ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())

                return f(arg0, arg1)
            }
        }
    }
}

internal fun wrapDoubleDoubleFunc1(f: (Double) -> Double): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            } else if (args[0] == null) {
                return null
            } else {
                // The null case has already returned, so this elvis only triggers when asDouble
                // cannot convert the value.
                val x = args[0]?.let(::asDouble)
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())

                return f(x)
            }
        }
    }
}

internal fun wrapIntBoolFunc1(f: (Int) -> Boolean): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            } else if (args[0] == null) {
                return null
            } else {
                // Only an actual Int is accepted; a Double such as 2.0 fails conversion instead of
                // being narrowed.
                val x = ((args[0] as? Int)
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString()))

                return f(x)
            }
        }
    }
}

internal fun wrapStringStringFunc1(f: (String) -> String): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            } else if (args[0] == null) {
                return null
            } else {
                // Only a String is accepted; other values are not turned into text.
                val x = args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())

                return f(x)
            }
        }
    }
}
