/*
 * Calls non-public Maggio methods through reflection. Each inject function looks up a declared
 * method, makes it accessible and invokes it. Any exception is logged rather than thrown, so a
 * missing or changed method leaves the reader unchanged.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.lang.reflect.Method

fun injectBookmarksGateway(maggio: Maggio, gateway: BookmarksGateway?) {
    try {
        val method = getSetBookmarksGatewayMethod()
        method.isAccessible = true
        method.invoke(maggio, gateway)
    } catch (exception: Exception) {
        Log.error(exception)
    }
}

fun getSetBookmarksGatewayMethod(): Method {
    return Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)
}

fun injectPreplacedAdsMode(maggio: Maggio, disablePreplacedAds: Boolean) {
    try {
        val method = getSetDisablePreplacedAds()
        method.isAccessible = true
        method.invoke(maggio, disablePreplacedAds)
    } catch (exception: Exception) {
        Log.error(exception)
    }
}

fun getSetDisablePreplacedAds(): Method {
    // Boolean::class.java is the primitive boolean type, so this matches a setter that takes a
    // non-null Kotlin Boolean.
    return Maggio::class.java.getDeclaredMethod("setDisablePreplacedAds", Boolean::class.java)
}

fun invalidateInstance() {
    try {
        val method = getInvalidateInstanceMethod()
        method.isAccessible = true
        // The null receiver means invalidateInstance has to be a static method.
        method.invoke(null)
    } catch (exception: Exception) {
        Log.error(exception)
    }
}

fun getInvalidateInstanceMethod(): Method {
    return Maggio::class.java.getDeclaredMethod("invalidateInstance")
}
