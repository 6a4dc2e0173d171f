/*
 * Exposes schoolbookRound as a (Double) -> Double value usable wherever a function is expected.
 */
package fi.selbenix.maggio.library.n3k.functions

internal val roundFunc: (Double) -> Double = ::schoolbookRound
