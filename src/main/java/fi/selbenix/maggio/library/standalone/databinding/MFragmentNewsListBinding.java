/*
 * Binds the m_fragment_news_list layout, a FrameLayout root holding a RecyclerView news grid and a
 * SwipeRefreshLayout, both required. inflate creates the tree detached, adds it to the parent if
 * asked, and passes it to bind. bind finds each child by id and is the only path to the private
 * constructor, so a returned binding has both views.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentNewsListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView mNewsGrid;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  private MFragmentNewsListBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView mNewsGrid,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
    this.rootView = rootView;
    this.mNewsGrid = mNewsGrid;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentNewsListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentNewsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_fragment_news_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Returns the binding for the inflated root, not for the parent, whichever way attachToParent
    // was set.
    return bind(root);
  }

  @NonNull
  public static MFragmentNewsListBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.m_news_grid;
      // The grid is searched first, so when both views are missing the exception names
      // m_news_grid.
      RecyclerView mNewsGrid = ViewBindings.findChildViewById(rootView, id);
      if (mNewsGrid == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      return new MFragmentNewsListBinding((FrameLayout) rootView, mNewsGrid,
          mNewsListRefreshContainer);
    }
    // Only a break reaches this line; id is the id of the view just found absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
