/*
 * Binds the m_local_news_container layout, a LinearLayout root holding a toolbar include and a
 * content FrameLayout. Both inflate methods end in bind, which finds the toolbar, wraps it with
 * MLocalNewsToolbarBinding.bind and then finds the content view. bind throws at the first missing
 * ID, so a returned binding has no null fields.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MLocalNewsContainerBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding built from the toolbar include, not a plain view.
   */
  @NonNull
  public final MLocalNewsToolbarBinding localNewsToolbar;

  @NonNull
  public final FrameLayout mLocalNewsContent;

  private MLocalNewsContainerBinding(@NonNull LinearLayout rootView,
      @NonNull MLocalNewsToolbarBinding localNewsToolbar, @NonNull FrameLayout mLocalNewsContent) {
    this.rootView = rootView;
    this.localNewsToolbar = localNewsToolbar;
    this.mLocalNewsContent = mLocalNewsContent;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLocalNewsContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalNewsContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the container root comes back; attachToParent true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.m_local_news_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalNewsContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.local_news_toolbar;
      View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (localNewsToolbar == null) {
        break missingId;
      }
      // The nested bind runs before the content lookup, so an exception it throws leaves this
      // method directly, not through the missingId path.
      MLocalNewsToolbarBinding binding_localNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);

      id = R.id.m_local_news_content;
      FrameLayout mLocalNewsContent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsContent == null) {
        break missingId;
      }

      // Reached only after both views were found; the layout's top element must be a LinearLayout
      // for this cast.
      return new MLocalNewsContainerBinding((LinearLayout) rootView, binding_localNewsToolbar,
          mLocalNewsContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
