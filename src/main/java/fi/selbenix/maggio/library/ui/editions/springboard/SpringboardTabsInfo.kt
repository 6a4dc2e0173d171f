/*
 * Wraps the tab list in a Serializable type so newInstance can put it in a Bundle.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.maggio.library.ui.SpringboardTab
import java.io.Serializable

internal data class SpringboardTabsInfo(
    val productTags: List<SpringboardTab>,
) : Serializable
