package fi.selbenix.maggio.library.localnews

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

/**
 * A javascript interface between android application and the web interface of
 * the local news editor.
 */
internal class LocalNewsEditorJavascriptInterface
constructor(private val listener: Listener) {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * A listener from local news editor web API events.
     */
    interface Listener {

        /**
         * Called when ID list for custom feeds is updated in the editor.
         */
        fun onSaveIdList(feedIds: Array<String>)
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            JSONObject(json).run {
                // A missing "name" key throws JSONException, which is logged below; unknown names
                // are only warned about.
                when (get(KEY_NAME)) {
                    EVENT_SAVE_ID_LIST -> {
                        val idListJson = getJSONObject(KEY_PAYLOAD).getJSONArray(KEY_FEED_ID_LIST)
                        // Copies the JSON array into a plain array before posting. A non-string
                        // entry throws JSONException and nothing is posted.
                        val idList = Array(idListJson.length()) { index ->
                            idListJson.getString(index)
                        }

                        // Javascript interface methods run off the main thread, so the listener is
                        // invoked through the main-looper handler.
                        handler.post {
                            listener.onSaveIdList(idList)
                        }
                    }
                    else -> {
                        Log.warn("Cannot handle JSON: $json")
                    }
                }
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }

    private companion object {

        // These must match with the event JSONs sent by the local news editor
        const val KEY_NAME = "name"
        const val KEY_PAYLOAD = "payload"
        const val KEY_FEED_ID_LIST = "feed_id_list"
        const val EVENT_SAVE_ID_LIST = "save_local_feed_id_list"

    }
}
