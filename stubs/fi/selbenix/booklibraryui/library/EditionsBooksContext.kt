// Stand-in for the book library UI module (fi.selbenix.booklibraryui), which no registry serves:
// the editions that the library shows beside books.
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.editions.Editions

class EditionsBooksContext(
    val editions: Editions,
    val editionsInitToken: EditionsInitToken,
    val editionsEventLogger: EditionsEventLogger,
)

/** Whether the editions were set up when the library got them. */
class EditionsInitToken private constructor(val isCompleted: Boolean) {
    companion object {
        fun completed() = EditionsInitToken(true)
    }
}
