/*
 * Wraps one tab entry view, a LinearLayout root holding a title TextView. inflate inflates the
 * layout and delegates to bind, which finds the title by id and returns a binding whose two views
 * stay fixed for its lifetime.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MTabEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mTabEntryTitleLabel;

  private MTabEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mTabEntryTitleLabel) {
    this.rootView = rootView;
    this.mTabEntryTitleLabel = mTabEntryTitleLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The third argument is always false, so the inflater returns the layout's own root. Attaching
    // happens below only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTabEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_tab_entry_title_label;
      TextView mTabEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTabEntryTitleLabel == null) {
        break missingId;
      }

      return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
    }
    // id here is the title label's id, the only lookup; a missing label ends in a
    // NullPointerException that names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
