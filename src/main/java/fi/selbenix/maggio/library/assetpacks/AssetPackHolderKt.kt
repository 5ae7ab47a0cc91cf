/*
 * Resolves a font name to a Typeface from the current pack, with "default" and missing fonts
 * handled separately.
 */
@file:JvmName("AssetPackHolderKt")

package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

@JvmOverloads
fun typeface(fontName: String, default: Typeface = Typeface.DEFAULT): Typeface {
    // "default" always gives Typeface.DEFAULT, even when another default argument is passed.
    if (fontName == "default") {
        return Typeface.DEFAULT
    }

    val fontFile = AssetPackHolder.assetPack?.fontFile(fontName)
    return fontFile?.let { Typeface.createFromFile(it) } ?: default
}
