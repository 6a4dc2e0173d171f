/*
 * Holds a title, the colour group for that title, and the editions listed under it.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition

data class EditorialProductsContent(
    val title: String,
    val titleColor: ColorGroup,
    val editions: List<Edition>,
)
