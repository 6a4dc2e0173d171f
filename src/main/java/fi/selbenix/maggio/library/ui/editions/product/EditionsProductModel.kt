package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

/**
 * Pairs the latest edition with the editions grouped into titled sections.
 */
public data class EditionsProductModel(
    public val latestEdition: Edition,
    public val sections: List<EditionsSection>
)
