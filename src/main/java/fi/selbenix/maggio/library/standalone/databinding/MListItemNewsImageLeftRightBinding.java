/*
 * Binds the children of m_list_item_news_image_left_right, a layout whose root is a LinearLayout,
 * to eleven typed final fields. Every field except the root is found by id, so all eleven views
 * must exist below the root. inflate builds the tree and delegates to bind, which checks the ids
 * in a fixed order. bind stops at the first missing one and throws NullPointerException naming it.
 * The instance only exposes the views and keeps no other state.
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

public final class MListItemNewsImageLeftRightBinding implements ViewBinding {
    /**
     * Private root of the whole item, handed out through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView mNewsDate;

    @NonNull
    public final ImageView mNewsImage;

    @NonNull
    public final TextView mNewsKicker;

    @NonNull
    public final ImageView mNewsNoAccessIndicator;

    @NonNull
    public final ImageView mNewsNoAccessIndicatorWide;

    @NonNull
    public final TextView mNewsSummary;

    @NonNull
    public final LinearLayout mNewsTextContainer;

    @NonNull
    public final TextView mNewsTextStatusLabel;

    /**
     * The layout must use a BalancedTextView here, because bind casts the found view to that class
     * when assigning it.
     */
    @NonNull
    public final BalancedTextView mNewsTitle;

    @NonNull
    public final FrameLayout mNewsTopSpacing;

    @NonNull
    public final FrameLayout mNewsVisualBackground;

    /**
     * Private; bind is its only caller and passes views it has already checked for null.
     */
    private MListItemNewsImageLeftRightBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mNewsDate, @NonNull ImageView mNewsImage,
            @NonNull TextView mNewsKicker, @NonNull ImageView mNewsNoAccessIndicator,
            @NonNull ImageView mNewsNoAccessIndicatorWide, @NonNull TextView mNewsSummary,
            @NonNull LinearLayout mNewsTextContainer, @NonNull TextView mNewsTextStatusLabel,
            @NonNull BalancedTextView mNewsTitle, @NonNull FrameLayout mNewsTopSpacing,
            @NonNull FrameLayout mNewsVisualBackground) {
        this.rootView = rootView;
        this.mNewsDate = mNewsDate;
        this.mNewsImage = mNewsImage;
        this.mNewsKicker = mNewsKicker;
        this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
        this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
        this.mNewsSummary = mNewsSummary;
        this.mNewsTextContainer = mNewsTextContainer;
        this.mNewsTextStatusLabel = mNewsTextStatusLabel;
        this.mNewsTitle = mNewsTitle;
        this.mNewsTopSpacing = mNewsTopSpacing;
        this.mNewsVisualBackground = mNewsVisualBackground;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MListItemNewsImageLeftRightBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and does not attach, so the returned root is detached and has no
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MListItemNewsImageLeftRightBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to build the root's layout params; attaching happens below so
        // bind always receives the layout root.
        View root = inflater.inflate(R.layout.m_list_item_news_image_left_right, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MListItemNewsImageLeftRightBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, after a break, it names the view that was not found.
        int id;
        missingId: {
            id = R.id.m_news_date;
            // findChildViewById returns null when no view below the root has this id. The
            // assignment casts the result to the declared type.
            TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
            if (mNewsDate == null) {
                break missingId;
            }

            id = R.id.m_news_image;
            ImageView mNewsImage = ViewBindings.findChildViewById(rootView, id);
            if (mNewsImage == null) {
                break missingId;
            }

            id = R.id.m_news_kicker;
            TextView mNewsKicker = ViewBindings.findChildViewById(rootView, id);
            if (mNewsKicker == null) {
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

            id = R.id.m_news_text_container;
            // Looked up as a child, so in this layout the text container is a different view from
            // the root.
            LinearLayout mNewsTextContainer = ViewBindings.findChildViewById(rootView, id);
            if (mNewsTextContainer == null) {
                break missingId;
            }

            id = R.id.m_news_text_status_label;
            TextView mNewsTextStatusLabel = ViewBindings.findChildViewById(rootView, id);
            if (mNewsTextStatusLabel == null) {
                break missingId;
            }

            id = R.id.m_news_title;
            BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, id);
            if (mNewsTitle == null) {
                break missingId;
            }

            id = R.id.m_news_top_spacing;
            FrameLayout mNewsTopSpacing = ViewBindings.findChildViewById(rootView, id);
            if (mNewsTopSpacing == null) {
                break missingId;
            }

            id = R.id.m_news_visual_background;
            // Last lookup; once it passes, all eleven views are known to exist.
            FrameLayout mNewsVisualBackground = ViewBindings.findChildViewById(rootView, id);
            if (mNewsVisualBackground == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout.
            return new MListItemNewsImageLeftRightBinding((LinearLayout) rootView, mNewsDate,
                    mNewsImage, mNewsKicker, mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide,
                    mNewsSummary, mNewsTextContainer, mNewsTextStatusLabel, mNewsTitle,
                    mNewsTopSpacing, mNewsVisualBackground);
        }
        // Reports only the first failure in lookup order. For example, if both m_news_image and
        // m_news_title are absent, the message names m_news_image because it is checked earlier.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
