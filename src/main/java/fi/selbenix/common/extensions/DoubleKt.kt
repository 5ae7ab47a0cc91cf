package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Does an approximation check to determine if a double value is almost zero,
 * i.e. its absolute value is below the given epsilon.
 */
fun Double.isAlmostZero(relativeEpsilon: Double = sqrt(Math.ulp(1.0))) : Boolean {
    // A non-positive epsilon throws IllegalStateException; the default is about 1.5e-8.
    check(relativeEpsilon > 0.0)
    return abs(this) < relativeEpsilon
}
