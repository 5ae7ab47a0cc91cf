/*
 * Binds the views of the m_custom_activity_launch layout: a connection error text, a progress bar,
 * the FrameLayout root and a logo image. bind finds the three children by ID in field order and
 * passes them, with the root, to the private constructor. The first child that is not found stops
 * the process with a NullPointerException naming its ID. The root is stored twice, as rootView and
 * as mSplashBackgroundView.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.maggio.library.standalone.R;

public final class MCustomActivityLaunchBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView launchActivityConnectionError;

  @NonNull
  public final ProgressBar launchActivityProgressBar;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final FrameLayout mSplashBackgroundView;

  @NonNull
  public final AppCompatImageView mSplashLogoImageView;

  private MCustomActivityLaunchBinding(@NonNull FrameLayout rootView,
      @NonNull TextView launchActivityConnectionError,
      @NonNull ProgressBar launchActivityProgressBar, @NonNull FrameLayout mSplashBackgroundView,
      @NonNull AppCompatImageView mSplashLogoImageView) {
    this.rootView = rootView;
    this.launchActivityConnectionError = launchActivityConnectionError;
    this.launchActivityProgressBar = launchActivityProgressBar;
    this.mSplashBackgroundView = mSplashBackgroundView;
    this.mSplashLogoImageView = mSplashLogoImageView;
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
  public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MCustomActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false yields the layout root with matching layout
    // params, and leaves attaching to the check below.
    View root = inflater.inflate(R.layout.m_custom_activity_launch, parent, false);
    // parent must be non-null here, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MCustomActivityLaunchBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Each lookup first stores its ID in id, so a break leaves the failing ID there for the
    // message after the block.
    missingId: {
      id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError == null) {
        break missingId;
      }

      id = R.id.launch_activity_progress_bar;
      ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (launchActivityProgressBar == null) {
        break missingId;
      }

      // The root is taken by cast between the lookups, so a wrong root type only surfaces once the
      // error text and progress bar have been found. It is not searched for, because the lookup
      // only looks below the root.
      FrameLayout mSplashBackgroundView = (FrameLayout) rootView;

      id = R.id.m_splash_logo_image_view;
      // A plain ImageView under this ID fails this cast with ClassCastException, since an
      // AppCompatImageView is required.
      AppCompatImageView mSplashLogoImageView = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (mSplashLogoImageView == null) {
        break missingId;
      }

      return new MCustomActivityLaunchBinding((FrameLayout) rootView,
          launchActivityConnectionError, launchActivityProgressBar, mSplashBackgroundView,
          mSplashLogoImageView);
    }
    // Reached only by a break; the message carries the full resource name of the first ID not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
