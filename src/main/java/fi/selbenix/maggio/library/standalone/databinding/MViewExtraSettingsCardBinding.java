/*
 * Binds an extra-settings card: a FrameLayout root holding a title TextView and a LinearLayout
 * container. inflate inflates the layout and passes its root to bind, which finds the title and
 * then the container by id and wraps all three views. bind alone can wrap a card inflated
 * elsewhere.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MViewExtraSettingsCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView extraSettingsTitle;

  @NonNull
  public final LinearLayout mExtraSettingsCardViewContainer;

  private MViewExtraSettingsCardBinding(@NonNull FrameLayout rootView,
      @NonNull TextView extraSettingsTitle,
      @NonNull LinearLayout mExtraSettingsCardViewContainer) {
    this.rootView = rootView;
    this.extraSettingsTitle = extraSettingsTitle;
    this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the card root itself. addView below
    // attaches the card when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.extra_settings_title;
      TextView extraSettingsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (extraSettingsTitle == null) {
        break missingId;
      }

      // Looked up only after the title was found; if this view is missing, id now holds the
      // container's id, so the error names the container.
      id = R.id.m_extra_settings_card_view_container;
      LinearLayout mExtraSettingsCardViewContainer =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mExtraSettingsCardViewContainer == null) {
        break missingId;
      }

      return new MViewExtraSettingsCardBinding((FrameLayout) rootView, extraSettingsTitle,
          mExtraSettingsCardViewContainer);
    }
    // Both lookups exit here on failure; the message is the fixed prefix followed by the missing
    // view's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
