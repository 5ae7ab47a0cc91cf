package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Gradient kind with only the linear form, read from the JSON string "linear".
 */
enum class GradientKind {
    @SerializedName("linear")
    LINEAR
}
