/*
 * Gives typed access to the app bar, logo image, sliding tabs and view pager of the
 * m_library_swiper layout, whose root is a CoordinatorLayout. Both inflate methods end in bind,
 * which can also be called on a root that is already inflated. bind looks up every child by id and
 * calls the private constructor only when all four are found. The fields are final, so an instance
 * stays tied to the views it was built from.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewbinding.ViewBindings;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

public final class MLibrarySwiperBinding {
    private final CoordinatorLayout rootView;

    public final AppBarLayout appbar;

    public final ImageView mAppLogo;

    public final SlidingTabLayout mSlidingTabs;

    public final CustomViewPager mViewpager;

    private MLibrarySwiperBinding(final CoordinatorLayout rootView, final AppBarLayout appbar,
            final ImageView mAppLogo, final SlidingTabLayout mSlidingTabs,
            final CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.mAppLogo = mAppLogo;
        this.mSlidingTabs = mSlidingTabs;
        this.mViewpager = mViewpager;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attach, so the root's layout attributes have no parent to produce
     * layout params from.
     */
    public static MLibrarySwiperBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MLibrarySwiperBinding inflate(final LayoutInflater inflater,
            final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot is always false here: the parent only supplies layout params, and the add
        // is done separately below, so bind always receives the layout's own root.
        final View root = inflater.inflate(R.layout.m_library_swiper, parent, false);
        if (attachToParent) {
            // parent must not be null when attachToParent is true, or this throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks appbar, m_app_logo, m_sliding_tabs and m_viewpager in that order, and stops at the
     * first id that is not found. If both m_app_logo and m_viewpager are absent, the message names
     * only m_app_logo. A view found under an id but of another class makes the cast throw
     * ClassCastException.
     */
    public static MLibrarySwiperBinding bind(final View rootView) {
        // id always holds the view being looked up, so a missing one can be reported by name.
        int id;
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.m_app_logo;
            ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mAppLogo == null) {
                break missingId;
            }

            id = R.id.m_sliding_tabs;
            SlidingTabLayout mSlidingTabs = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, id);
            if (mSlidingTabs == null) {
                break missingId;
            }

            id = R.id.m_viewpager;
            CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
            if (mViewpager == null) {
                break missingId;
            }

            // The root is cast last, so a root that is not a CoordinatorLayout fails only after
            // all four children were found.
            return new MLibrarySwiperBinding((CoordinatorLayout) rootView, appbar, mAppLogo,
                    mSlidingTabs, mViewpager);
        }
        // Reached only through a break, with id still set to the lookup that failed; the name has
        // the resource's package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
