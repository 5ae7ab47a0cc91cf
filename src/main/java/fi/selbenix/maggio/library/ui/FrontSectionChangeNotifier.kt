/*
 * Rebroadcasts ViewPager page selections to listeners held through weak references and records the
 * last selected page in currentPage.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    /**
     * Listeners can be garbage-collected without unregistering. Their cleared references stay in
     * the list and are skipped during dispatch.
     */
    val listeners = mutableListOf<WeakReference<FrontSectionChangeNotifierListener>>()

    var currentPage: Int = 0

    override fun onPageSelected(position: Int) {
        currentPage = position
        for (weakReference in listeners) {
            weakReference.get()?.onPageSelected(position)
        }
    }

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // Duplicates are detected by equality with each live referent, so a listener is stored
        // only once.
        if (!listeners.any { it.get() == listener } ) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        for (weakReference in listeners) {
            if (weakReference.get() == listener) {
                listeners.remove(weakReference)
                break
            }
        }
    }

    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }
}
