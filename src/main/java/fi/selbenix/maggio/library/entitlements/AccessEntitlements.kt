/*
 * Builds access sets only through three factories: full access, no access, or access limited to a
 * list of product tags. The product list is null except in the last case, so callers must check
 * accessToEverything first.
 */
package fi.selbenix.maggio.library.entitlements

// Immutable access entitlements, without an expiry time.

class AccessEntitlements private constructor(
    val accessToEverything: Boolean,
    val accessToProducts: List<String>?) {

    companion object {
        fun allAccessEntitlements(): AccessEntitlements = AccessEntitlements(
            accessToEverything = true,
            accessToProducts = null)

        fun noAccessEntitlements(): AccessEntitlements = AccessEntitlements(
            accessToEverything = false,
            accessToProducts = null)

        fun accessToProducts(products: List<String>): AccessEntitlements = AccessEntitlements(
            accessToEverything = false,
            accessToProducts = products)
    }
}
