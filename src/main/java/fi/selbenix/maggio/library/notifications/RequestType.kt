/*
 * Two request kinds: registering and deregistering a push token.
 */
package fi.selbenix.maggio.library.notifications

enum class RequestType {
    REGISTER,
    DEREGISTER
}
