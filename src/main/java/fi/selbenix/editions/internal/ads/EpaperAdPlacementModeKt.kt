/*
 * Maps a mode string to EpaperAdPlacementMode case-insensitively and logs unknown values; null or
 * unknown input gives PREPLACED, so "dynamic" gives DYNAMIC.
 */
@file:JvmName("EpaperAdPlacementModeKt")

package fi.selbenix.editions.internal.ads

import fi.selbenix.common.Log

import java.util.Locale

internal fun getEpaperAdPlacementMode(mode: String?): EpaperAdPlacementMode = mode?.let {
    try {
        EpaperAdPlacementMode.valueOf(it.uppercase(Locale.ROOT))
    } catch (e: Exception) {
        Log.info("Unsupported ad placement mode $mode")
        null
    }
} ?: EpaperAdPlacementMode.PREPLACED
