/*
 * Gives typed access to the app bar, tab title image and text, toolbar, table-of-contents button
 * and list, and view pager of the m_library_swiper_compact layout. In this layout the root is a
 * MenuTabNavigator, and that same root object is also exposed as mTabsMenuDrawer. Both inflate
 * methods hand the root to bind, which finds seven children by id in a fixed order and calls the
 * private constructor only when all seven are present. A missing child ends the search with a
 * NullPointerException that names its resource.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

public final class MLibrarySwiperCompactBinding {
    private final MenuTabNavigator rootView;

    public final AppBarLayout appbar;

    public final ImageView mTabTitleImageView;

    public final TextView mTabTitleView;

    /**
     * The same object as rootView and getRoot, not a separate child view.
     */
    public final MenuTabNavigator mTabsMenuDrawer;

    public final Toolbar mTabsMenuToolbar;

    public final ImageButton mTabsTocButton;

    public final RecyclerView mTabsTocListView;

    public final CustomViewPager mViewpager;

    private MLibrarySwiperCompactBinding(final MenuTabNavigator rootView,
            final AppBarLayout appbar, final ImageView mTabTitleImageView,
            final TextView mTabTitleView, final MenuTabNavigator mTabsMenuDrawer,
            final Toolbar mTabsMenuToolbar, final ImageButton mTabsTocButton,
            final RecyclerView mTabsTocListView, final CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.mTabTitleImageView = mTabTitleImageView;
        this.mTabTitleView = mTabTitleView;
        this.mTabsMenuDrawer = mTabsMenuDrawer;
        this.mTabsMenuToolbar = mTabsMenuToolbar;
        this.mTabsTocButton = mTabsTocButton;
        this.mTabsTocListView = mTabsTocListView;
        this.mViewpager = mViewpager;
    }

    public MenuTabNavigator getRoot() {
        return rootView;
    }

    public static MLibrarySwiperCompactBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MLibrarySwiperCompactBinding inflate(final LayoutInflater inflater,
            final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the parent only supplies layout params,
        // and bind always receives this layout's root.
        final View root = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
        if (attachToParent) {
            // parent must not be null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The order is appbar, m_tab_title_image_view, m_tab_title_view, m_tabs_menu_toolbar,
     * m_tabs_toc_button, m_tabs_toc_list_view, m_viewpager. With m_tabs_toc_button and m_viewpager
     * both absent, only m_tabs_toc_button is named. A found view of the wrong class makes its cast
     * throw ClassCastException.
     */
    public static MLibrarySwiperCompactBinding bind(final View rootView) {
        // id always holds the view being looked up, so a missing one can be reported by name.
        int id;
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.m_tab_title_image_view;
            ImageView mTabTitleImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mTabTitleImageView == null) {
                break missingId;
            }

            id = R.id.m_tab_title_view;
            TextView mTabTitleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTabTitleView == null) {
                break missingId;
            }

            // Taken by casting the root rather than by lookup, because findChildViewById searches
            // below rootView, not rootView itself. So this field has no id check, and the cast
            // throws ClassCastException at once if the root is not a MenuTabNavigator.
            MenuTabNavigator mTabsMenuDrawer = (MenuTabNavigator) rootView;

            id = R.id.m_tabs_menu_toolbar;
            Toolbar mTabsMenuToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (mTabsMenuToolbar == null) {
                break missingId;
            }

            id = R.id.m_tabs_toc_button;
            ImageButton mTabsTocButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mTabsTocButton == null) {
                break missingId;
            }

            id = R.id.m_tabs_toc_list_view;
            RecyclerView mTabsTocListView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (mTabsTocListView == null) {
                break missingId;
            }

            id = R.id.m_viewpager;
            CustomViewPager mViewpager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
            if (mViewpager == null) {
                break missingId;
            }

            // The same root is cast again and passed both as rootView and, through
            // mTabsMenuDrawer, as the drawer.
            return new MLibrarySwiperCompactBinding((MenuTabNavigator) rootView, appbar,
                    mTabTitleImageView, mTabTitleView, mTabsMenuDrawer, mTabsMenuToolbar,
                    mTabsTocButton, mTabsTocListView, mViewpager);
        }
        // Reached only by a break, with id holding the lookup that failed, so the message names
        // that one view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
