package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/** A pending operation with the id that removes it when its request finishes. */
data class IdentifiableOperation(val operation: Operation, val id: UUID)
