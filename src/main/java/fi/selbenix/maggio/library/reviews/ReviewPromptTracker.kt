/*
 * Records review-prompt usage data in SharedPreferences: the times of recent app launches, the
 * time of the last prompt and a count of opened issues. Callers report events through the on*
 * methods and read them back through the getters. Dates are stored as JSON strings produced by one
 * Gson instance. Each event does its own read, then an edit that is applied asynchronously.
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.Date

public class ReviewPromptTracker(
    private val maxAppLaunchesToKeep: Int,
    private var sharedPreferences: SharedPreferences,
) {
    /**
     * Reads and writes both go through this instance, so every stored date string is written and
     * parsed with this same pattern.
     */
    private val gson: Gson = GsonBuilder().setDateFormat("EEE, d MMM y HH:mm:ss zzz").create()

    public fun getAppLaunches(): List<Date> {
        var jsonString = sharedPreferences.getString(LAUNCH_REVIEW_APP_LAUNCHES_KEY, "[]")
        // A missing key returns the "[]" default, so this guard only covers a null returned
        // explicitly; either way the result is an empty list.
        if (jsonString == null) {
            jsonString = "[]"
        }
        val type = object : TypeToken<List<Date>>() {}.type
        return gson.fromJson(jsonString, type)
    }

    public fun getLastPromptDate(): Date? {
        // Returns null when no prompt has been recorded, without calling Gson.
        val jsonString: String? = sharedPreferences.getString(LAUNCH_REVIEW_LAST_PROMPT_DATE_KEY, null) ?: return null
        val type = object : TypeToken<Date>() {}.type
        return gson.fromJson(jsonString, type)
    }

    public fun onAppLaunch() {
        val editor = sharedPreferences.edit()
        // Loads the stored list, appends the current time and trims it, so the saved list stays in
        // launch order.
        val launches: MutableList<Date> = getAppLaunches().toMutableList()
        val date = Date()
        launches.add(date)
        // Keeps only the newest entries; with a limit of 5 and 6 launches, subList(1, 6) drops the
        // oldest one.
        val launchesToSave: List<Date> = if (launches.size > this.maxAppLaunchesToKeep) {
            launches.subList(launches.size - this.maxAppLaunchesToKeep, launches.size)
        } else {
            launches
        }
        editor.putString(LAUNCH_REVIEW_APP_LAUNCHES_KEY, gson.toJson(launchesToSave))
        editor.apply()
    }

    public fun onPromptRequested() {
        val editor = sharedPreferences.edit()
        editor.putString(LAUNCH_REVIEW_LAST_PROMPT_DATE_KEY, gson.toJson(Date()))
        editor.apply()
    }

    public fun onUserOpenIssue() {
        val editor = sharedPreferences.edit()
        // Read-modify-write of the counter; a first call reads the default 0 and stores 1.
        editor.putInt(LAUNCH_REVIEW_ISSUES_READ_KEY, getIssuesRead() + 1)
        editor.apply()
    }

    public fun getIssuesRead(): Int = sharedPreferences.getInt(LAUNCH_REVIEW_ISSUES_READ_KEY, 0)

    private companion object {
        private const val LAUNCH_REVIEW_APP_LAUNCHES_KEY = "richie.review_prompt.app_launches_2"
        private const val LAUNCH_REVIEW_LAST_PROMPT_DATE_KEY = "richie.review_prompt.last_prompt_date_2"
        private const val LAUNCH_REVIEW_ISSUES_READ_KEY = "richie.review_prompt.issues_read"
    }
}
