package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * Tells whether a network is connected or connecting right now; each read asks the system again.
 */
class NetworkStateProvider(private val context: Context) {
    /**
     * Asked anew on each read, so a stored value goes stale when the network changes.
     */
    val isInternetConnectionAvailable: Boolean
        get() = Companion.isInternetConnectionAvailable(context)

    /**
     * True when a network is up that is not a mobile one (Wi-Fi or wired), so large downloads
     * cost no mobile data.
     */
    val isWifiAvailable: Boolean
        get() {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            // A network that is up but only cellular gives false. Wi-Fi and mobile together give
            // true.
            return AndroidVersionUtils.isInternetConnectionAvailable(connectivityManager) &&
                !AndroidVersionUtils.isOnlyCellularAvailable(connectivityManager)
        }

    companion object {
        /**
         * JvmStatic lets Java call it as
         * NetworkStateProvider.isInternetConnectionAvailable(context), without an instance.
         */
        @JvmStatic
        fun isInternetConnectionAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            return AndroidVersionUtils.isInternetConnectionAvailable(connectivityManager)
        }
    }
}
