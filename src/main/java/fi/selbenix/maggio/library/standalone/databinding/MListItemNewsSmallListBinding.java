/*
 * Holds direct references to the views of the m_list_item_news_small_list row layout, a row with
 * no image or summary view. Both inflate methods end in bind, which looks up six child views by ID
 * and reuses the LinearLayout root as the visual background rather than looking that up. Every
 * field is final and set once, and bind throws at the first missing ID, so a returned binding has
 * no null views.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;

public final class MListItemNewsSmallListBinding {
  /**
   * Root of the row; the same object is also stored in mNewsVisualBackground.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mNewsDate;

  @NonNull
  public final TextView mNewsKicker;

  @NonNull
  public final ImageView mNewsNoAccessIndicator;

  @NonNull
  public final ImageView mNewsNoAccessIndicatorWide;

  @NonNull
  public final BalancedTextView mNewsTitle;

  @NonNull
  public final FrameLayout mNewsTopSpacing;

  /**
   * Never looked up by ID; bind fills it with the root itself.
   */
  @NonNull
  public final LinearLayout mNewsVisualBackground;

  private MListItemNewsSmallListBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mNewsDate, @NonNull TextView mNewsKicker,
      @NonNull ImageView mNewsNoAccessIndicator, @NonNull ImageView mNewsNoAccessIndicatorWide,
      @NonNull BalancedTextView mNewsTitle, @NonNull FrameLayout mNewsTopSpacing,
      @NonNull LinearLayout mNewsVisualBackground) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsKicker = mNewsKicker;
    this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
    this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
    this.mNewsTitle = mNewsTitle;
    this.mNewsTopSpacing = mNewsTopSpacing;
    this.mNewsVisualBackground = mNewsVisualBackground;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsSmallListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsSmallListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the row root, not the parent, is returned; parent only shapes
    // the root's layout params.
    View root = inflater.inflate(R.layout.m_list_item_news_small_list, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsSmallListBinding bind(@NonNull View rootView) {
    int id;
    // Only six IDs are checked here; the visual background has no lookup, so the error message can
    // never name it. Example: with m_news_title absent, id is R.id.m_news_title at the break and
    // that name appears in the exception.
    missingId: {
      id = R.id.m_news_date;
      TextView mNewsDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
        break missingId;
      }

      id = R.id.m_news_kicker;
      TextView mNewsKicker = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsKicker == null) {
        break missingId;
      }

      id = R.id.m_news_no_access_indicator;
      ImageView mNewsNoAccessIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsNoAccessIndicator == null) {
        break missingId;
      }

      id = R.id.m_news_no_access_indicator_wide;
      ImageView mNewsNoAccessIndicatorWide = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsNoAccessIndicatorWide == null) {
        break missingId;
      }

      id = R.id.m_news_title;
      // The layout must declare the title as a BalancedTextView, or this cast throws
      // ClassCastException.
      BalancedTextView mNewsTitle = (BalancedTextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsTitle == null) {
        break missingId;
      }

      id = R.id.m_news_top_spacing;
      FrameLayout mNewsTopSpacing = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsTopSpacing == null) {
        break missingId;
      }

      // The root layout itself serves as the visual background.
      LinearLayout mNewsVisualBackground = (LinearLayout) rootView;

      // The same LinearLayout goes in twice, so getRoot() and mNewsVisualBackground are one
      // object, and changing the background of either changes the whole row.
      return new MListItemNewsSmallListBinding((LinearLayout) rootView, mNewsDate, mNewsKicker,
          mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsTitle, mNewsTopSpacing,
          mNewsVisualBackground);
    }
    // Reached only after a break; id still holds the ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
