/*
 * Binds the m_news_article_reader layout: four FrameLayout containers found by ID, plus a nested
 * tabbar whose own binding is built from the child view that was found. inflate creates the tree
 * without letting the inflater attach it, then passes its root to bind. bind checks the five
 * required children in a fixed order. It either returns a fully populated binding or throws
 * NullPointerException naming the first absent ID. Callers then read the public final fields and
 * getRoot.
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

public final class MNewsArticleReaderBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FrameLayout loadContentFromLinkIndicator;

    @NonNull
    public final FrameLayout mArticleContainer;

    @NonNull
    public final FrameLayout mOverlayContainer;

    @NonNull
    public final FrameLayout mPaymeterContainer;

    /**
     * This field is not a view but a binding over the m_tabbar_content subtree, so the children of
     * that subtree are reached through this object's own fields.
     */
    @NonNull
    public final MButtonsTabbarContentBinding mTabbarContent;

    private MNewsArticleReaderBinding(@NonNull RelativeLayout rootView,
            @NonNull FrameLayout loadContentFromLinkIndicator,
            @NonNull FrameLayout mArticleContainer, @NonNull FrameLayout mOverlayContainer,
            @NonNull FrameLayout mPaymeterContainer, @NonNull MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticleContainer = mArticleContainer;
        this.mOverlayContainer = mOverlayContainer;
        this.mPaymeterContainer = mPaymeterContainer;
        this.mTabbarContent = mTabbarContent;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MNewsArticleReaderBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container to build layout parameters for, so the
        // root's layout_ attributes are dropped until a container assigns new ones.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MNewsArticleReaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_news_article_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MNewsArticleReaderBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        // The labeled block lets every failed lookup jump to one shared error path. id is assigned
        // just before each lookup, so after a break it names the view that was not found.
        missingId: {
            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadContentFromLinkIndicator == null) {
                break missingId;
            }

            id = R.id.m_article_container;
            FrameLayout mArticleContainer = ViewBindings.findChildViewById(rootView, id);
            if (mArticleContainer == null) {
                break missingId;
            }

            id = R.id.m_overlay_container;
            FrameLayout mOverlayContainer = ViewBindings.findChildViewById(rootView, id);
            if (mOverlayContainer == null) {
                break missingId;
            }

            id = R.id.m_paymeter_container;
            FrameLayout mPaymeterContainer = ViewBindings.findChildViewById(rootView, id);
            if (mPaymeterContainer == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            // This child is held as a plain View. MButtonsTabbarContentBinding.bind then works on
            // this subtree, and anything it throws passes straight out of this method.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            // The root cast throws ClassCastException if the layout's root is not a
            // RelativeLayout.
            return new MNewsArticleReaderBinding((RelativeLayout) rootView,
                    loadContentFromLinkIndicator, mArticleContainer, mOverlayContainer,
                    mPaymeterContainer, binding_mTabbarContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
