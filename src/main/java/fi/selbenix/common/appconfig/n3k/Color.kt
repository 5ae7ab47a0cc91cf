/*
 * Holds an RGBA color read from the JSON keys r, g, b and a, and converts it to an Android packed
 * color int.
 */
package fi.selbenix.common.appconfig.n3k

import android.os.Build
import com.google.gson.annotations.SerializedName

data class Color(
    @SerializedName("r")
    val red: Double,

    @SerializedName("g")
    val green: Double,

    @SerializedName("b")
    val blue: Double,

    @SerializedName("a")
    val alpha: Double,
) {
    /**
     * The float overload of argb needs API 26 or higher, so older devices scale each 0..1
     * component by 255 and truncate it; for example, alpha 0.5 becomes 127.
     */
    val asColorInt: Int get() =
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
        } else {
            android.graphics.Color.argb(
                (255 * alpha).toInt(),
                (255 * red).toInt(),
                (255 * green).toInt(),
                (255 * blue).toInt(),
            )
        }
}
