/*
 * Stores the selected local news feed IDs as a JSON array under a single SharedPreferences key and
 * publishes each saved list to observers.
 */
package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class LocalNewsFeedIdListManager(private val preferences: SharedPreferences) {

    private val gson = Gson()

    /**
     * A PublishSubject delivers only lists saved after subscribing, with no replay of the current
     * list.
     */
    private val updatedIds = PublishSubject.create<List<String>>()
    val updatedIdsObservable: Observable<List<String>> = updatedIds

    val ids: Array<String> get() {
        // When nothing has been stored yet, this returns an empty array.
        val jsonIds = preferences.getString("richie.local_feed_id_list", null) ?: return arrayOf()
        val type = object : TypeToken<Array<String>?>() {}.type
        return gson.fromJson(jsonIds, type)
    }

    fun save(ids: Array<String>) {
        val jsonIds = gson.toJson(ids)
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // ids returns the new list right away.
        preferences.edit().putString("richie.local_feed_id_list", jsonIds).apply()

        updatedIds.onNext(ids.toList())
    }

}
