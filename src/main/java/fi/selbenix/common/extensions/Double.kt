/*
 * Tolerance-based zero and equality checks for floating-point values.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.ulp

/**
 * The default epsilon is sqrt(2^-52) = 2^-26, about 1.49e-8; a non-positive epsilon makes check
 * throw IllegalStateException.
 */
fun Double.isAlmostZero(epsilon: Double = sqrt(1.0.ulp)): Boolean {
    check(epsilon > 0.0)
    return abs(this) < epsilon
}

fun Double.almostEquals(other: Double) = (this - other).isAlmostZero()

fun Float.isAlmostZero(epsilon: Double = sqrt(1.0.ulp)): Boolean {
    check(epsilon > 0.0)
    return abs(this) < epsilon
}
