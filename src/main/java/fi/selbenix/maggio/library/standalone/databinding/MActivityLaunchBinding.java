/*
 * Binds the launch layout, whose root must be a LinearLayout, to a holder for a connection-error
 * text and a progress bar. Both inflate methods end in bind. bind looks up the two child views by
 * ID and returns the holder, or throws naming the first ID it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLaunchBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView launchActivityConnectionError;

  @NonNull
  public final ProgressBar launchActivityProgressBar;

  private MActivityLaunchBinding(@NonNull LinearLayout rootView,
      @NonNull TextView launchActivityConnectionError,
      @NonNull ProgressBar launchActivityProgressBar) {
    this.rootView = rootView;
    this.launchActivityConnectionError = launchActivityConnectionError;
    this.launchActivityProgressBar = launchActivityProgressBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment, which leaves the caller to place the
   * root.
   */
  @NonNull
  public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the root's layout parameters are derived from it, but never attaches here.
    // Attachment happens below through addView, so both paths hand the layout's own root to bind.
    View root = inflater.inflate(R.layout.m_activity_launch, parent, false);
    // Needs a non-null parent when true; with a null parent, addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MActivityLaunchBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in a fixed order and the block exits at the first null, so later views are not
    // searched and only a full pass reaches the return.
    missingId: {
      id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError == null) {
        break missingId;
      }

      id = R.id.launch_activity_progress_bar;
      ProgressBar launchActivityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (launchActivityProgressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a LinearLayout, so bind accepts
      // only a root of that type.
      return new MActivityLaunchBinding((LinearLayout) rootView, launchActivityConnectionError,
          launchActivityProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
