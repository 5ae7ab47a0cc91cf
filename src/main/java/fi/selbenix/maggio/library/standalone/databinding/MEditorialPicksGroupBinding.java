/*
 * Binds the m_editorial_picks_group layout, whose root must be an EditorialPicksGroupView, and the
 * androidx GridLayout found beneath it under m_editorial_picks_group_grid. inflate creates the
 * tree, and bind checks for the grid before building the binding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.gridlayout.widget.GridLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView;

public final class MEditorialPicksGroupBinding {
  @NonNull
  private final EditorialPicksGroupView rootView;

  @NonNull
  public final GridLayout mEditorialPicksGroupGrid;

  private MEditorialPicksGroupBinding(@NonNull EditorialPicksGroupView rootView,
      @NonNull GridLayout mEditorialPicksGroupGrid) {
    this.rootView = rootView;
    this.mEditorialPicksGroupGrid = mEditorialPicksGroupGrid;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  /**
   * Returns the root with its EditorialPicksGroupView type; getRoot returns the same object as a
   * View.
   */
  @NonNull
  public EditorialPicksGroupView getRootView() {
    return rootView;
  }

  @NonNull
  public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the layout root, which bind casts, rather than
    // the parent.
    View root = inflater.inflate(R.layout.m_editorial_picks_group, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditorialPicksGroupBinding bind(@NonNull View rootView) {
    // Looks up the required child view; if it is missing, it is reported by its ID.
    int id;
    missingId: {
      id = R.id.m_editorial_picks_group_grid;
      // The grid must be the androidx GridLayout; a framework GridLayout under this ID fails this
      // cast.
      GridLayout mEditorialPicksGroupGrid = (GridLayout) ViewBindings.findChildViewById(rootView, id);
      if (mEditorialPicksGroupGrid == null) {
        break missingId;
      }

      // The root is cast only after the grid is found, so a root of another class fails with
      // ClassCastException only when the grid exists.
      return new MEditorialPicksGroupBinding((EditorialPicksGroupView) rootView,
          mEditorialPicksGroupGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
