/*
 * Binds the m_list_item_news_small_list_header layout, a FrameLayout root holding one title
 * TextView. Both inflate methods end in bind, which finds m_list_group_title and throws if it is
 * absent, so a returned binding always has both views.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MListItemNewsSmallListHeaderBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The only child view bound; its ID is the one checked in bind.
   */
  @NonNull
  public final TextView mListGroupTitle;

  private MListItemNewsSmallListHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView mListGroupTitle) {
    this.rootView = rootView;
    this.mListGroupTitle = mListGroupTitle;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsSmallListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsSmallListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches while inflating; attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.m_list_item_news_small_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsSmallListHeaderBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, id is always R.id.m_list_group_title when the exception is thrown.
    missingId: {
      id = R.id.m_list_group_title;
      TextView mListGroupTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mListGroupTitle == null) {
        break missingId;
      }

      // The layout's top element must be a FrameLayout, or this cast throws ClassCastException.
      return new MListItemNewsSmallListHeaderBinding((FrameLayout) rootView, mListGroupTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
