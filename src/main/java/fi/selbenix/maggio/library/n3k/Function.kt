/*
 * Builds the table of names that expressions can resolve: color constants, the boolean literals,
 * macro objects, and AnyFunc implementations keyed by name. makeStandardFunctionsMap builds a new
 * read-only map on each call, and makeStandardFunctions wraps it in a MapNamespace. Most inline
 * functions follow the same order: check the argument count and throw BadNumberOfArguments, return
 * null for a null argument, then cast. A wrong type throws ParameterConversionFailure with the
 * argument's index.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The environment is captured only by the lowercase and uppercase lambdas, which read its locale
 * each time they run, not once when the map is built.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment = DynamicFunctionEnvironment): Map<String, Any?> {
    // The keys are case-sensitive. Because "true" and "false" are plain entries, boolean literals
    // resolve like any other name.
    return mapOf(
        "clearColor" to DisplayColorVariants.clear,
        "amberColor" to DisplayColorVariants.single(0xFFBF00),
        "azureColor" to DisplayColorVariants.single(0x007FFF),
        "blueColor" to DisplayColorVariants.single(0x0000FF),
        "blackColor" to DisplayColorVariants.single(0x000000),
        "cadmiumColor" to DisplayColorVariants.single(0xE30022),
        "celadonColor" to DisplayColorVariants.single(0xACE1AF),
        "cyanColor" to DisplayColorVariants.single(0x00FFFF),
        "greenColor" to DisplayColorVariants.single(0x00FF00),
        "indigoColor" to DisplayColorVariants.single(0x4B0082),
        "lavenderColor" to DisplayColorVariants.single(0xF4BBFF),
        "limeColor" to DisplayColorVariants.single(0xBFFF00),
        "magentaColor" to DisplayColorVariants.single(0xFF00FF),
        "orangeColor" to DisplayColorVariants.single(0xFFA500),
        "pinkColor" to DisplayColorVariants.single(0xFFC0CB),
        "redColor" to DisplayColorVariants.single(0xFF0000),
        "violetColor" to DisplayColorVariants.single(0xEE82EE),
        "whiteColor" to DisplayColorVariants.single(0xFFFFFF),
        "false" to false,
        "true" to true,
        "dateFormat" to DateFormat,
        "filter" to Filter,
        "if" to If,
        "lastWhere" to LastWhere,
        "optMap" to OptMap,
        "areSameDay" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                // Exactly two arguments are required; any other count fails before either argument
                // is inspected.
                if (args.count() != 2) {
                    throw RunError.BadNumberOfArguments(2, args.count())
                }
                // Unlike the single-argument functions here, null is not passed through: `null as?
                // Date` yields null, so a null argument throws a conversion failure.
                val first = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                val second = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())
                return areSameDay(first, second)
            }
        },
        "ceil" to wrapDoubleDoubleFunc1(::ceil),
        "color" to colorSingleFunc,
        "colorLightDark" to colorLightDarkFunc,
        "colorWithAlpha" to colorWithAlphaFunc,
        "double" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.count() != 1) {
                    throw RunError.BadNumberOfArguments(1, args.count())
                }
                // A null argument gives a null result, so optional values flow through without
                // raising an error.
                if (args[0] == null) {
                    return null
                }
                // The conversion rules belong to asDouble. A null result from it means the value
                // could not be read as a number, and the call is reported as a conversion failure.
                return args[0]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
            }
        },
        "floor" to wrapDoubleDoubleFunc1(::floor),
        "font" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.count() != 1) {
                    throw RunError.BadNumberOfArguments(1, args.count())
                }
                if (args[0] == null) {
                    return null
                }
                // The argument is only type-checked and is returned unchanged; the string is not
                // resolved to anything here.
                return args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            }
        },
        "getAttr" to getAttrFunc,
        "int" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.count() != 1) {
                    throw RunError.BadNumberOfArguments(1, args.count())
                }
                if (args[0] == null) {
                    return null
                }
                // numberAsInt decides which values count as integers. A null result here is
                // treated as a failed conversion, because a null input has already returned above.
                val out: Int? = args[0].numberAsInt()
                
                return out ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
            }
        },
        "isEmpty" to isEmptyFunc,
        "isEven" to wrapIntBoolFunc1(fun (i: Int) = i % 2 == 0),
        "isNil" to isNilFunc,
        "isOdd" to wrapIntBoolFunc1(fun (i: Int) = i % 2 != 0),
        "isToday" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.count() != 1) {
                    throw RunError.BadNumberOfArguments(1, args.count())
                }
                if (args[0] == null) {
                    return null
                }
                // A null date returns null, not false, so callers must handle a third outcome.
                return isToday(args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString()))
            }
        },
        "length" to lengthFunc,
        "lowercase" to wrapStringStringFunc1(fun(s: String) = s.lowercase(environment.locale)),
        "max" to wrapDoubleDoubleDoubleFunc2(fun (a: Double, b: Double): Double {
            // With kotlin.math.max, a NaN operand makes the result NaN.
            return max(a, b)
        }),
        "min" to wrapDoubleDoubleDoubleFunc2(fun (a: Double, b: Double): Double {
            // As with max, a NaN operand makes the result NaN.
            return min(a, b)
        }),
        "not" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.count() != 1) {
                    throw RunError.BadNumberOfArguments(1, args.count())
                }
                if (args[0] == null) {
                    return null
                }
                val b = args[0] as? Boolean ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.toString())
                // Only real Booleans are accepted. For example, not(1) fails to convert rather
                // than treating 1 as true.
                return !b
            }
        },
        "round" to roundFunc,
        "textAlignment" to textAlignmentFunc,
        "uppercase" to wrapStringStringFunc1(fun (s: String) = s.uppercase(environment.locale)),
        "url" to object: AnyFunc {
            override fun run(args: List<Any?>): Any? {
                if (args.count() != 1) {
                    throw RunError.BadNumberOfArguments(1, args.count())
                }
                if (args[0] == null) {
                    return null
                }
                // The string is returned as is and is not parsed or validated as a URL.
                return args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            }
        },
        "zeroPad" to zeroPadFunc
    )
}

/**
 * Each call builds a new map, so separate namespaces never share function instances created inside
 * it.
 */
fun makeStandardFunctions(environment: FunctionEnvironment = DynamicFunctionEnvironment): MapNamespace {
    return MapNamespace(makeStandardFunctionsMap(environment))
}
