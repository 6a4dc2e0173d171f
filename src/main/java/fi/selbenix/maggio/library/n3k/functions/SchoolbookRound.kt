package fi.selbenix.maggio.library.n3k.functions

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign

/**
 * Rounds halves away from zero, as taught at school: 2.5 gives 3 and -2.5 gives -3, where
 * kotlin.math.round would give 2 and -2.
 */
internal fun schoolbookRound(value: Double): Double =
    if (value.isNaN() || value.isInfinite()) value else sign(value) * floor(abs(value) + 0.5)
