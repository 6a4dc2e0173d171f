/*
 * Holds the editions for a springboard plus an optional editorial section, which is null when
 * absent.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.editions.Edition

internal data class SpringboardContent(
    val editions: List<Edition>,
    val editorialProductsContent: EditorialProductsContent?,
)
