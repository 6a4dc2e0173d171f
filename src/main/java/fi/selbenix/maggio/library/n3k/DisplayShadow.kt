/*
 * Holds one shadow as immutable display data: its color variants, its radius and its offset.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayShadow(val color: DisplayColorVariants, val radius: Double, val offset: Size)
