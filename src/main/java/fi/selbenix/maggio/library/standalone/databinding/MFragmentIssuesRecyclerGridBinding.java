/*
 * Binds the m_fragment_issues_recycler_grid layout: a FrameLayout root holding an empty-state
 * TextView, a SwipeRefreshLayout and a RecyclerView, each fetched by id. The inflate overloads
 * build the tree without attaching it, attach it to the parent only on request, and hand the root
 * to bind. bind is the only caller of the private constructor, so a returned binding has every
 * view present.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentIssuesRecyclerGridBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mEmpty;

  @NonNull
  public final SwipeRefreshLayout mIssuesRefreshContainer;

  @NonNull
  public final RecyclerView mRecyclerGrid;

  private MFragmentIssuesRecyclerGridBinding(@NonNull FrameLayout rootView,
      @NonNull TextView mEmpty, @NonNull SwipeRefreshLayout mIssuesRefreshContainer,
      @NonNull RecyclerView mRecyclerGrid) {
    this.rootView = rootView;
    this.mEmpty = mEmpty;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mRecyclerGrid = mRecyclerGrid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentIssuesRecyclerGridBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentIssuesRecyclerGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentIssuesRecyclerGridBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.m_empty;
      // Lookups run in a fixed order, so when several views are missing, only the first one
      // (m_empty here) is named in the exception.
      TextView mEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mEmpty == null) {
        break missingId;
      }

      id = R.id.m_issues_refresh_container;
      SwipeRefreshLayout mIssuesRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (mIssuesRefreshContainer == null) {
        break missingId;
      }

      id = R.id.m_recycler_grid;
      RecyclerView mRecyclerGrid = ViewBindings.findChildViewById(rootView, id);
      if (mRecyclerGrid == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view passed in is not a FrameLayout, even
      // when all children were found.
      return new MFragmentIssuesRecyclerGridBinding((FrameLayout) rootView, mEmpty,
          mIssuesRefreshContainer, mRecyclerGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
