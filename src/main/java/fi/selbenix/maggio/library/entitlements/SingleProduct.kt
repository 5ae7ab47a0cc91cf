/*
 * Value type naming a one-off purchase by product id; equality compares that id.
 */
package fi.selbenix.maggio.library.entitlements

data class SingleProduct(val productId: String)
