/*
 * Runs fragment transactions against one container and also serves as the CmpPresentationHelper
 * that adds plain views to it. presentFragment and pushFragment record a back-stack entry under
 * the tag, so popFragment or the back button undoes them. presentModalFragment replaces without a
 * back-stack entry and is taken down through closeFragment, which then fires closeCallback once.
 * isPresentingFragment counts the container's children, so views added by showView count as well.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.joroistenlehti.R
import fi.selbenix.common.privacypolicy.CmpPresentationHelper

class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    private val fragmentManager: FragmentManager
) : CmpPresentationHelper {
    /**
     * Invoked by closeFragment and then cleared, so it must be set again before each close it
     * should observe.
     */
    var closeCallback: (() -> Unit)? = null

    fun presentFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            replace(containerViewId, fragment, tag)
            addToBackStack(tag)
        }

        fragmentTransaction.commit()
    }

    /**
     * Unlike presentFragment, add keeps the current fragment beneath the new one; the four
     * animations cover enter, exit, pop enter and pop exit.
     */
    fun pushFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            setCustomAnimations(R.anim.m_slide_fade_in_up, R.anim.m_fade_out, R.anim.m_fade_in, R.anim.m_slide_out_down)
            add(containerViewId, fragment, tag)
            addToBackStack(tag)
        }

        fragmentTransaction.commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            replace(containerViewId, fragment, tag)
        }

        fragmentTransaction.commit()
    }

    /**
     * The argument is ignored: the top back-stack entry is popped, asynchronously.
     */
    fun popFragment(fragment: Fragment) {
        fragmentManager.popBackStack()
    }

    fun closeFragment(fragment: Fragment) {
        closeFragment(fragmentManager, fragment)
        this.closeCallback?.invoke()
        this.closeCallback = null
    }

    fun isPresentingFragment(): Boolean {
        return containerView.childCount > 0
    }

    override fun showView(view: View) {
        // A view that already has any parent is left where it is, so repeated calls add it only
        // once.
        if (view.parent == null) {
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()

            containerView.addView(view)
        }
    }

    override fun removeView(view: View) {
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    companion object
    {
        // commitNow removes the fragment before returning, so closeCallback runs after the
        // removal; no back-stack entry is added here.
        fun closeFragment(fragmentManager: FragmentManager, fragment: Fragment) {
            val fragmentTransaction = fragmentManager.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                remove(fragment)
            }

            fragmentTransaction.commitNow()
        }
    }
}
