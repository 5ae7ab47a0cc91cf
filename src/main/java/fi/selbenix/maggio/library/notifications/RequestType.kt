package fi.selbenix.maggio.library.notifications

/**
 * Distinguishes a registration request from a deregistration request.
 */
internal enum class RequestType {
    REGISTER,
    DEREGISTER
}
