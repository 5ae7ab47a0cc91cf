/*
 * Binds the one header title TextView of m_list_item_news_header to a field and keeps the
 * FrameLayout root behind getRoot. inflate builds the tree and calls bind, which throws instead of
 * returning when the title child is missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MListItemNewsHeaderBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView mNewsListHeaderTitle;

    private MListItemNewsHeaderBinding(@NonNull FrameLayout rootView,
            @NonNull TextView mNewsListHeaderTitle) {
        this.rootView = rootView;
        this.mNewsListHeaderTitle = mNewsListHeaderTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MListItemNewsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached with no parent, so the caller must place the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MListItemNewsHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching. The optional addView below attaches it, and it needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.m_list_item_news_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MListItemNewsHeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.m_news_list_header_title;
            TextView mNewsListHeaderTitle = ViewBindings.findChildViewById(rootView, id);
            if (mNewsListHeaderTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the given view is not a FrameLayout.
            return new MListItemNewsHeaderBinding((FrameLayout) rootView, mNewsListHeaderTitle);
        }
        // The id always names m_news_list_header_title, the only lookup that can break the block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
