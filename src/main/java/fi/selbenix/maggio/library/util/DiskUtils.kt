/*
 * Reports free, total and used space in whole megabytes, for either the external storage directory
 * or the system root directory. Each call reads a fresh StatFs, so the values reflect the moment
 * of the call.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {

    private fun getStats(external: Boolean): StatFs {
        val path = if (external) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            Environment.getRootDirectory().absolutePath
        }
        return StatFs(path)
    }

    /**
     * Block counts are widened to Long before multiplying so that large volumes do not overflow.
     * The division truncates: 1,572,864 free bytes gives 1.
     */
    fun freeSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        //noinspection deprecation
        return (stats.availableBlocks.toLong() * stats.blockSize / MEGABYTE).toInt()
    }

    fun totalSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        //noinspection deprecation
        return (stats.blockCount.toLong() * stats.blockSize / MEGABYTE).toInt()
    }

    /**
     * Used space is total bytes minus available bytes, and the difference is truncated to
     * megabytes.
     */
    fun usedSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        //noinspection deprecation
        return ((stats.blockCount.toLong() * stats.blockSize - stats.availableBlocks.toLong() * stats.blockSize) / MEGABYTE).toInt()
    }

    /**
     * The object initialises this before any function can run, even though it is declared below
     * them.
     */
    private val MEGABYTE = 1024 * 1024L
}
