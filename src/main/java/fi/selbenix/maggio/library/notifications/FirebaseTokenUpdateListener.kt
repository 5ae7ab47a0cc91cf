/*
 * Resolves a promise once a push instance token is stored in shared preferences, fetching one from
 * Firebase messaging when none is stored yet. ensureFirebaseId creates a deferred, keeps it in
 * deferredFirebaseId and registers this object as a preference listener, so a token written by
 * other code also resolves it through onSharedPreferenceChanged. If the key already exists the
 * promise resolves at once; otherwise FirebaseTokenUpdater fetches a token, it is stored, and a
 * 15-second timeout rejects the promise if nothing settled it first.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class FirebaseTokenUpdateListener(private val sharedPreferences: SharedPreferences) :
    SharedPreferences.OnSharedPreferenceChangeListener {
    private val tokenUpdater: FirebaseTokenUpdater = FirebaseTokenUpdater()
    private val launchLogListener: MaggioLaunchLogListenerHolder =
        MaggioLaunchLogListenerHolder

    /**
     * Deferred of the latest ensureFirebaseId call; each call replaces it, so the preference
     * listener only ever resolves the most recent one.
     */
    private var deferredFirebaseId: Deferred<Unit, Exception>? = null

    // Should wait for firebase Id
    fun ensureFirebaseId(): Promise<Unit, Exception> {
        launchLogListener.onLogChanged("Ensuring firebase ID")
        val deferred = deferred<Unit, Exception>()
        deferredFirebaseId = deferred
        // Registered before the existence check, so a token written while the fetch is running
        // still resolves the deferred through onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        if (hasToken()) {
            launchLogListener.onLogChanged("Found firebase ID!")
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            deferred.resolve(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken({ token: String? ->
                if (token != null) {
                    // Skips the write when the key already exists or the deferred is already
                    // settled, for example after the timeout rejected it or the listener resolved
                    // it for another writer.
                    if (!hasToken() && !deferred.promise.isDone()) {
                        // Unregistering before the write keeps onSharedPreferenceChanged from
                        // reacting to this apply call; the deferred is resolved directly a few
                        // lines below instead.
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        sharedPreferences.edit().putString(
                            "push_instance_token",
                            token
                        ).apply()
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        launchLogListener.onLogChanged("Updating firebase ID, done!")
                        deferred.resolve(Unit)
                    }
                } else {
                    launchLogListener.onLogChanged("Updating firebase ID, null ID")
                    deferred.reject(Exception(LaunchError.FIREBASE_ID_NULL.code))
                }
            }, { exception ->
                launchLogListener.onLogChanged("Exception getting firebase ID " + exception.message)
                deferred.reject(Exception(LaunchError.FIREBASE_ID_RETRIEVING.code + " " + exception.message))
            })
            // The timeout is armed only on the fetch path, since the existing-key path has already
            // resolved.
            timeoutFetchAfterTimeout(deferred)
        }
        return deferred.promise;
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String
    ) {
        if (key == "push_instance_token") {
            val firebaseId =
                sharedPreferences.getString("push_instance_token", null)
            if (!firebaseId.isNullOrEmpty()) {
                // Only an unsettled deferred is resolved; a settled one is left as is, but the
                // listener is removed either way.
                if (deferredFirebaseId?.promise?.isDone() == false) {
                    deferredFirebaseId?.resolve(Unit)
                }
                this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    /**
     * Tests only that the key exists, so a stored empty string counts here, while
     * onSharedPreferenceChanged requires a non-empty value.
     */
    private fun hasToken(): Boolean {
        return sharedPreferences.contains("push_instance_token")
    }

    /**
     * Posts a check that runs after 15000 ms; if the deferred is still unsettled it logs and
     * rejects with the timeout code, otherwise it does nothing.
     */
    private fun timeoutFetchAfterTimeout(deferred: Deferred<Unit, Exception>) {
        val handler = AndroidVersionUtils.currentLooperHandler();
        handler.postDelayed({
            if (!deferred.promise.isDone()) {
                Log.error("Could not get Firebase id")
                launchLogListener.onLogChanged("Timeout getting firebase ID")
                deferred.reject(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
            }
        }, 15000) //15 secs timeout
    }
}
