/*
 * Binds the m_delete_items_toolbar layout: a delete items button, delete, done and select-all
 * buttons, and the two LinearLayouts with IDs m_toolbar_delete_items_edit_active and
 * m_toolbar_delete_items_edit_inactive. The inflate overloads build the tree, and bind checks each
 * child by ID before calling the private constructor, so every public field is set on any binding
 * that is returned. The root must be a LinearLayout and appears both as rootView and as
 * mDeleteItemsToolbar.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MDeleteItemsToolbarBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, taken from the root by cast.
   */
  @NonNull
  public final LinearLayout mDeleteItemsToolbar;

  @NonNull
  public final Button mToolbarDeleteItemsButton;

  @NonNull
  public final Button mToolbarDeleteItemsDeleteButton;

  @NonNull
  public final Button mToolbarDeleteItemsDoneButton;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditActive;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditInactive;

  @NonNull
  public final Button mToolbarDeleteItemsSelectAllButton;

  private MDeleteItemsToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mDeleteItemsToolbar, @NonNull Button mToolbarDeleteItemsButton,
      @NonNull Button mToolbarDeleteItemsDeleteButton, @NonNull Button mToolbarDeleteItemsDoneButton,
      @NonNull LinearLayout mToolbarDeleteItemsEditActive,
      @NonNull LinearLayout mToolbarDeleteItemsEditInactive,
      @NonNull Button mToolbarDeleteItemsSelectAllButton) {
    this.rootView = rootView;
    this.mDeleteItemsToolbar = mDeleteItemsToolbar;
    this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
    this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
    this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
    this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
    this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
    this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root that bind expects; the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // A break from any lookup jumps past the return, with id still set to the ID that lookup used.
    missingId: {
      // Cast before any lookup, so a root that is not a LinearLayout fails with ClassCastException
      // before any child is checked.
      LinearLayout mDeleteItemsToolbar = (LinearLayout) rootView;

      id = R.id.m_toolbar_delete_items_button;
      Button mToolbarDeleteItemsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_delete_button;
      Button mToolbarDeleteItemsDeleteButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsDeleteButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_done_button;
      Button mToolbarDeleteItemsDoneButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsDoneButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_active;
      // Both edit containers must be LinearLayouts; a view of another layout class under either ID
      // fails the cast.
      LinearLayout mToolbarDeleteItemsEditActive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsEditActive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_inactive;
      LinearLayout mToolbarDeleteItemsEditInactive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsEditInactive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_select_all_button;
      Button mToolbarDeleteItemsSelectAllButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsSelectAllButton == null) {
        break missingId;
      }

      // The root is cast a second time here; both casts yield the same object, so rootView and
      // mDeleteItemsToolbar stay identical.
      return new MDeleteItemsToolbarBinding((LinearLayout) rootView, mDeleteItemsToolbar,
          mToolbarDeleteItemsButton, mToolbarDeleteItemsDeleteButton, mToolbarDeleteItemsDoneButton,
          mToolbarDeleteItemsEditActive, mToolbarDeleteItemsEditInactive,
          mToolbarDeleteItemsSelectAllButton);
    }
    // For example, if only the select-all button is missing, id is
    // m_toolbar_delete_items_select_all_button and its full name is put in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
