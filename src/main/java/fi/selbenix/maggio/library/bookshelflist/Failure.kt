package fi.selbenix.maggio.library.bookshelflist

/**
 * Why a list operation failed. Thrown through the networking Singles and published by the reducer.
 */
sealed class Failure(val operation: Operation, cause: Throwable? = null) : Exception(cause) {
    /** The request could not be made or got no response. */
    class NetworkError(operation: Operation, val error: Throwable) : Failure(operation, error)

    /** The server answered with a status that the operation does not accept. */
    class BadStatus(operation: Operation, val statusCode: Int) : Failure(operation) {
        override val message: String
            get() = "HTTP status $statusCode"
    }

    /** The list could not be read from the response. */
    class BadData(operation: Operation, val error: Throwable) : Failure(operation, error)

    /** No signed-in user's JWT to send. */
    class AuthenticationRequired(operation: Operation) : Failure(operation)

    /** Too many operations are already pending. */
    class TooManyOperations(operation: Operation) : Failure(operation)

    class Unknown(operation: Operation, val error: Throwable) : Failure(operation, error)
}
