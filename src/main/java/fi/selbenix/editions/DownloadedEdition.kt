/*
 * Pairs an Edition with its download date; only this module can construct it.
 */
package fi.selbenix.editions

import java.util.Date

data class DownloadedEdition internal constructor(
    val edition: Edition,
    val downloadedDate: Date,
)
