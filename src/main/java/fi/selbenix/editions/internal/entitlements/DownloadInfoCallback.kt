/*
 * Single callback that receives download info, an exception or a gateway error, each nullable.
 */
package fi.selbenix.editions.internal.entitlements

interface DownloadInfoCallback {
    fun completion(info: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
