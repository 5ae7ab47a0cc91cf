/*
 * Binds the views of the m_list_item_news_big_text_only layout to typed final fields, so callers
 * can use them without looking them up. Either inflate overload builds the view tree and passes it
 * to bind. bind can also be called on its own with a view that is already inflated. It finds each
 * required child by id, then hands them all to the private constructor. The instance keeps no
 * other state, and a missing child or a root of the wrong type makes bind throw instead of
 * returning a partial binding.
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

public final class MListItemNewsBigTextOnlyBinding implements ViewBinding {
    /**
     * Root of the item, kept private and exposed through getRoot. It is the same object as
     * mNewsTextContainer.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView mNewsDate;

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

    /**
     * Not found by id: bind fills it with the root view, so anything done through this field also
     * affects the view getRoot returns.
     */
    @NonNull
    public final LinearLayout mNewsTextContainer;

    @NonNull
    public final TextView mNewsTextStatusLabel;

    @NonNull
    public final BalancedTextView mNewsTitle;

    @NonNull
    public final FrameLayout mNewsTopSpacing;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null.
     */
    private MListItemNewsBigTextOnlyBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mNewsDate, @NonNull PerfectCenterTextView mNewsKicker,
            @NonNull FrameLayout mNewsKickerContainer, @NonNull ImageView mNewsNoAccessIndicator,
            @NonNull ImageView mNewsNoAccessIndicatorWide, @NonNull TextView mNewsSummary,
            @NonNull LinearLayout mNewsTextContainer, @NonNull TextView mNewsTextStatusLabel,
            @NonNull BalancedTextView mNewsTitle, @NonNull FrameLayout mNewsTopSpacing) {
        this.rootView = rootView;
        this.mNewsDate = mNewsDate;
        this.mNewsKicker = mNewsKicker;
        this.mNewsKickerContainer = mNewsKickerContainer;
        this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
        this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
        this.mNewsSummary = mNewsSummary;
        this.mNewsTextContainer = mNewsTextContainer;
        this.mNewsTextStatusLabel = mNewsTextStatusLabel;
        this.mNewsTitle = mNewsTitle;
        this.mNewsTopSpacing = mNewsTopSpacing;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MListItemNewsBigTextOnlyBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attaching, so the root gets no layout params from a parent and
        // the caller must add it to a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MListItemNewsBigTextOnlyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the root's layout params can be built for it. Attaching is done
        // by hand below, so bind always receives the inflated root itself.
        View root = inflater.inflate(R.layout.m_list_item_news_big_text_only, parent, false);
        // When attachToParent is true the parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MListItemNewsBigTextOnlyBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a failed lookup breaks out of the block it still holds
        // the id of the missing view.
        int id;
        missingId: {
            id = R.id.m_news_date;
            // findChildViewById returns null when no view below the root has the id. Assigning the
            // result to a TextView also casts it, so a view of another class with this id throws
            // ClassCastException.
            TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
            if (mNewsDate == null) {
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

            // The root view itself is the text container.
            LinearLayout mNewsTextContainer = (LinearLayout) rootView;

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

            // Reached only when all nine lookups found their view.
            return new MListItemNewsBigTextOnlyBinding((LinearLayout) rootView, mNewsDate,
                    mNewsKicker, mNewsKickerContainer, mNewsNoAccessIndicator,
                    mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTextContainer,
                    mNewsTextStatusLabel, mNewsTitle, mNewsTopSpacing);
        }
        // Reached only through a break. For example, if m_news_summary is absent, id still holds
        // R.id.m_news_summary and the message names that resource. Only the first missing view in
        // lookup order is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
