package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A tab page that can tell whether it shows the given tab configuration, so the pager keeps it
 * when the configurations are updated.
 */
interface TabConfigEquality {
    fun matches(configuration: TabConfiguration): Boolean
}
