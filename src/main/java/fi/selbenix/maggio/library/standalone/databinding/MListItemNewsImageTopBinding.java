/*
 * Holds direct references to the views of the m_list_item_news_image_top row layout, so a caller
 * can fill in one news row without repeated view lookups. Both inflate methods end in bind, and
 * bind can also be handed a row that is already inflated. bind looks up all eleven child views by
 * ID, casts the given root to LinearLayout and passes everything to the private constructor. Every
 * field is final and set once, and construction stops with an exception at the first ID not found,
 * so a returned binding never holds a null view.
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

public final class MListItemNewsImageTopBinding {
  /**
   * Root of the row, taken from the view given to bind; callers reach it only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mNewsDate;

  @NonNull
  public final ImageView mNewsImage;

  @NonNull
  public final TextView mNewsKicker;

  @NonNull
  public final ImageView mNewsNoAccessIndicator;

  @NonNull
  public final ImageView mNewsNoAccessIndicatorWide;

  @NonNull
  public final TextView mNewsSummary;

  @NonNull
  public final LinearLayout mNewsTextContainer;

  @NonNull
  public final TextView mNewsTextStatusLabel;

  @NonNull
  public final BalancedTextView mNewsTitle;

  @NonNull
  public final FrameLayout mNewsTopSpacing;

  @NonNull
  public final FrameLayout mNewsVisualBackground;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private MListItemNewsImageTopBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mNewsDate, @NonNull ImageView mNewsImage, @NonNull TextView mNewsKicker,
      @NonNull ImageView mNewsNoAccessIndicator, @NonNull ImageView mNewsNoAccessIndicatorWide,
      @NonNull TextView mNewsSummary, @NonNull LinearLayout mNewsTextContainer,
      @NonNull TextView mNewsTextStatusLabel, @NonNull BalancedTextView mNewsTitle,
      @NonNull FrameLayout mNewsTopSpacing, @NonNull FrameLayout mNewsVisualBackground) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsImage = mNewsImage;
    this.mNewsKicker = mNewsKicker;
    this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
    this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
    this.mNewsSummary = mNewsSummary;
    this.mNewsTextContainer = mNewsTextContainer;
    this.mNewsTextStatusLabel = mNewsTextStatusLabel;
    this.mNewsTitle = mNewsTitle;
    this.mNewsTopSpacing = mNewsTopSpacing;
    this.mNewsVisualBackground = mNewsVisualBackground;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsImageTopBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsImageTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the row root itself rather than
    // the parent; parent is still passed so the root's layout params are built for that parent
    // type.
    View root = inflater.inflate(R.layout.m_list_item_news_image_top, parent, false);
    // Attaching is done by hand after inflation, so attachToParent true needs a non-null parent or
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsImageTopBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes its ID to id before the lookup, so after a break id holds the first ID not
    // found, and lookups stop at that miss. Example: if m_news_image is absent, the date lookup
    // succeeds, id becomes R.id.m_news_image, the lookup returns null and control jumps to the
    // exception after the block.
    missingId: {
      id = R.id.m_news_date;
      // If a view with this ID exists but has another type, the cast throws ClassCastException
      // rather than giving null.
      TextView mNewsDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
        break missingId;
      }

      id = R.id.m_news_image;
      ImageView mNewsImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsImage == null) {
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

      id = R.id.m_news_summary;
      TextView mNewsSummary = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsSummary == null) {
        break missingId;
      }

      id = R.id.m_news_text_container;
      LinearLayout mNewsTextContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsTextContainer == null) {
        break missingId;
      }

      id = R.id.m_news_text_status_label;
      TextView mNewsTextStatusLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsTextStatusLabel == null) {
        break missingId;
      }

      id = R.id.m_news_title;
      // The layout must declare this view as a BalancedTextView, not a plain TextView, or this
      // cast fails.
      BalancedTextView mNewsTitle = (BalancedTextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsTitle == null) {
        break missingId;
      }

      id = R.id.m_news_top_spacing;
      FrameLayout mNewsTopSpacing = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsTopSpacing == null) {
        break missingId;
      }

      id = R.id.m_news_visual_background;
      FrameLayout mNewsVisualBackground = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsVisualBackground == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root cast requires the layout's top
      // element to be a LinearLayout.
      return new MListItemNewsImageTopBinding((LinearLayout) rootView, mNewsDate, mNewsImage,
          mNewsKicker, mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary,
          mNewsTextContainer, mNewsTextStatusLabel, mNewsTitle, mNewsTopSpacing,
          mNewsVisualBackground);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message names the
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
