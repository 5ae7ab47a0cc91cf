/*
 * Finds the system CA certificates in the Android CA store whose SHA-256 fingerprint matches one
 * in a fixed list, and turns their public keys into SHA-256 hashes for pinning.
 * certificatePublicKeysMatchingFingerprints builds on certificatesMatchingFingerprints, which
 * hashes each candidate through certificateSha256Fingerprint. Each result is computed on first use
 * and cached in a file-level variable, so the key store is scanned at most once per process. Both
 * public functions are @Synchronized top-level functions and so hold the same class lock, which
 * keeps the lazy caching from running twice at once.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * Cached public key hashes, null until the first call of
 * certificatePublicKeysMatchingFingerprints.
 */
private var foundCertificatePublicKeys: Set<ByteArray>? = null
/**
 * Cached matching certificates, null until the first scan and an empty list once a scan found none
 * or failed.
 */
private var foundCertificates: List<X509Certificate>? = null

// SHA-256 fingerprints of the system CA certificates whose public keys are pinned
private val fingerprints: List<ByteArray> = listOf(
    byteArrayOf(-114, -51, -26, -120, 79, 61, -121, -79, 18, 91, -93, 26, -61, -4, -79, 61, 112, 22, -34, 127, 87, -52, -112, 79, -31, -53, -105, -58, -82, -104, 25, 110),
    byteArrayOf(27, -91, -78, -86, -116, 101, 64, 26, -126, -106, 1, 24, -8, 11, -20, 79, 98, 48, 77, -125, -50, -60, 113, 58, 25, -61, -100, 1, 30, -92, 109, -76),
    byteArrayOf(24, -50, 108, -2, 123, -15, 78, 96, -78, -29, 71, -72, -33, -24, 104, -53, 49, -48, 46, -69, 58, -38, 39, 21, 105, -11, 3, 67, -76, 109, -77, -92),
    byteArrayOf(-29, 93, 40, 65, -98, -48, 32, 37, -49, -90, -112, 56, -51, 98, 57, 98, 69, -115, -91, -58, -107, -5, -34, -93, -62, 43, 11, -5, 37, -119, 112, -110),
    byteArrayOf(22, -81, 87, -87, -10, 118, -80, -85, 18, 96, -107, -86, 94, -70, -34, -14, 42, -77, 17, 25, -42, 68, -84, -107, -51, 75, -109, -37, -13, -14, 106, -21),
    byteArrayOf(23, -109, -110, 122, 6, 20, 84, -105, -119, -83, -50, 47, -113, 52, -9, -16, -74, 109, 15, 58, -29, -93, -72, 77, 33, -20, 21, -37, -70, 79, -83, -57),
    byteArrayOf(82, -16, -31, -60, -27, -114, -58, 41, 41, 27, 96, 49, 127, 7, 70, 113, -72, 93, 126, -88, 13, 91, 7, 39, 52, 99, 83, 75, 50, -76, 2, 52),
    byteArrayOf(62, -112, -103, -75, 1, 94, -113, 72, 108, 0, -68, -22, -99, 17, 30, -25, 33, -6, -70, 53, 90, -119, -68, -15, -33, 105, 86, 30, 61, -58, 50, 92),
    byteArrayOf(67, 72, -96, -23, 68, 76, 120, -53, 38, 94, 5, -115, 94, -119, 68, -76, -40, 79, -106, 98, -67, 38, -37, 37, 127, -119, 52, -92, 67, -57, 1, 97),
    byteArrayOf(-53, 60, -53, -73, 96, 49, -27, -32, 19, -113, -115, -45, -102, 35, -7, -34, 71, -1, -61, 94, 67, -63, 20, 76, -22, 39, -44, 106, 90, -79, -53, 95),
    byteArrayOf(49, -83, 102, 72, -8, 16, 65, 56, -57, 56, -13, -98, -92, 50, 1, 51, 57, 62, 58, 24, -52, 2, 41, 110, -7, 124, 42, -55, -17, 103, 49, -48),
    byteArrayOf(116, 49, -27, -12, -61, -63, -50, 70, -112, 119, 79, 11, 97, -32, 84, 64, -120, 59, -87, -96, 30, -48, 11, -90, -85, -41, -128, 110, -45, -79, 24, -49),
    byteArrayOf(85, 47, 123, -36, -15, -89, -81, -98, 108, -26, 114, 1, 127, 79, 18, -85, -9, 114, 64, -57, -114, 118, 26, -62, 3, -47, -39, -46, 10, -56, -103, -120),
    byteArrayOf(6, -121, 38, 3, 49, -89, 36, 3, -39, 9, -15, 5, -26, -101, -49, 13, 50, -31, -67, 36, -109, -1, -58, -39, 32, 109, 17, -68, -42, 119, 7, 57),
    byteArrayOf(-53, -75, 34, -41, -73, -15, 39, -83, 106, 1, 19, -122, 91, -33, 28, -44, 16, 46, 125, 7, 89, -81, 99, 90, 124, -12, 114, 13, -55, 99, -59, 59),
    byteArrayOf(-106, -68, -20, 6, 38, 73, 118, -13, 116, 96, 119, -102, -49, 40, -59, -89, -49, -24, -93, -64, -86, -31, 26, -113, -4, -18, 5, -64, -67, -33, 8, -58)
)

@Synchronized
fun certificatePublicKeysMatchingFingerprints(): Set<ByteArray> {
    // Hashes the DER-encoded public key (SubjectPublicKeyInfo) of each matching certificate.
    // ByteArray compares by identity, so toSet keeps identical hashes from two certificates as
    // separate entries.
    return foundCertificatePublicKeys ?: certificatesMatchingFingerprints()
        .map { Helpers.sha256Hash(it.publicKey.encoded) }
        .toSet()
        .also { foundCertificatePublicKeys = it }
}

/**
 * Hashes the certificate's full DER encoding and returns null after logging if encoding or hashing
 * throws, in which case the caller skips that certificate.
 */
private fun certificateSha256Fingerprint(certificate: X509Certificate): ByteArray? {
    return try {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(certificate.encoded)
        digest.digest()
    } catch (e: Exception) {
        Log.error(e)
        null
    }
}

@Synchronized
fun certificatesMatchingFingerprints(): List<X509Certificate> {
    // Any exception ends the scan but still caches what was collected up to then, possibly
    // nothing, so a failed scan is not retried.
    return foundCertificates ?: mutableListOf<X509Certificate>().also {
        try {
            val ks = KeyStore.getInstance("AndroidCAStore")
            // A KeyStore must be loaded before it is read, and this store takes no stream or
            // password.
            ks.load(null, null)
            val aliases = ks.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                // Only aliases containing "system" are checked, which leaves out CA certificates
                // the user installed.
                if (alias.contains("system")) {
                    val certificate = ks.getCertificate(alias) as X509Certificate
                    val fingerprint = certificateSha256Fingerprint(certificate)
                    // contentEquals compares the bytes, since == on arrays would compare
                    // references.
                    if (fingerprint != null && fingerprints.any { it.contentEquals(fingerprint) }) {
                        it.add(certificate)
                    }
                }
            }
        } catch (e: Exception) {
            Log.error(e)
        }
    }.also {
        foundCertificates = it
    }
}
