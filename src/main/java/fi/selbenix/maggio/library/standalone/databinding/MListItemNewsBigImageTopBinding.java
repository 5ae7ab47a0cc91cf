/*
 * Gives typed access to the date, image, kicker and its container, two no-access indicators,
 * summary, text container, title, top spacing and visual background of the
 * m_list_item_news_big_image_top layout, whose root is a CoordinatorLayout. Both inflate methods
 * hand the root to bind, which finds eleven children by id and calls the private constructor only
 * when all eleven are present. A lookup that returns null ends the search with a
 * NullPointerException that names that view's resource.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;
import fi.selbenix.maggio.library.ui.view.PerfectCenterTextView;

public final class MListItemNewsBigImageTopBinding {
    /**
     * Kept private and returned by getRoot, typed as CoordinatorLayout because bind casts the root
     * to that class.
     */
    private final CoordinatorLayout rootView;

    public final TextView mNewsDate;

    public final ImageView mNewsImage;

    /**
     * Typed as PerfectCenterTextView, so bind's cast requires the view under m_news_kicker to be
     * that class or a subclass.
     */
    public final PerfectCenterTextView mNewsKicker;

    public final FrameLayout mNewsKickerContainer;

    /**
     * This and mNewsNoAccessIndicatorWide are two separate required lookups, and both must be
     * found for bind to succeed.
     */
    public final ImageView mNewsNoAccessIndicator;

    public final ImageView mNewsNoAccessIndicatorWide;

    public final TextView mNewsSummary;

    /**
     * Typed as LinearLayout in this layout, so bind's cast for m_news_text_container requires that
     * class.
     */
    public final LinearLayout mNewsTextContainer;

    /**
     * Typed as BalancedTextView, so a plain TextView under m_news_title fails bind's cast.
     */
    public final BalancedTextView mNewsTitle;

    public final FrameLayout mNewsTopSpacing;

    public final FrameLayout mNewsVisualBackground;

    private MListItemNewsBigImageTopBinding(final CoordinatorLayout rootView,
            final TextView mNewsDate, final ImageView mNewsImage,
            final PerfectCenterTextView mNewsKicker, final FrameLayout mNewsKickerContainer,
            final ImageView mNewsNoAccessIndicator, final ImageView mNewsNoAccessIndicatorWide,
            final TextView mNewsSummary, final LinearLayout mNewsTextContainer,
            final BalancedTextView mNewsTitle, final FrameLayout mNewsTopSpacing,
            final FrameLayout mNewsVisualBackground) {
        this.rootView = rootView;
        this.mNewsDate = mNewsDate;
        this.mNewsImage = mNewsImage;
        this.mNewsKicker = mNewsKicker;
        this.mNewsKickerContainer = mNewsKickerContainer;
        this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
        this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
        this.mNewsSummary = mNewsSummary;
        this.mNewsTextContainer = mNewsTextContainer;
        this.mNewsTitle = mNewsTitle;
        this.mNewsTopSpacing = mNewsTopSpacing;
        this.mNewsVisualBackground = mNewsVisualBackground;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static MListItemNewsBigImageTopBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MListItemNewsBigImageTopBinding inflate(final LayoutInflater inflater,
            final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the parent only supplies layout params,
        // and bind always receives this layout's root.
        final View root = inflater.inflate(R.layout.m_list_item_news_big_image_top, parent, false);
        if (attachToParent) {
            // parent must not be null when attachToParent is true, or this throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Ids are checked in the order the fields are declared, from m_news_date to
     * m_news_visual_background, and the search stops at the first one not found. If m_news_kicker
     * and m_news_summary are both absent, the message names only m_news_kicker. A found view of
     * another class makes its cast throw ClassCastException rather than the NullPointerException
     * below.
     */
    public static MListItemNewsBigImageTopBinding bind(final View rootView) {
        // id always holds the view being looked up, so a missing one can be reported by name.
        int id;
        missingId: {
            id = R.id.m_news_date;
            TextView mNewsDate = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsDate == null) {
                break missingId;
            }

            id = R.id.m_news_image;
            ImageView mNewsImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsImage == null) {
                break missingId;
            }

            id = R.id.m_news_kicker;
            // This cast needs the custom view class, so a plain TextView with this id fails here.
            PerfectCenterTextView mNewsKicker = (PerfectCenterTextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsKicker == null) {
                break missingId;
            }

            id = R.id.m_news_kicker_container;
            FrameLayout mNewsKickerContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsKickerContainer == null) {
                break missingId;
            }

            id = R.id.m_news_no_access_indicator;
            ImageView mNewsNoAccessIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsNoAccessIndicator == null) {
                break missingId;
            }

            id = R.id.m_news_no_access_indicator_wide;
            ImageView mNewsNoAccessIndicatorWide = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsNoAccessIndicatorWide == null) {
                break missingId;
            }

            id = R.id.m_news_summary;
            TextView mNewsSummary = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsSummary == null) {
                break missingId;
            }

            id = R.id.m_news_text_container;
            LinearLayout mNewsTextContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsTextContainer == null) {
                break missingId;
            }

            id = R.id.m_news_title;
            BalancedTextView mNewsTitle = (BalancedTextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsTitle == null) {
                break missingId;
            }

            id = R.id.m_news_top_spacing;
            FrameLayout mNewsTopSpacing = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsTopSpacing == null) {
                break missingId;
            }

            id = R.id.m_news_visual_background;
            // Last lookup; passing this check means all eleven children were found.
            FrameLayout mNewsVisualBackground = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsVisualBackground == null) {
                break missingId;
            }

            // The root is cast only after every lookup succeeds, so a root of the wrong class is
            // reported as ClassCastException here.
            return new MListItemNewsBigImageTopBinding((CoordinatorLayout) rootView, mNewsDate,
                    mNewsImage, mNewsKicker, mNewsKickerContainer, mNewsNoAccessIndicator,
                    mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTextContainer, mNewsTitle,
                    mNewsTopSpacing, mNewsVisualBackground);
        }
        // Reached only by a break, with id still set to the lookup that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
