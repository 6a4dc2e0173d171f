/*
 * Holds a no-argument callback in a data class marked stable for Compose.
 */
package fi.selbenix.maggio.library.n3k

import androidx.compose.runtime.Stable

@Stable
internal data class TapAction constructor(val closure: () -> Unit)
