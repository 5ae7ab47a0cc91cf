/*
 * Static helpers wrap deprecated or version-dependent platform calls, so Java and Kotlin callers
 * can read connectivity, the default display, the package-named preferences file, looper handlers
 * and a PendingIntent flag. Each function keeps no state.
 */
package fi.selbenix.common.utils

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.WindowManager

object AndroidVersionUtils {

// <editor-fold desc="Connectivity APIs">
/**
 * Check for current network availability.
 *
 * @return `true` when connected or connecting to some network
 */
@Suppress("DEPRECATION")
@JvmStatic fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean
    = connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true

/**
 * True only when the active network is connected, not just connecting, and has the mobile type.
 * With no active network, the null result compares unequal to true and gives false.
 */
@Suppress("DEPRECATION")
@JvmStatic fun isOnlyCellularAvailable(connectivityManager: ConnectivityManager): Boolean
    = connectivityManager.activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true
// </editor-fold>

// <editor-fold desc="Display APIs">
@Suppress("DEPRECATION")
@JvmStatic fun display(context: Context): Display? {
    // Null when the service lookup returns nothing or something other than a WindowManager.
    return (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
}
// </editor-fold>

// <editor-fold desc="SharedPreference APIs">
/**
 * Preferences stored in the `{package_name}_preferences` file.
 */
@JvmStatic fun legacyPreferences(context: Context): SharedPreferences
    = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
// </editor-fold>

@JvmStatic fun currentLooperHandler(): Handler = Handler(Looper.myLooper()!!)

@JvmStatic fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

/**
 * FLAG_IMMUTABLE exists from API 23 (M), so older releases get 0, which adds nothing when or-ed
 * into other flags.
 */
@JvmStatic fun immutableFlag(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE
                      else 0
}
