/*
 * Inflates or binds the m_fragment_downloaded_issues layout and exposes its FrameLayout root with
 * three required children: an empty-state TextView, a FrameLayout wrapper and a RecyclerView grid.
 * Both inflate paths inflate without attaching, add the root to the parent only when asked, and
 * pass it to bind. bind finds every child before the private constructor runs, so a built binding
 * never holds a null field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentDownloadedIssuesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found under the platform id android.R.id.empty, not an id from the app's R class.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final FrameLayout mCardViewWrapper;

  @NonNull
  public final RecyclerView mGrid;

  private MFragmentDownloadedIssuesBinding(@NonNull FrameLayout rootView,
      @NonNull TextView empty, @NonNull FrameLayout mCardViewWrapper,
      @NonNull RecyclerView mGrid) {
    this.rootView = rootView;
    this.empty = empty;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mGrid = mGrid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentDownloadedIssuesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentDownloadedIssuesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // from the parent without adding it. Adding happens just below, and only when asked.
    View root = inflater.inflate(R.layout.m_fragment_downloaded_issues, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentDownloadedIssuesBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.m_card_view_wrapper;
      FrameLayout mCardViewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (mCardViewWrapper == null) {
        break missingId;
      }

      id = R.id.m_grid;
      RecyclerView mGrid = ViewBindings.findChildViewById(rootView, id);
      if (mGrid == null) {
        break missingId;
      }

      return new MFragmentDownloadedIssuesBinding((FrameLayout) rootView, empty,
          mCardViewWrapper, mGrid);
    }
    // Only a break reaches this line, so id holds the last id tried. If the grid is absent, the
    // message ends with the resource name of m_grid, in the form package:id/m_grid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
