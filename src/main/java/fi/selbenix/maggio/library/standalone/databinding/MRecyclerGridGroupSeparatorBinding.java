/*
 * Binds the separator row of a recycler grid: it keeps the root LinearLayout and the one TextView
 * that shows the separator's text, so callers can set the text without searching the view tree
 * again. Both inflate overloads inflate the layout and pass its root to bind, and bind can also
 * wrap a view inflated by other code.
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

public final class MRecyclerGridGroupSeparatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mGroupSeparatorText;

  private MRecyclerGridGroupSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mGroupSeparatorText) {
    this.rootView = rootView;
    this.mGroupSeparatorText = mGroupSeparatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MRecyclerGridGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MRecyclerGridGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; parent only shapes the layout params, and
    // the root is added by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.m_recycler_grid_group_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MRecyclerGridGroupSeparatorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_group_separator_text;
      TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mGroupSeparatorText == null) {
        break missingId;
      }

      return new MRecyclerGridGroupSeparatorBinding((LinearLayout) rootView, mGroupSeparatorText);
    }
    // Reached only through the break above, with id still set to the view that was not found; its
    // resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
