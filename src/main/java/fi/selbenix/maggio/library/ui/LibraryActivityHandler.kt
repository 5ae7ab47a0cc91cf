/*
 * Runs open-issue requests on the looper of the thread that creates it, passing the CatalogEntry
 * in each MSG_OPEN_ISSUE message's obj to LibraryActivity.openIssue. The activity is held weakly,
 * so messages that arrive after it is collected are dropped.
 */
package fi.selbenix.maggio.library.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.lang.ref.WeakReference

internal class LibraryActivityHandler(activity: LibraryActivity) :
    Handler(Looper.myLooper()!!) {
    private val mActivity: WeakReference<LibraryActivity> = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        if (msg.what == LibraryActivityMessages.MSG_OPEN_ISSUE.value) {
            val catalogEntry: CatalogEntry = msg.obj as CatalogEntry
            val activity = mActivity.get()
            if (activity != null) {
                activity.openIssue(catalogEntry)
            }
        }
    }
}
