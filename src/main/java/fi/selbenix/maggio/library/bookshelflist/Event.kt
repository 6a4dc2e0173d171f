package fi.selbenix.maggio.library.bookshelflist

/** What a ListApiService reports: a failed operation, or a change of its state. */
sealed class Event {
    data class ServiceFailure(val failure: Failure) : Event()
    data class StateUpdate(val old: ListApiState, val new: ListApiState) : Event()
}
