/*
 * Finds files inside one assets directory: plain lookups by name, fonts by extension, images by
 * screen-density suffix, and whole files read into bytes. Both getDrawable overloads pick an image
 * with loadImageFile, decode it and set its target density on bitmaps. The callback overload does
 * the work on backgroundExecutor and calls the completion on mainThreadExecutor. noAssetPack
 * builds the instance used when no downloaded pack is available.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor
import kotlin.math.ceil
import org.apache.commons.io.FilenameUtils

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {
    private fun loadImageFile(path: String): File {
        // The rounded-up scale goes through Helpers.clamp with bounds 1 and 3 before it picks the
        // suffix.
        val scale = Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3)
        val suffix = fileSuffixForDpiScale(scale)
        val fileName = FilenameUtils.getBaseName(path)
        val fileNameWithoutExtension = FilenameUtils.removeExtension(path)

        // A blank extension becomes null, so a path without an extension gets the suffix appended
        // with no trailing dot.
        val extension = FilenameUtils.getExtension(path).ifBlank { null }

        val withDpi = extension?.run {
            "$fileNameWithoutExtension$suffix.$this"
        } ?: "$fileNameWithoutExtension$suffix"

        val actual = File(assetsDir, withDpi)
        if (actual.exists()) {
            return actual
        }

        val scaledFile = actual.parentFile?.walk()?.firstOrNull {
            FilenameUtils.removeExtension(it.name) == "$fileName$suffix"
        }
        if (scaledFile != null && scaledFile.exists()) {
            return scaledFile
        }

        // The highest density is the fallback when the preferred suffix is missing.
        val highDpiFile = actual.parentFile?.walk()?.firstOrNull {
            FilenameUtils.removeExtension(it.name) == "$fileName@3x"
        }
        if (highDpiFile != null && highDpiFile.exists()) {
            return highDpiFile
        }

        val regularDpiFile = actual.parentFile?.walk()?.firstOrNull {
            FilenameUtils.removeExtension(it.name) == fileName
        }
        if (regularDpiFile != null && regularDpiFile.exists()) {
            return regularDpiFile
        }

        return File(assetsDir, path)
    }

    fun getFile(fileName: String): File? {
        val data = File(assetsDir, fileName)
        if (!data.exists()) {
            return null
        }

        return data
    }

    fun getFilePath(fileName: String): String? {
        val data = getFile(fileName)
        return data?.absolutePath
    }

    fun fontFile(fontName: String): File? {
        val extensions = listOf(".ttf", ".otf")
        for (extension in extensions) {
            val file = File(assetsDir, "$fontName$extension")
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    /**
     * The result is null when no candidate file exists. A non-bitmap drawable is returned
     * unchanged, without a target density.
     */
    fun getDrawable(fileName: String): Drawable? {
        val data = loadImageFile(fileName)
        if (!data.exists()) {
            return null
        }
        val drawable = Drawable.createFromPath(data.path)
        if (drawable is BitmapDrawable) {
            drawable.setTargetDensity(drawableTargetDensity)
        }
        return drawable
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun getDataFile(fileName: String): ByteArray? {
        val file = File(assetsDir, fileName)
        if (!file.exists()) {
            return null
        }
        return file.inputStream().use {
            val length = file.length()
            val maxArrayLength = Int.MAX_VALUE.toLong()
            if (length > maxArrayLength) {
                throw OutOfMemoryError("File $file is too big ($length bytes) to fit in memory.")
            }
            val initialBufferSize = length.toInt()
            var buffer = ByteArray(initialBufferSize)
            var position = 0
            var remaining = buffer.size
            // Reading stops early at end of stream, leaving `remaining` above zero.
            while (remaining > 0) {
                val next = it.read(buffer, position, remaining)
                if (next < 0) break

                remaining -= next
                position += next
            }

            // The file shrank after its length was read. For example, length 10 with only 7 bytes
            // read gives a 7-byte array.
            if (remaining > 0) {
                buffer = buffer.copyOf(position)
            } else {
                // The buffer is full, so one extra byte is read to check for growth. An empty file
                // skips the loop and returns an empty array here.
                val nextByte = it.read()
                if (nextByte == -1) {
                    return@use buffer
                }
                // The file grew after its length was read; collect the rest separately
                @Suppress("LocalVariableName")
                val `over-read` = ByteArrayOutputStream()
                `over-read`.write(nextByte)
                it.copyTo(`over-read`)
                val resultSize = buffer.size + `over-read`.size()
                // A negative sum means Int overflow, which the earlier length check cannot catch
                // once the file has grown.
                if (resultSize < 0) {
                    throw OutOfMemoryError("File $file is too big to fit in memory.")
                }
                val resultArray = buffer.copyOf(resultSize)
                `over-read`.toByteArray().copyInto(resultArray, buffer.size)
                buffer = resultArray
            }

            return@use buffer
        }
    }

    /**
     * The lookup and decoding run on backgroundExecutor. The completion always runs on
     * mainThreadExecutor, with null when no image is found.
     */
    fun getDrawable(fileName: String, completion: (Drawable?) -> Unit) {
        backgroundExecutor.execute {
            val drawable = getDrawable(fileName)
            mainThreadExecutor.execute { completion(drawable) }
        }
    }

    /**
     * Scale 1 gives no suffix, so the suffixed search in loadImageFile matches the same name as
     * the plain-name search.
     */
    private fun fileSuffixForDpiScale(scale: Int): String = if (scale == 1) {
        ""
    } else {
        "@${scale}x"
    }

    companion object {
        /**
         * Uses an empty directory and zero scale. This is the value installed whenever no usable
         * pack can be obtained.
         */
        fun noAssetPack() = AssetPack(
            assetsDir = "",
            drawableTargetDensity = DisplayMetrics(),
            displayDpiScale = 0f,
            mainThreadExecutor = ExecutorPool.uiExecutor,
            backgroundExecutor = ExecutorPool.cpuExecutor
        )
    }
}
