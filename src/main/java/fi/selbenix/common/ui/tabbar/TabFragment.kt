/*
 * Wraps one tab's content in a child fragment manager so each tab keeps its own back stack. create
 * stores the content fragment and puts the tab id in the arguments. onCreateView places that
 * content without a back-stack entry, and later replaceFragment calls with addToBackStack push
 * entries. The first back-stack commit id is kept so popToRoot can return to the initial content.
 * Back presses go first to nested visible TabFragments, then pop this tab's own stack.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {
    /**
     * Id of the first back-stack transaction; popping to it inclusively leaves only the content
     * added without a back-stack entry.
     */
    private var rootId: Int? = null
    var tabId: Int? = null
        private set
    private var fragment: Fragment? = null

    /**
     * Nested visible TabFragments get the press first; then this tab pops one entry if
     * userVisibleHint is set and its stack has entries.
     */
    fun onBackPressed(): Boolean {
        val currentFragmentManager = childFragmentManager
        if (handleBackPressed(currentFragmentManager)) {
            return true
        }

        if (userVisibleHint && currentFragmentManager.backStackEntryCount > 0) {
            currentFragmentManager.popBackStack()
            return true
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read from the arguments set by create, so it is restored with the fragment; it is null
        // only when there are no arguments.
        tabId = arguments?.getInt(TAB_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        // Only an instance built by create holds the content; after recreation it is null and
        // nothing is added here.
        fragment?.let { replaceFragment(it, false) }
        return view
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        // Prefers the first child fragment; falls back to the stored content if reading the child
        // manager throws.
        var visibleFragment = fragment
        try {
            val fragments = childFragmentManager.fragments
            visibleFragment = fragments.firstOrNull()
        } catch (e: Exception) {
            visibleFragment = fragment
        }
        (visibleFragment as? TabVisibility)?.onTabVisibilityChanged(isVisible)
        if (isVisible) {
            visibleFragment?.onResume()
        }
    }

    fun popToRoot() {
        val rootValue = rootId ?: return
        // With no back-stack commit yet there is nothing to pop; popping inclusively removes the
        // root entry and every later one.
        childFragmentManager.popBackStackImmediate(rootValue, POP_BACK_STACK_INCLUSIVE)
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        val currentFragmentManager = childFragmentManager
        val transaction = currentFragmentManager.beginTransaction()
        transaction.replace(R.id.tab_fragment_container, fragment)
        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
        }
        // commit returns a negative id for a transaction not added to the back stack, so the
        // initial content never sets rootId and the first pushed fragment does.
        val commitId = transaction.commit()
        // The first committed transaction marks the root of this tab's back stack
        if (rootId == null && commitId >= 0) {
            rootId = commitId
        }
    }

    companion object {
        private const val TAB_ID = "tab"

        fun create(fragment: Fragment, tab: ITab): TabFragment {
            val instance = TabFragment()
            instance.fragment = fragment
            val args = Bundle()
            args.putInt(TAB_ID, tab.id)
            instance.arguments = args
            return instance
        }

        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            // Nothing is handled while isLibraryVisible returns false.
            if (!LibraryVisibilityTracker.isLibraryVisible()) {
                return false
            }

            // Stops at the first visible TabFragment that consumes the press.
            fragmentManager.fragments.forEach { fragment ->
                if (fragment != null && fragment.isVisible && fragment is TabFragment) {
                    if (fragment.onBackPressed()) {
                        return true
                    }
                }
            }

            return false
        }
    }
}
