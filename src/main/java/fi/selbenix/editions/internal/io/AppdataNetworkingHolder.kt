package fi.selbenix.editions.internal.io

import fi.selbenix.ads.interfaces.IAppdataNetworking

/**
 * Holds the shared [IAppdataNetworking] instance; access throws until configure has been called.
 */
object AppdataNetworkingHolder {
    /**
     * Reading it before configure throws UninitializedPropertyAccessException. The private setter
     * leaves configure as the only writer.
     */
    lateinit var appdataNetworking: IAppdataNetworking
        private set

    /**
     * Each call replaces the previous instance.
     */
    fun configure(networking: IAppdataNetworking) {
        appdataNetworking = networking
    }
}
