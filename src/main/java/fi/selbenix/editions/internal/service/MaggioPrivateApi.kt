@file:JvmName("MaggioPrivateApi")

package fi.selbenix.editions.internal.service

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.lang.reflect.Method

/*
 * A place to put any unsupported, private API calls.
 *
 * It is best to keep all the crazy stuff in one place so it is easier to add extra logging or remove implementations, if some of these weird methods are no longer available.
 */

fun injectEnableCrosswords(maggio: Maggio, enabled: Boolean) {
    // Any failure, including the method being missing, is logged and swallowed, so the flag is
    // simply left unchanged.
    try {
        val method = setEnableCrosswords
        method.isAccessible = true
        method.invoke(maggio, enabled)
    } catch (ex: Exception) {
        Log.error(ex)
    }
}

/**
 * The getter looks the method up again on every access; nothing is cached.
 */
val setEnableCrosswords: Method
    get() = Maggio::class.java.getDeclaredMethod("setEnableCrosswords", Boolean::class.javaPrimitiveType)

val setDisablePreplacedAds: Method
    get() = Maggio::class.java.getDeclaredMethod("setDisablePreplacedAds", Boolean::class.javaPrimitiveType)

val setBookmarksGatewayMethod: Method
    get() = Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)

/**
 * A null gateway is passed through as it is to the setter.
 */
fun injectBookmarksGateway(maggio: Maggio, gateway: BookmarksGateway?) {
    try {
        val method = setBookmarksGatewayMethod
        method.isAccessible = true
        method.invoke(maggio, gateway)
    } catch (ex: Exception) {
        Log.error(ex)
    }
}

fun injectPreplacedAdsMode(maggio: Maggio, enabled: Boolean) {
    try {
        val method = setDisablePreplacedAds
        method.isAccessible = true
        method.invoke(maggio, enabled)
    } catch (ex: Exception) {
        Log.error(ex)
    }
}

/**
 * Takes no parameters; the method is invoked as static, with a null receiver.
 */
val invalidateInstanceMethod: Method
    get() = Maggio::class.java.getDeclaredMethod("invalidateInstance")

/**
 * Invalidates the current [Maggio] instance through its private static method.
 */
fun invalidateInstance() {
    // Errors are only logged, so callers cannot tell whether invalidation happened.
    try {
        val method = invalidateInstanceMethod
        method.isAccessible = true
        method.invoke(null)
    } catch (ex: Exception) {
        Log.error(ex)
    }
}
