/*
 * Side values, read from the short JSON strings "l" and "r".
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class FloatSide {
    @SerializedName("l")
    LEFT,

    @SerializedName("r")
    RIGHT,
}
