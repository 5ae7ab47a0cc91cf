/*
 * Wraps the springboard tabs layout, whose root is a LinearLayout, and exposes its single
 * RecyclerView. inflate builds the tree from R.layout.m_fragment_springboard_tabs, and bind checks
 * for m_springboard_grid before building the object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentSpringboardTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView mSpringboardGrid;

  /**
   * Stores the two views without checks; bind is the only caller, so mSpringboardGrid is never
   * null.
   */
  private MFragmentSpringboardTabsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView mSpringboardGrid) {
    this.rootView = rootView;
    this.mSpringboardGrid = mSpringboardGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentSpringboardTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentSpringboardTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_fragment_springboard_tabs, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentSpringboardTabsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      // With a single lookup, any failure names m_springboard_grid; a root that is not a
      // LinearLayout passes this check and then fails at the cast below with a ClassCastException.
      id = R.id.m_springboard_grid;
      RecyclerView mSpringboardGrid = ViewBindings.findChildViewById(rootView, id);
      if (mSpringboardGrid == null) {
        break missingId;
      }

      return new MFragmentSpringboardTabsBinding((LinearLayout) rootView, mSpringboardGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
