package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

/**
 * A titled group of editions, tagged with a year and an optional month.
 */
public data class EditionsSection(
    public val title: String,
    public val editions: List<Edition>,
    public val year: Int,
    public val month: Int?,
)
