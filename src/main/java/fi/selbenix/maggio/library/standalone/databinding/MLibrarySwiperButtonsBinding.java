/*
 * Gives typed access to the app bar, sliding tabs, view pager and a nested tab-bar content binding
 * of the m_library_swiper_buttons layout, whose root is a CoordinatorLayout. Both inflate methods
 * pass the root to bind, which finds each child by id and calls the private constructor only when
 * every lookup succeeds. The tab-bar content is found as a plain View, and its own binding's bind
 * is then run on it, so callers reach its views through mTabbarContent instead of through fields
 * on this class.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBindings;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

public final class MLibrarySwiperButtonsBinding {
    private final CoordinatorLayout rootView;

    public final AppBarLayout appbar;

    public final SlidingTabLayout mSlidingTabs;

    /**
     * Holds a binding built on the view found under m_tabbar_content, not the view itself.
     */
    public final MButtonsTabbarContentBinding mTabbarContent;

    public final CustomViewPager mViewpager;

    private MLibrarySwiperButtonsBinding(final CoordinatorLayout rootView,
            final AppBarLayout appbar, final SlidingTabLayout mSlidingTabs,
            final MButtonsTabbarContentBinding mTabbarContent,
            final CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.mSlidingTabs = mSlidingTabs;
        this.mTabbarContent = mTabbarContent;
        this.mViewpager = mViewpager;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static MLibrarySwiperButtonsBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MLibrarySwiperButtonsBinding inflate(final LayoutInflater inflater,
            final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the parent only supplies layout params,
        // and bind always runs on this layout's root.
        final View root = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
        if (attachToParent) {
            // A null parent together with attachToParent true throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookup order is appbar, m_sliding_tabs, m_tabbar_content, m_viewpager, and the first id not
     * found is the one reported. A found view of the wrong class makes its cast throw
     * ClassCastException.
     */
    public static MLibrarySwiperButtonsBinding bind(final View rootView) {
        // id always holds the view being looked up, so a missing one can be reported by name.
        int id;
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.m_sliding_tabs;
            SlidingTabLayout mSlidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, id);
            if (mSlidingTabs == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            // No cast is needed here, because this view is handed to the nested binding's bind
            // instead of being stored.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            // Runs before m_viewpager is looked up, so the nested bind sees the content view even
            // if the view pager turns out to be absent.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            id = R.id.m_viewpager;
            CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
            if (mViewpager == null) {
                break missingId;
            }

            return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appbar,
                    mSlidingTabs, binding_mTabbarContent, mViewpager);
        }
        // id still holds the lookup that broke out of the block, so this names that view's
        // resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
