package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import kotlin.math.ceil
import kotlin.math.floor

internal val roundFunc: AnyFunc = wrapDoubleDoubleFunc1 { x ->
    // Round to nearest integer using schoolbook rounding (i.e. go away from zero).
    schoolbookRound(x)
}

/**
 * Schoolbook rounding, i.e. round x.5 away from zero, +/- Inf and NaNs are left as they are.
 */
fun schoolbookRound(x: Double): Double {
    // NaN is not greater than zero, so it takes the subtraction branch and stays NaN. Examples:
    // 2.5 gives 3.0, and -2.5 gives -3.0.
    val y = when {
        x > 0.0 -> x + 0.5
        else -> x - 0.5
    }

    return when {
        y.isNaN() -> y

        y.isInfinite() -> y

        // Positive values are floored and the rest ceiled, which moves x.5 away from zero.
        y > 0.0 -> floor(y)
        else -> ceil(y)
    }
}
