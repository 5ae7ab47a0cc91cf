/*
 * Describes where to download an archive and its metadata, with their versions, the decryption key
 * and the IVs.
 */
package fi.selbenix.editions.internal.entitlements

import java.net.URL

data class DistDownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?,
)
