/*
 * Top-level editions display settings, which hold only the latest-issue section read from
 * "latest_issue".
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

internal data class LibraryEditionsDisplayConfig(
    @SerializedName("latest_issue")
    val latestIssue: LatestIssueDisplayConfig,
)
