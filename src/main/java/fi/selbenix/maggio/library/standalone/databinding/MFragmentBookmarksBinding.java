/*
 * Binds the m_fragment_bookmarks layout: a TextView under the platform's android.R.id.empty, a
 * FrameLayout wrapper and a RecyclerView, all inside a FrameLayout root. bind finds each by ID in
 * that order and throws a NullPointerException naming the first one that is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentBookmarksBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final FrameLayout mCardViewWrapper;

  @NonNull
  public final RecyclerView mGrid;

  private MFragmentBookmarksBinding(@NonNull FrameLayout rootView, @NonNull TextView empty,
      @NonNull FrameLayout mCardViewWrapper, @NonNull RecyclerView mGrid) {
    this.rootView = rootView;
    this.empty = empty;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mGrid = mGrid;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public FrameLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static MFragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root for bind, and the parent only shapes its layout
    // params.
    View root = inflater.inflate(R.layout.m_fragment_bookmarks, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentBookmarksBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Uses the framework ID rather than one from this library's R, so if this view is missing
      // the message names android:id/empty.
      id = android.R.id.empty;
      TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.m_card_view_wrapper;
      FrameLayout mCardViewWrapper = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mCardViewWrapper == null) {
        break missingId;
      }

      id = R.id.m_grid;
      // The grid must be an androidx RecyclerView, or the cast fails with ClassCastException.
      RecyclerView mGrid = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (mGrid == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a FrameLayout is only detected once all
      // three children are found.
      return new MFragmentBookmarksBinding((FrameLayout) rootView, empty, mCardViewWrapper, mGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
