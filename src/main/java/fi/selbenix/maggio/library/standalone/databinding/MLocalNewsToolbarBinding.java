/*
 * Holds typed references to the views of the m_local_news_toolbar layout, so callers reach the
 * edit button and title without looking them up. The inflate overloads build the view tree and
 * hand its root to bind. bind checks every required child, and it is the only path to the private
 * constructor. It can also be called on a tree inflated elsewhere. A binding never changes once it
 * is created.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MLocalNewsToolbarBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout mArticlesTopBarContainer;

    @NonNull
    public final Button mLocalNewsEditButton;

    @NonNull
    public final TextView mLocalNewsTitle;

    private MLocalNewsToolbarBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout mArticlesTopBarContainer, @NonNull Button mLocalNewsEditButton,
            @NonNull TextView mLocalNewsTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mLocalNewsEditButton = mLocalNewsEditButton;
        this.mLocalNewsTitle = mLocalNewsTitle;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so it returns the inflated layout rather than the
        // parent; parent only supplies layout parameters. Attaching is done by hand below, and
        // attachToParent true with a null parent throws at addView.
        View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MLocalNewsToolbarBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        missingId: {
            // This cast throws ClassCastException if the root is not a RelativeLayout, and it runs
            // before either child lookup.
            RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;

            id = R.id.m_local_news_edit_button;
            Button mLocalNewsEditButton = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsEditButton == null) {
                break missingId;
            }

            id = R.id.m_local_news_title;
            TextView mLocalNewsTitle = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsTitle == null) {
                break missingId;
            }

            return new MLocalNewsToolbarBinding((RelativeLayout) rootView,
                    mArticlesTopBarContainer, mLocalNewsEditButton, mLocalNewsTitle);
        }
        // id still holds the ID tried last, so the message names that view: with the button
        // present and the title absent, id is R.id.m_local_news_title here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
