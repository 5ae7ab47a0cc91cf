/*
 * Failures of list operations, each tagged with the Operation that failed. They extend Throwable,
 * so they can be thrown or passed to error channels. Subclasses that wrap a cause build their
 * message from it and fall back to a fixed text.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Failure(val operation: Operation) : Throwable() {
    /**
     * There is no message override, and Throwable() is built without one, so message stays null
     * for this case.
     */
    class AuthenticationRequired(operation: Operation) : Failure(operation)

    class TooManyOperations(operation: Operation) : Failure(operation) {
        override val message: String
            get() = "Too many operations"
    }

    /**
     * The message is computed once, at construction. localizedMessage is tried first, then
     * message, then a fixed text.
     */
    class NetworkError(operation: Operation, cause: Throwable) : Failure(operation) {
        override val message =
            cause.localizedMessage
                ?: cause.message
                ?: "NetworkError: Unknown error"
    }

    /**
     * status is the HTTP status code; for example, 404 gives the message "Http: 404".
     */
    class BadStatus(operation: Operation, val status: Int) : Failure(operation) {
        override val message: String
            get() = "Http: $status"
    }

    class BadData(operation: Operation, val exception: Throwable) : Failure(operation) {
        override val message =
            exception.localizedMessage
                ?: exception.message
                ?: "Bad Data: Unknown error"
    }

    class Unknown(operation: Operation, cause: Throwable) : Failure(operation) {
        override val message =
            cause.localizedMessage
                ?: cause.message
                ?: "Unknown error"
    }
}
