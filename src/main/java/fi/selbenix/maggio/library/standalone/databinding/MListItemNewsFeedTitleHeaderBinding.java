/*
 * Binds the single title TextView of the m_list_item_news_feed_title_header layout, whose root
 * must be a FrameLayout. The inflate overloads build the tree and pass it to bind, which looks up
 * the title child and throws NullPointerException naming the id if it is absent.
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

public final class MListItemNewsFeedTitleHeaderBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView mNewsListFeedHeaderTitle;

    private MListItemNewsFeedTitleHeaderBinding(@NonNull FrameLayout rootView,
            @NonNull TextView mNewsListFeedHeaderTitle) {
        this.rootView = rootView;
        this.mNewsListFeedHeaderTitle = mNewsListFeedHeaderTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MListItemNewsFeedTitleHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MListItemNewsFeedTitleHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Not attached during inflation. The optional addView below attaches it, so bind always
        // gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.m_list_item_news_feed_title_header, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MListItemNewsFeedTitleHeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.m_news_list_feed_header_title;
            TextView mNewsListFeedHeaderTitle = ViewBindings.findChildViewById(rootView, id);
            if (mNewsListFeedHeaderTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the root view is not a FrameLayout.
            return new MListItemNewsFeedTitleHeaderBinding((FrameLayout) rootView,
                    mNewsListFeedHeaderTitle);
        }
        // Only the title lookup can break the block, so the message always names
        // m_news_list_feed_header_title.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
