package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable
import java.util.UUID

/**
 * Presenter object for the edition browser.
 *
 * The edition browser delegates handling of a few of its user actions to this protocol.
 */
interface EditionPresenter {
    /**
     * Gets the intent needed to open a certain edition.
     *
     * Used to override the default edition opening.
     */
    fun getOpenEditionIntent(id: UUID, requestCode: Int, callback: (intent: Intent?, error: OpenError?) -> Unit)

    /**
     * Gets the intent needed to open a certain edition.
     */
    fun getOpenEditionIntent(id: UUID, callback: (intent: Intent?, error: OpenError?) -> Unit)

    /**
     * Start downloading a edition.
     *
     * Use the [progressCallback] to report download progress back to the edition browser.
     *
     * @return A [Cancelable] to allow edition browser to abort the download. 
     */
    fun downloadEdition(id: UUID, progressCallback: DownloadProgressListener): Cancelable?

    /**
     * Default opening path: a non-null intent is launched from the given context; otherwise the
     * error is reported, falling back to OpenError.ERROR when none was supplied.
     */
    fun openEdition(id: UUID, context: Context, onError: (OpenError?) -> Unit) {
        // Launch happens inside the callback, so it may run later than this call returns.
        getOpenEditionIntent(id) { intent, error ->
            if (intent != null) {
                context.startActivity(intent)
            } else {
                // A null intent with a null error still yields a reported failure, never silence.
                onError(error ?: OpenError.ERROR)
            }
        }
    }

    /**
     * Same as the overload above but forwards requestCode to intent creation; startActivity itself
     * still ignores it.
     */
    fun openEdition(id: UUID, context: Context, requestCode: Int, onError: (OpenError?) -> Unit) {
        getOpenEditionIntent(id, requestCode) { intent, error ->
            if (intent != null) {
                context.startActivity(intent)
            } else {
                onError(error ?: OpenError.ERROR)
            }
        }
    }
}
