/*
 * Turns text style requests into FontDescriptors. The three system family names map to platform
 * typefaces. Any other name is looked up in the configured families, and the matching source's
 * file is loaded from the asset pack. Typefaces are cached per instance in a concurrent map keyed
 * by name, weight and style, so repeated requests reuse one object. A lookup returns null when no
 * family or source matches.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.util.concurrent.ConcurrentHashMap

public data class Fonts(
  val families: List<FontFamily>
) {
  private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

  public fun fontDescriptor(textStyleValue: TextStyleValue, size: Double): FontDescriptor? =
    fontDescriptor(
      family = textStyleValue.family,
      style = textStyleValue.style,
      weight = textStyleValue.weight,
      size = size
    )

  /**
   * For the system names the style argument is ignored and only weight is used; custom families
   * need a source with exactly equal style and weight, else null.
   */
  public fun fontDescriptor(
    family: String,
    style: FontStyle,
    weight: Int,
    size: Double,
  ): FontDescriptor? = when (family) {
    "system" -> systemFont(Typeface.DEFAULT, Typeface.NORMAL, weight, size)
    "system-monospaced-digits" -> {
      systemFont(Typeface.MONOSPACE, Typeface.NORMAL, weight, size)
    }
    "system-italic" -> systemFont(Typeface.DEFAULT, Typeface.ITALIC, weight, size)
    else -> families
      .find { it.familyName == family }
      ?.sources
      ?.find { it.style == style && it.weight == weight }
      ?.let { fontSource ->
        val typeface = createTypeface(
          TypefaceKey(
            fontSource.file,
            fontSource.weight,
            fontSource.style
          )
        )
        FontDescriptor(typeface = typeface, size = size)
      }
  }

  private fun systemFont(
    defaultTypeface: Typeface,
    style: Int,
    weight: Int,
    size: Double
  ): FontDescriptor {
    return FontDescriptor(typeface = systemTypeface(defaultTypeface, style, weight), size = size)
  }

  private fun systemTypeface(
    defaultTypeface: Typeface,
    style: Int,
    weight: Int
  ): Typeface {
    // Tests the ITALIC bit, so BOLD_ITALIC would also count as italic.
    val italic = style and Typeface.ITALIC != 0
    val key = TypefaceKey(
      if (defaultTypeface == Typeface.MONOSPACE) "monospace" else "sans-serif",
      weight,
      if (italic) FontStyle.ITALIC else FontStyle.NORMAL
    )

    // The cache key names the family of defaultTypeface, so the monospace and default requests for
    // the same weight and italic are cached apart.
    typefaceCache[key]?.let { return it }

    // Before API 28 only bold/italic styles are available, so weights above 500 map to bold
    val typeface = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // Example: weight 600 gives bold and 500 stays normal, so italic at 600 yields BOLD_ITALIC.
      val bold = weight > 500
      val fakeStyle = if (italic && bold) Typeface.BOLD_ITALIC
      else if (italic) Typeface.ITALIC
      else if (bold) Typeface.BOLD
      else Typeface.NORMAL
      Typeface.create("sans-serif", fakeStyle)
    } else {
      // From API 28 the exact weight and italic flag are applied to the given base typeface.
      Typeface.create(defaultTypeface, weight, italic)
    }

    typefaceCache[key] = typeface

    return typeface
  }

  private fun createTypeface(key: TypefaceKey): Typeface {
    typefaceCache[key]?.let { return it }

    return AssetPackHolder
      .assetPack
      ?.fontFile(key.name)
      ?.let { file ->
        val tf = Typeface.createFromFile(file)
        typefaceCache[key] = tf
        tf
      }
      ?: run {
        // This fallback typeface is created from the file name with normal style and is not
        // cached, so later calls retry the load.
        Log.error("unable to load font file with name: $key")
        Typeface.create(key.name, Typeface.NORMAL)
      }
  }

  public companion object {
    public fun make(spec: LayoutSpecification): Fonts = Fonts(spec.fonts)

    public const val textSizeMultiplierName: String = "textSizeMultiplier"
  }
}
