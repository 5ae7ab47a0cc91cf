/*
 * Binds the close button and the toolbar of the m_closeable_webview_with_toolbar layout, whose
 * root must be a LinearLayout. inflate creates the view tree, and bind finds both children by ID.
 * bind builds the binding only if both are present; otherwise it throws a NullPointerException
 * naming the first one that is absent.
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
import androidx.appcompat.widget.Toolbar;

import fi.selbenix.maggio.library.standalone.R;

public final class MCloseableWebviewWithToolbarBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mCloseableWebviewCloseButton;

  @NonNull
  public final Toolbar mCloseableWebviewToolbar;

  private MCloseableWebviewWithToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull Button mCloseableWebviewCloseButton, @NonNull Toolbar mCloseableWebviewToolbar) {
    this.rootView = rootView;
    this.mCloseableWebviewCloseButton = mCloseableWebviewCloseButton;
    this.mCloseableWebviewToolbar = mCloseableWebviewToolbar;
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
  public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout root, and the parent only shapes
    // its layout params.
    View root = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, parent, false);
    // A true attachToParent with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MCloseableWebviewWithToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // id is set before each lookup, so a break leaves it naming the view that was not found; if
    // the close button exists but the toolbar does not, the message names
    // m_closeable_webview_toolbar.
    missingId: {
      id = R.id.m_closeable_webview_close_button;
      Button mCloseableWebviewCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewCloseButton == null) {
        break missingId;
      }

      id = R.id.m_closeable_webview_toolbar;
      // The view must be the androidx appcompat Toolbar; a framework Toolbar under this ID fails
      // the cast.
      Toolbar mCloseableWebviewToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (mCloseableWebviewToolbar == null) {
        break missingId;
      }

      // The root cast runs only after both children are found, so a missing child is reported
      // ahead of a root that is not a LinearLayout.
      return new MCloseableWebviewWithToolbarBinding((LinearLayout) rootView,
          mCloseableWebviewCloseButton, mCloseableWebviewToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
