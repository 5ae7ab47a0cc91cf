/*
 * Binds a table-of-contents row: a LinearLayout root with one TextView for the page number and one
 * for the title. inflate turns the layout into views and calls bind, which finds the two labels by
 * id, page number first, and wraps them with the root. If either label is absent, bind throws
 * instead of returning a partial binding.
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

public final class MTocEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mTocEntryPageNumberLabel;

  @NonNull
  public final TextView mTocEntryTitleLabel;

  private MTocEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mTocEntryPageNumberLabel, @NonNull TextView mTocEntryTitleLabel) {
    this.rootView = rootView;
    this.mTocEntryPageNumberLabel = mTocEntryPageNumberLabel;
    this.mTocEntryTitleLabel = mTocEntryTitleLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when it is given, but the view is attached only by the
    // addView below, so attachToParent true with a null parent is not allowed.
    View root = inflater.inflate(R.layout.m_toc_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTocEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_toc_entry_page_number_label;
      TextView mTocEntryPageNumberLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTocEntryPageNumberLabel == null) {
        break missingId;
      }

      // Reached only when the page-number label was found; if the title is missing, id now holds
      // the title's id, so the message reports the title rather than the first label.
      id = R.id.m_toc_entry_title_label;
      TextView mTocEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mTocEntryTitleLabel == null) {
        break missingId;
      }

      return new MTocEntryBinding((LinearLayout) rootView, mTocEntryPageNumberLabel,
          mTocEntryTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
