package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A tab page that can tell whether it shows the given tab configuration, so the pager keeps it
 * when the configurations are updated.
 */
interface TabConfigEquality {
    /** The page's index in the pager, checked against the configuration at that index. */
    val position: Int

    fun matches(configuration: TabConfiguration): Boolean
}
