/*
 * Gives typed access to the m_news_section_fragment layout: a FrameLayout container, and the
 * tabbar subtree wrapped in its own MButtonsTabbarContentBinding. inflate builds the tree and
 * delegates to bind. bind looks both children up beneath the root and never creates a partial
 * binding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MNewsSectionFragmentBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout mN3kFragmentContainer;

    @NonNull
    public final MButtonsTabbarContentBinding mTabbarContent;

    /**
     * The constructor is private, so instances come only from bind, which passes no null field.
     */
    private MNewsSectionFragmentBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout mN3kFragmentContainer,
            @NonNull MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.mN3kFragmentContainer = mN3kFragmentContainer;
        this.mTabbarContent = mTabbarContent;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MNewsSectionFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MNewsSectionFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_news_section_fragment, parent, false);
        // A non-null parent is required whenever attachToParent is true. The add happens after
        // inflation, so the inflater returned the new root and not the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MNewsSectionFragmentBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.m_n3k_fragment_container;
            FrameLayout mN3kFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (mN3kFragmentContainer == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            // This runs only after the outer lookup has succeeded, and whatever it throws is not
            // caught here.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            // The root cast to LinearLayout matches getRoot's return type; any other root type
            // throws ClassCastException.
            return new MNewsSectionFragmentBinding((LinearLayout) rootView, mN3kFragmentContainer,
                    binding_mTabbarContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
