/*
 * Stores the app configuration JSON and its ETag in the legacy preferences, but only once the
 * matching asset pack is available. configure must run first, because the set methods throw
 * IllegalStateException while no editor or downloader is stored. setAppConfig asserts the main
 * thread and parses the JSON. In preview builds it overrides identifiers, then runs asset-pack
 * migration and download, and writes both preference keys on success. After a successful update it
 * notifies the weakly held listeners and posts the completion through UiThreadExecutor.
 */
package fi.selbenix.maggio.library.io

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.preview.util.AuthorUtils

import java.lang.ref.WeakReference

import nl.komponents.kovenant.ui.alwaysUi

import org.json.JSONException
import org.json.JSONObject

object AppConfigUpdate {
    /**
     * Listeners are held through WeakReference, so a listener that nothing else references is
     * dropped at the next notification instead of being kept alive.
     */
    private val updateListeners = mutableListOf<WeakReference<Listener>>()

    /**
     * A single Editor is created in configure and reused for every write and removal. Each change
     * becomes visible only once apply is called.
     */
    internal var editor: SharedPreferences.Editor? = null
    private var context: Context? = null

    private var assetPackDownloader: AssetPackDownloader? = null

    private var uiTreadExecutor: UiThreadExecutor = UiThreadExecutor

    interface Listener {
        fun onAppConfigUpdated()
    }

    fun interface ListenerRunnable {
        fun run(listener: Listener)
    }

    /**
     * Callers must keep their own strong reference to the listener, or it can be collected and
     * silently pruned.
     */
    fun addUpdateListener(listener: Listener) {
        synchronized(updateListeners) {
            updateListeners.add(WeakReference(listener))
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun configure(context: Context, assetPackDownloader: AssetPackDownloader) {
        this.context = context
        val prefs = AndroidVersionUtils.legacyPreferences(context)
        this.editor = prefs.edit()
        this.assetPackDownloader = assetPackDownloader
    }

    fun setAppConfig(appConfig: String?, eTag: String?, completion: (Boolean) -> Unit) {
        Assertions.assertMainThread()

        setAppConfigWithoutNotifying(appConfig, eTag) { success ->
            if (success) {
                // Listeners are notified only on success, synchronously, before the completion is
                // handed to the UI executor.
                updateListeners { listener ->
                    listener.onAppConfigUpdated()
                }
            }

            uiTreadExecutor.execute {
                completion(success)
            }
        }
    }

    /**
     * Removes both stored keys without notifying listeners. It does nothing if configure has not
     * run.
     */
    fun cleanAppConfigWithoutNotifying() {
        editor?.apply {
            this.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I")
            this.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG")
        }?.apply()
    }


    fun setAppConfigWithoutNotifying(appConfig: String?, eTag: String?, completion: (Boolean) -> Unit) {
        var appConfigJson = appConfig
        Assertions.assertMainThread()

        Log.debug("$appConfig")

        // Both checks guard the configure precondition before any parsing or writing happens.
        this.editor ?: throw IllegalStateException("This class has not been configured")
        assetPackDownloader ?: throw IllegalStateException("This class has not been configured")

        var success = false

        // A null or empty config counts as success, but nothing is stored or cleared.
        if (!appConfig.isNullOrEmpty()) {
            try {
                val json = JSONObject(appConfig)

                // Preview builds override the server name and app id with the preview author's values
                if (LibraryDeployment.isPreview()) {
                    // Preview builds replace server_name with the preview id and richie_app_id
                    // with the author's id.
                    json.put("server_name", AuthorUtils.previewId)

                    val richieAppId = AuthorUtils.richieAppId

                    json.put(
                        "richie_app_id",
                        if (null == richieAppId ||
                            "null" == richieAppId
                        ) {
                            "fi.selbenix.maggio.missing.richieappid"
                        } else {
                            richieAppId
                        }
                    )
                    // Only preview builds re-serialise the JSON. Otherwise the stored string is
                    // the input unchanged.
                    appConfigJson = json.toString()
                }

                // The result is nullable. Below, a null value is treated as meaning there is no
                // asset pack to wait for.
                val assetPackUrl = json.optString("asset_pack_manifest_url").ifNotNullOrBlank()
                this.context?.let { context ->
                    migrateAssetPackDataIfNeeded(context).alwaysUi {
                        assetPackDownloader?.downloadAssetPack(context, assetPackUrl) { assetPackSuccess ->
                            if (assetPackSuccess) {
                                // The config and ETag are written only after the asset pack
                                // reports success. On failure the previously stored values stay in
                                // place, and completion receives false.
                                editor?.let { localEditor ->
                                    localEditor.putString(
                                            "fi.selbenix.maggio.library.UserProfile.WHO_AM_I",
                                            appConfigJson
                                    )
                                    localEditor.putString(
                                            "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG",
                                            eTag
                                    )

                                    localEditor.apply()
                                }
                            }
                            completion(assetPackSuccess)
                        }
                    }
                } ?: if (LibraryDeployment.isPreview()) {
                    // in preview mode, takes the asset pack as a success
                    editor?.let { localEditor ->
                        localEditor.putString(
                                "fi.selbenix.maggio.library.UserProfile.WHO_AM_I",
                                appConfigJson
                        )
                        localEditor.putString(
                                "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG",
                                eTag
                        )

                        // Without a stored context, preview builds store the config and report
                        // success without any asset-pack step.
                        localEditor.apply()
                    }
                    completion(true)
                } else {
                    // Without a context outside preview builds, nothing is stored. Success is true
                    // only when there is no asset pack URL.
                    success = assetPackUrl == null
                    completion(success)
                }
            } catch (e: JSONException) {
                // Invalid JSON reports false, stores nothing and, through setAppConfig, notifies
                // no listeners.
                e.printStackTrace()
                completion(false)
            }
        } else {
            success = true
            completion(success)
        }
    }

    private fun updateListeners(runnable: ListenerRunnable) {
        synchronized(updateListeners) {
            val remove = mutableListOf<WeakReference<Listener>>()

            // Iterating over a copy lets a listener register another listener during notification
            // without disturbing the loop. The synchronized lock is reentrant, so that
            // registration does not block.
            for (reference in updateListeners.toMutableList()) {
                val value = reference.get()
                if (value != null) {
                    runnable.run(value)
                } else {
                    // Cleared references are collected first and removed only after the loop ends.
                    remove.add(reference)
                }
            }

            if (remove.isNotEmpty()) {
                Log.debug { "Removing ${remove.size} weak references" }
                updateListeners.removeAll(remove)
            }
        }
    }
}
