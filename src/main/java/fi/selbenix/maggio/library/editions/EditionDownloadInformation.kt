/*
 * Describes one edition's download status and carries the callback that cancels that download.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

data class EditionDownloadInformation(
    val edition: Edition,
    val progress: Float,
    val state: EditionDownloadState,
    val pageToOpen: Int? = null,
    val cancelCallback: () -> Unit
)
