/*
 * Declares the two per-index layout overrides: forcing a height, or omitting a placeholder, each
 * keyed by originalIndex.
 */
package fi.selbenix.maggio.library.n3k

import androidx.compose.runtime.Stable

internal sealed class StylingLayoutModifier {

    @Stable
    data class ForceHeight(val originalIndex: Int, val height: Double) :
        StylingLayoutModifier()

    data class OmitPlaceholder(val originalIndex: Int) :
        StylingLayoutModifier()
}
