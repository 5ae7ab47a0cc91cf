/*
 * Lists the two colour modes, dark and light.
 */
package fi.selbenix.maggio.library.n3k

enum class ColorMode {
    DARK, LIGHT
}
