/*
 * Immutable pairing of an Android Typeface with a numeric text size.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

data class FontDescriptor(
    val typeface: Typeface,
    val size: Double,
)
