/*
 * Gson-mapped launch criterion: how many app launches must fall within a number of days.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptAppLaunchesConfig(@SerializedName("times") val times: Int,
                                         @SerializedName("period_days") val periodDays: Int)
