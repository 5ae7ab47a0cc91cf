/*
 * Binds the m_pick_organization_activity layout: a ListView and a LinearLayout, each found by ID
 * beneath the root. inflate creates the tree and forwards its root to bind, which returns a
 * binding only when both lookups succeed.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MPickOrganizationActivityBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ListView mOrganizationsListView;

    @NonNull
    public final LinearLayout mOrganizationsProgressBar;

    private MPickOrganizationActivityBinding(@NonNull RelativeLayout rootView,
            @NonNull ListView mOrganizationsListView,
            @NonNull LinearLayout mOrganizationsProgressBar) {
        this.rootView = rootView;
        this.mOrganizationsListView = mOrganizationsListView;
        this.mOrganizationsProgressBar = mOrganizationsProgressBar;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPickOrganizationActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPickOrganizationActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_pick_organization_activity, parent, false);
        // The inflater is told not to attach, so root is the inflated layout. Attaching here
        // instead requires parent to be non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPickOrganizationActivityBinding bind(@NonNull View rootView) {
        // Looks up each required child in order; the first missing one is reported by its resource name.
        int id;
        missingId: {
            // This lookup runs first, so when both children are missing the exception names
            // m_organizations_list_view.
            id = R.id.m_organizations_list_view;
            ListView mOrganizationsListView = ViewBindings.findChildViewById(rootView, id);
            if (mOrganizationsListView == null) {
                break missingId;
            }

            id = R.id.m_organizations_progress_bar;
            LinearLayout mOrganizationsProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (mOrganizationsProgressBar == null) {
                break missingId;
            }

            // The cast rootView and the two found children go to the private constructor; a root
            // that is not a RelativeLayout throws ClassCastException here.
            return new MPickOrganizationActivityBinding((RelativeLayout) rootView,
                    mOrganizationsListView, mOrganizationsProgressBar);
        }
        // This resolves the numeric ID to a package:type/entry name for the message. An ID unknown
        // to these resources throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
