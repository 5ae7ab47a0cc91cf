/*
 * Font style values, read from the lowercase JSON strings "normal" and "italic".
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class FontStyle {
    @SerializedName("normal")
    NORMAL,

    @SerializedName("italic")
    ITALIC
}
