/*
 * Builds a CronetEngine off the main thread, preferring the Play Services Cronet provider and
 * falling back to the Java implementation when installing it fails. The outcome of the first
 * install attempt is kept in usePlayCronetEngine and reused by later calls, which @Synchronized
 * runs one at a time. Each engine enables HTTP/2 and Brotli, pins two hosts to the key hashes from
 * certificatePublicKeysMatchingFingerprints unless pinning is disabled, and uses a disk cache when
 * a CacheConfig is given.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object CronetFactory  {
    private var usePlayCronetEngine: Boolean? = null

    data class CacheConfig(val cacheDir: File, val cacheSize: Long)

    @JvmOverloads
    @Synchronized
    fun create(context: Context, pinningDisabled: Boolean, cacheConfig: CacheConfig? = null): CronetEngine {
        Assertions.assertNotMainThread()

        /**
         * Only the first call tries the install, and Tasks.await blocks until it completes, which
         * is why the main thread is refused above. Any failure, repairable or not, selects the
         * Java fallback for this call and every later one.
         */
        val providerInstalled = usePlayCronetEngine ?: try {
            Tasks.await(CronetProviderInstaller.installProvider(context))
            true
        } catch (throwable: Throwable) {
            Log.warn(throwable)

            if(throwable.cause is GooglePlayServicesRepairableException) {
                Log.debug { "Google Play Services repairable. Not doing anything for now." }
            }
            false
        }

        usePlayCronetEngine = providerInstalled

        val builder =
            if (providerInstalled) {
                CronetEngine.Builder(context)
            } else {
                JavaCronetProvider(context).createBuilder()
            }

        builder.enableHttp2(true)
        builder.enableBrotli(true)

        if (!pinningDisabled) {
            val publicKeys = certificatePublicKeysMatchingFingerprints()
            val expireDate = GregorianCalendar(2100, Calendar.JANUARY, 1).time
            // The true flag applies the pins to subdomains too, and both hosts share the same key
            // set and a fixed far-off expiry.
            builder.addPublicKeyPins("publisher-one.example", publicKeys, true, expireDate)
            builder.addPublicKeyPins("publisher-two.example", publicKeys, true, expireDate)
        }

        cacheConfig?.let {
            cacheConfig.cacheDir.ensureDirExists()
            // The storage path is set before the disk cache is enabled, since the cache lives
            // under it.
            builder.setStoragePath(cacheConfig.cacheDir.absolutePath)
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, it.cacheSize)
        }

        return builder.build()
    }
}
