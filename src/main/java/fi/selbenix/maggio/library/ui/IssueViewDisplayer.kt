package fi.selbenix.maggio.library.ui

/**
 * A tab page that lists issues and can scroll one into view; the callback tells whether it was
 * found.
 */
interface IssueViewDisplayer {
    fun scrollToDisplayIssue(issueId: String, callback: (Boolean) -> Unit)
}
