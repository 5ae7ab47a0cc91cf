/*
 * Gson-mapped review prompt settings: the minimum days between prompts, the issues-read threshold,
 * the launch-frequency criterion and the dialog texts, read from the snake_case JSON names shown.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptConfig(@SerializedName("minimum_days_between_prompts") val minimumDaysBetweenPrompts: Int,
                              @SerializedName("editions_issues_read") val editionsIssuesRead: Int,
                              @SerializedName("app_launches") val appLaunches: ReviewPromptAppLaunchesConfig,
                              @SerializedName("text_config") val textConfig: ReviewPromptTextConfig)
