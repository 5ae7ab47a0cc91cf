/*
 * Builds one-argument functions that shift a coordinate into the frame of a captured base point by
 * subtracting its x or y.
 */
package fi.selbenix.maggio.library.n3k

internal fun makeTranslateX(base: LayoutPoint) =
        object : AnyFunc {
            @Throws(RunError::class)
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                // A null argument passes through as null rather than failing conversion.
                if (args[0] == null) return null
                // Any other value that asDouble cannot convert raises a conversion error for
                // parameter 0.
                val value = args[0]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
                // For example, with base.x of 10, an argument of 25 returns 15.
                return value - base.x
            }
        }

internal fun makeTranslateY(base: LayoutPoint) =
        object : AnyFunc {
            @Throws(RunError::class)
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                val value = args[0]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
                return value - base.y
            }
        }
