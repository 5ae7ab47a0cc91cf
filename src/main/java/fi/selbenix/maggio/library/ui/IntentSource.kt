/*
 * Declares an enum with two constants, NOTIFICATION and UNIVERSAL_LINK.
 */
package fi.selbenix.maggio.library.ui

enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
