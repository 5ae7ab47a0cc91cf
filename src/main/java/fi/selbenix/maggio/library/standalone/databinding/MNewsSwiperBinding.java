/*
 * Binds the m_news_swiper layout: three FrameLayout containers and a ToolbarScrollIndicator, each
 * found by ID beneath the root. inflate turns the layout resource into a view tree and passes its
 * root to bind. bind checks the four children in declaration order and stops at the first gap. A
 * returned binding always has every field set, and no field can be reassigned afterwards.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

public final class MNewsSwiperBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FrameLayout loadContentFromLinkIndicator;

    @NonNull
    public final FrameLayout mArticlesSwiperviewContainer;

    /**
     * The lookup result is implicitly cast to ToolbarScrollIndicator, so a different view class
     * under this ID makes bind throw ClassCastException.
     */
    @NonNull
    public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;

    @NonNull
    public final FrameLayout mOverlayContainer;

    private MNewsSwiperBinding(@NonNull RelativeLayout rootView,
            @NonNull FrameLayout loadContentFromLinkIndicator,
            @NonNull FrameLayout mArticlesSwiperviewContainer,
            @NonNull ToolbarScrollIndicator mArticlesToolbarScrollindicator,
            @NonNull FrameLayout mOverlayContainer) {
        this.rootView = rootView;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
        this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
        this.mOverlayContainer = mOverlayContainer;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here and adding the root afterwards keeps root pointing at the inflated
        // layout. With true, the inflater would return the parent instead, and bind would search
        // the wrong tree.
        View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MNewsSwiperBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadContentFromLinkIndicator == null) {
                break missingId;
            }

            id = R.id.m_articles_swiperview_container;
            FrameLayout mArticlesSwiperviewContainer = ViewBindings.findChildViewById(rootView, id);
            if (mArticlesSwiperviewContainer == null) {
                break missingId;
            }

            id = R.id.m_articles_toolbar_scrollindicator;
            ToolbarScrollIndicator mArticlesToolbarScrollindicator = ViewBindings.findChildViewById(rootView, id);
            if (mArticlesToolbarScrollindicator == null) {
                break missingId;
            }

            id = R.id.m_overlay_container;
            FrameLayout mOverlayContainer = ViewBindings.findChildViewById(rootView, id);
            if (mOverlayContainer == null) {
                break missingId;
            }

            // The root cast to RelativeLayout throws ClassCastException if bind is handed a
            // different root type.
            return new MNewsSwiperBinding((RelativeLayout) rootView, loadContentFromLinkIndicator,
                    mArticlesSwiperviewContainer, mArticlesToolbarScrollindicator,
                    mOverlayContainer);
        }
        // Example: if the swiper container exists but m_articles_toolbar_scrollindicator does not,
        // id still holds the indicator's ID when the break lands here. The message then ends with
        // that ID's resolved name, and m_overlay_container is never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
