/*
 * Lists the size units; Gson reads and writes them as lowercase "pt", "px" and "sp".
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class SizeUnit {
    @SerializedName("pt")
    PT,

    @SerializedName("px")
    PX,

    @SerializedName("sp")
    SP,
}
