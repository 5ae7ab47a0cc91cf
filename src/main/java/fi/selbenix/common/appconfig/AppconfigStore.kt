/*
 * Holds the latest app config, both as raw JSON and as parsed with Gson, and persists it in
 * SharedPreferences. On construction it loads and parses the saved JSON and publishes it to a
 * BehaviorSubject. CurrentValueObservable wraps that subject, so subscribers receive the current
 * value. setAppConfig parses first, and only on success does it persist, update the fields and
 * emit.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class AppconfigStore(private val preferences: SharedPreferences) {
    private val gson: Gson = GsonProvider.getDefaultGson()
    private val appconfigListenerSubject: BehaviorSubject<Appconfig> = BehaviorSubject.create()
    val appconfigListener: CurrentValueObservable<Appconfig>
    var appconfigJsonString: String? = null
        private set
    var appconfig: Appconfig? = null
        private set

    init {
        appconfigListener = CurrentValueObservable(appconfigListenerSubject)
        appconfigJsonString = preferences.getString(PREF_APPCONFIG, null)
        appconfig = parseAppconfig(appconfigJsonString)
        updateSubject(appconfig)
    }

    private fun parseAppconfig(string: String?): Appconfig? {
        return try {
            // A null string, meaning nothing was saved, gives null. Any parse exception is logged
            // and also gives null.
            gson.fromJson(string, Appconfig::class.java)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    fun setAppConfig(json: String): Boolean {
        // Invalid JSON returns false before anything is written, so the previous config stays both
        // stored and published.
        val appconfig: Appconfig = parseAppconfig(json) ?: return false
        preferences.editAndApply { it.putString(PREF_APPCONFIG, json) }
        this.appconfigJsonString = json
        this.appconfig = appconfig
        updateSubject(appconfig)
        return true
    }

    private fun updateSubject(appconfig: Appconfig?) {
        // Null is never emitted, so subscribers see no value until a config exists.
        if (appconfig != null) appconfigListenerSubject.onNext(appconfig)
    }

    companion object {
        private const val PREF_APPCONFIG = "richieappconfig"
    }
}
