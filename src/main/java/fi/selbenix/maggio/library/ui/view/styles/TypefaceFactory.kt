/*
 * Turns a font name into a Typeface. Names starting with "default" or "system" map to built-in
 * platform faces. Other names are loaded from the current asset pack's font file and cached by
 * name. When no file is found, the error is logged and the platform is asked for a family of that
 * name.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.util.HashMap

/**
 * The cache is shared by all callers and not synchronised. Only successful file loads are stored,
 * so a failing name is retried on every call.
 */
private val typeFaceCache: HashMap<String, Typeface> = HashMap()

private fun createTypeFace(fontName: String): Typeface {
    typeFaceCache[fontName]?.let {
        return it
    }
    // Drops through to the fallback when no asset pack is set or it returns no file for the name.
    AssetPackHolder.assetPack?.fontFile(fontName)?.let {
        return Typeface.createFromFile(it).apply {
            typeFaceCache[fontName] = this
        }
    }
    Log.error("unable to load font file with name: $fontName")
    return Typeface.create(fontName, Typeface.NORMAL)
}

fun typefaceFromName(fontName: String): Typeface {
    return if (isDefaultFontName(fontName)) {
        defaultTypefaceFromName(fontName)
    } else {
        createTypeFace(fontName)
    }
}

private fun isDefaultFontName(fontName: String): Boolean {
    // Names such as "system" or "system-italic" start with "system", so they take the
    // table below, not the asset pack path.
    return fontName.startsWith("default") || fontName.startsWith("system")
}

private fun defaultTypefaceFromName(fontName: String): Typeface {
    // Matching is exact, so a name such as "default-italic" passes the prefix check but lands in
    // else.
    return when (fontName) {
        "system", "default" -> Typeface.DEFAULT
        "default-bold" -> Typeface.DEFAULT_BOLD
        "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-monospaced-digits" -> Typeface.MONOSPACE
        "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "system-monospaced-digits" -> Typeface.MONOSPACE
        "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)

        // unknown names fall back to the default typeface
        else -> Typeface.DEFAULT
    }
}
