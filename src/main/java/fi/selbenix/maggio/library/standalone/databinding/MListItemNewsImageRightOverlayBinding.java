/*
 * Binds eleven children of m_list_item_news_image_right_overlay, a layout rooted in a
 * LinearLayout, to typed final fields. Among them are two PerfectCenterTextView views and one
 * BalancedTextView. inflate builds the tree and delegates to bind. bind fetches each child by id
 * in a fixed order starting with the byline, then passes them all to the private constructor. The
 * first id that is not found ends bind with a NullPointerException naming that resource.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;
import fi.selbenix.maggio.library.ui.view.PerfectCenterTextView;

public final class MListItemNewsImageRightOverlayBinding implements ViewBinding {
    /**
     * Private root of the item, returned by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView mNewsByline;

    @NonNull
    public final TextView mNewsDate;

    /**
     * The layout must declare a PerfectCenterTextView for this id, or the cast made when bind
     * assigns it throws ClassCastException.
     */
    @NonNull
    public final PerfectCenterTextView mNewsDateWideNoAccess;

    @NonNull
    public final ImageView mNewsImage;

    /**
     * Same type rule as the wide no-access date: the view with this id must be a
     * PerfectCenterTextView.
     */
    @NonNull
    public final PerfectCenterTextView mNewsKicker;

    @NonNull
    public final FrameLayout mNewsKickerContainer;

    @NonNull
    public final ImageView mNewsNoAccessIndicator;

    @NonNull
    public final ImageView mNewsNoAccessIndicatorWide;

    @NonNull
    public final TextView mNewsSummary;

    @NonNull
    public final BalancedTextView mNewsTitle;

    @NonNull
    public final FrameLayout mNewsTopSpacing;

    /**
     * Private; only bind calls it, after every view has passed its null check.
     */
    private MListItemNewsImageRightOverlayBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mNewsByline, @NonNull TextView mNewsDate,
            @NonNull PerfectCenterTextView mNewsDateWideNoAccess, @NonNull ImageView mNewsImage,
            @NonNull PerfectCenterTextView mNewsKicker,
            @NonNull FrameLayout mNewsKickerContainer, @NonNull ImageView mNewsNoAccessIndicator,
            @NonNull ImageView mNewsNoAccessIndicatorWide, @NonNull TextView mNewsSummary,
            @NonNull BalancedTextView mNewsTitle, @NonNull FrameLayout mNewsTopSpacing) {
        this.rootView = rootView;
        this.mNewsByline = mNewsByline;
        this.mNewsDate = mNewsDate;
        this.mNewsDateWideNoAccess = mNewsDateWideNoAccess;
        this.mNewsImage = mNewsImage;
        this.mNewsKicker = mNewsKicker;
        this.mNewsKickerContainer = mNewsKickerContainer;
        this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
        this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
        this.mNewsSummary = mNewsSummary;
        this.mNewsTitle = mNewsTitle;
        this.mNewsTopSpacing = mNewsTopSpacing;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MListItemNewsImageRightOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and does not attach, so the caller must add the returned root to a
        // hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MListItemNewsImageRightOverlayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent shapes the root's layout params only; attaching is done by hand below.
        View root = inflater.inflate(R.layout.m_list_item_news_image_right_overlay, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MListItemNewsImageRightOverlayBinding bind(@NonNull View rootView) {
        // Holds the id of the current lookup, so a break leaves the missing view's id here.
        int id;
        missingId: {
            id = R.id.m_news_byline;
            // First lookup; findChildViewById returns null when no view below the root carries the
            // id.
            TextView mNewsByline = ViewBindings.findChildViewById(rootView, id);
            if (mNewsByline == null) {
                break missingId;
            }

            id = R.id.m_news_date;
            TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
            if (mNewsDate == null) {
                break missingId;
            }

            id = R.id.m_news_date_wide_no_access;
            // The assignment casts the found view, so a view of another class here throws
            // ClassCastException rather than breaking out of the block.
            PerfectCenterTextView mNewsDateWideNoAccess = ViewBindings.findChildViewById(rootView, id);
            if (mNewsDateWideNoAccess == null) {
                break missingId;
            }

            id = R.id.m_news_image;
            ImageView mNewsImage = ViewBindings.findChildViewById(rootView, id);
            if (mNewsImage == null) {
                break missingId;
            }

            id = R.id.m_news_kicker;
            PerfectCenterTextView mNewsKicker = ViewBindings.findChildViewById(rootView, id);
            if (mNewsKicker == null) {
                break missingId;
            }

            id = R.id.m_news_kicker_container;
            FrameLayout mNewsKickerContainer = ViewBindings.findChildViewById(rootView, id);
            if (mNewsKickerContainer == null) {
                break missingId;
            }

            id = R.id.m_news_no_access_indicator;
            ImageView mNewsNoAccessIndicator = ViewBindings.findChildViewById(rootView, id);
            if (mNewsNoAccessIndicator == null) {
                break missingId;
            }

            id = R.id.m_news_no_access_indicator_wide;
            ImageView mNewsNoAccessIndicatorWide = ViewBindings.findChildViewById(rootView, id);
            if (mNewsNoAccessIndicatorWide == null) {
                break missingId;
            }

            id = R.id.m_news_summary;
            TextView mNewsSummary = ViewBindings.findChildViewById(rootView, id);
            if (mNewsSummary == null) {
                break missingId;
            }

            id = R.id.m_news_title;
            BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, id);
            if (mNewsTitle == null) {
                break missingId;
            }

            id = R.id.m_news_top_spacing;
            // Last lookup before construction; passing it means all eleven children were found.
            FrameLayout mNewsTopSpacing = ViewBindings.findChildViewById(rootView, id);
            if (mNewsTopSpacing == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout.
            return new MListItemNewsImageRightOverlayBinding((LinearLayout) rootView, mNewsByline,
                    mNewsDate, mNewsDateWideNoAccess, mNewsImage, mNewsKicker, mNewsKickerContainer,
                    mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTitle,
                    mNewsTopSpacing);
        }
        // For example, if only m_news_top_spacing is absent, the ten earlier lookups succeed, id
        // still holds R.id.m_news_top_spacing, and the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
