/*
 * Maps the exact callback URLs that the editor pages navigate to onto actions. Any other string,
 * including near matches, becomes UNKNOWN, which the presenter treats as ordinary navigation.
 */
package fi.selbenix.maggio.library.localnews

internal class LocalNewsEditorWebViewCallbacks private constructor() {
    companion object {
        fun onCallback(callback: String): Callback {
            return when (callback) {
                "maggio-callback:///skip-screen" -> Callback.CLOSE_VIEW
                "maggio-callback:///local_feed_editor" -> Callback.OPEN_EDITOR
                else -> Callback.UNKNOWN
            }
        }
    }

    enum class Callback {
        CLOSE_VIEW,
        OPEN_EDITOR,
        UNKNOWN
    }
}
