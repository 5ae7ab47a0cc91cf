/*
 * Converts sizes between units using a screen density factor and a text scale factor.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(val screenScale: Double, val textScale: Double) {
    fun scale(valueUnit: ValueUnit) = scale(valueUnit.value, valueUnit.unit)

    /**
     * Results are in PT units: PX is divided by screenScale, PT is returned unchanged and SP is
     * multiplied by textScale, so screenScale 2 turns 30 px into 15.
     */
    fun scale(value: Double, unit: SizeUnit) =
            when (unit) {
                SizeUnit.PX -> scalePixels(value)
                SizeUnit.PT -> value
                SizeUnit.SP -> scaleSP(value)
            }

    fun dpToPixels(dp: Double) = dp * screenScale

    fun scalePixels(px: Double) = px / screenScale

    fun scaleSP(sp: Double) = sp * textScale

    /**
     * Both factors apply here, so 10 with screenScale 2 and textScale 1.5 gives 30 pixels.
     */
    fun scaleTextSizeToPixels(textSize: Double) = textSize * screenScale * textScale
}
