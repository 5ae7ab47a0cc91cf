/*
 * Gives typed access to the date, image, kicker and its container, two no-access indicators,
 * summary, text container, title and top spacing of the m_list_item_news_big_right_image layout,
 * whose root is a PercentRelativeLayout. Both inflate methods hand the root to bind, which finds
 * ten children by id and calls the private constructor only when all ten are present. The field
 * set and check order match the other news item bindings except for the root class, the summary
 * and text container types, and the absence of a visual background.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.percentlayout.widget.PercentRelativeLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;
import fi.selbenix.maggio.library.ui.view.PerfectCenterTextView;

public final class MListItemNewsBigRightImageBinding {
    /**
     * Typed as PercentRelativeLayout because bind casts the root to that class, and getRoot
     * returns it with that type.
     */
    private final PercentRelativeLayout rootView;

    public final TextView mNewsDate;

    public final ImageView mNewsImage;

    public final PerfectCenterTextView mNewsKicker;

    public final FrameLayout mNewsKickerContainer;

    public final ImageView mNewsNoAccessIndicator;

    public final ImageView mNewsNoAccessIndicatorWide;

    /**
     * Typed as AppCompatTextView here, so bind's cast requires the view under m_news_summary to be
     * that class or a subclass.
     */
    public final AppCompatTextView mNewsSummary;

    /**
     * A FrameLayout in this layout, so bind's cast for m_news_text_container requires that class.
     */
    public final FrameLayout mNewsTextContainer;

    /**
     * Typed as BalancedTextView, so a plain TextView under m_news_title fails bind's cast.
     */
    public final BalancedTextView mNewsTitle;

    public final FrameLayout mNewsTopSpacing;

    private MListItemNewsBigRightImageBinding(final PercentRelativeLayout rootView,
            final TextView mNewsDate, final ImageView mNewsImage,
            final PerfectCenterTextView mNewsKicker, final FrameLayout mNewsKickerContainer,
            final ImageView mNewsNoAccessIndicator, final ImageView mNewsNoAccessIndicatorWide,
            final AppCompatTextView mNewsSummary, final FrameLayout mNewsTextContainer,
            final BalancedTextView mNewsTitle, final FrameLayout mNewsTopSpacing) {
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
    }

    public PercentRelativeLayout getRoot() {
        return rootView;
    }

    public static MListItemNewsBigRightImageBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MListItemNewsBigRightImageBinding inflate(final LayoutInflater inflater,
            final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the parent only supplies layout params,
        // and bind always runs on this layout's root.
        final View root = inflater.inflate(R.layout.m_list_item_news_big_right_image, parent, false);
        if (attachToParent) {
            // A null parent together with attachToParent true throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Ids are checked from m_news_date through m_news_top_spacing in declared field order, and the
     * first id not found stops the search. With m_news_image and m_news_title both absent, only
     * m_news_image is named. A view of the wrong class under a found id throws ClassCastException
     * instead.
     */
    public static MListItemNewsBigRightImageBinding bind(final View rootView) {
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
            // Requires the custom kicker class, so a plain TextView with this id fails the cast.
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
            // This cast accepts any AppCompatTextView, including its subclasses.
            AppCompatTextView mNewsSummary = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsSummary == null) {
                break missingId;
            }

            id = R.id.m_news_text_container;
            FrameLayout mNewsTextContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsTextContainer == null) {
                break missingId;
            }

            id = R.id.m_news_title;
            BalancedTextView mNewsTitle = (BalancedTextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsTitle == null) {
                break missingId;
            }

            id = R.id.m_news_top_spacing;
            // Last lookup; passing it means all ten children were found.
            FrameLayout mNewsTopSpacing = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsTopSpacing == null) {
                break missingId;
            }

            // The root cast comes after every lookup, so a root that is not a
            // PercentRelativeLayout fails only here.
            return new MListItemNewsBigRightImageBinding((PercentRelativeLayout) rootView, mNewsDate,
                    mNewsImage, mNewsKicker, mNewsKickerContainer, mNewsNoAccessIndicator,
                    mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTextContainer, mNewsTitle,
                    mNewsTopSpacing);
        }
        // Reached only through a break, with id holding the failed lookup; the message ends with
        // that resource's package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
