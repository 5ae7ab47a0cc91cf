/*
 * Gives typed access to the status label text view of the m_list_image_overlayed_status_label
 * layout, whose root FrameLayout is also exposed as mNewsStatusLabelContainer. Both inflate
 * methods pass the root to bind, which looks up the one child and calls the private constructor
 * when it is found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MListImageOverlayedStatusLabelBinding {
    private final FrameLayout rootView;

    public final TextView mNewsStatusLabel;

    /**
     * The same object as rootView and getRoot.
     */
    public final FrameLayout mNewsStatusLabelContainer;

    private MListImageOverlayedStatusLabelBinding(final FrameLayout rootView,
            final TextView mNewsStatusLabel,
            final FrameLayout mNewsStatusLabelContainer) {
        this.rootView = rootView;
        this.mNewsStatusLabel = mNewsStatusLabel;
        this.mNewsStatusLabelContainer = mNewsStatusLabelContainer;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MListImageOverlayedStatusLabelBinding inflate(final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MListImageOverlayedStatusLabelBinding inflate(final LayoutInflater inflater,
            final ViewGroup parent, final boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the parent only supplies layout params,
        // and bind always gets this layout's root.
        final View root = inflater.inflate(R.layout.m_list_image_overlayed_status_label, parent,
                false);
        if (attachToParent) {
            // Throws a NullPointerException if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static MListImageOverlayedStatusLabelBinding bind(final View rootView) {
        // id always holds the view being looked up, so a missing one can be reported by name.
        int id;
        missingId: {
            id = R.id.m_news_status_label;
            // A view under this id that is not a TextView makes this cast throw
            // ClassCastException.
            TextView mNewsStatusLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsStatusLabel == null) {
                break missingId;
            }

            // The container is the root cast a second time, not looked up, because
            // findChildViewById searches only below rootView. A root that is not a FrameLayout
            // fails this cast.
            return new MListImageOverlayedStatusLabelBinding((FrameLayout) rootView,
                    mNewsStatusLabel, (FrameLayout) rootView);
        }
        // Only m_news_status_label can be named here, since it is the one lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
