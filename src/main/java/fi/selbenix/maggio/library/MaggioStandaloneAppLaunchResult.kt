/*
 * Value handed to the launch-ready callback, holding the user token and an optional Cronet engine.
 */
package fi.selbenix.maggio.library

import org.chromium.net.CronetEngine

data class MaggioStandaloneAppLaunchResult(
    val userToken: String,
    val cronetEngine: CronetEngine?
) {
    override fun toString(): String = "Result(userToken=$userToken, cronetEngine=$cronetEngine)"
}
