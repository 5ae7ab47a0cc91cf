/*
 * Holds typed references to the views of the m_articles_top_bar_content layout, so callers can
 * reach the back, close and share buttons and the title without doing their own lookups. inflate
 * builds the view tree from that layout and hands its root to bind. bind finds each child by ID,
 * checks that it is present and passes all of them to the private constructor. A binding therefore
 * exists only when every referenced view was found. The root must be a LinearLayout, and it is
 * stored twice, as rootView and as mArticlesTopBarContainer.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MArticlesTopBarContentBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, because bind takes it by casting the root rather than by
   * searching for it.
   */
  @NonNull
  public final LinearLayout mArticlesTopBarContainer;

  @NonNull
  public final ImageButton mArticlesTopScrollBarBackButton;

  @NonNull
  public final Button mArticlesTopScrollBarCloseButton;

  @NonNull
  public final ImageButton mArticlesTopScrollBarShareArticleButton;

  @NonNull
  public final TextView mArticlesTopScrollBarTitle;

  private MArticlesTopBarContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mArticlesTopBarContainer,
      @NonNull ImageButton mArticlesTopScrollBarBackButton,
      @NonNull Button mArticlesTopScrollBarCloseButton,
      @NonNull ImageButton mArticlesTopScrollBarShareArticleButton,
      @NonNull TextView mArticlesTopScrollBarTitle) {
    this.rootView = rootView;
    this.mArticlesTopBarContainer = mArticlesTopBarContainer;
    this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
    this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
    this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
    this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
  }

  /**
   * Returns the root typed as a plain View; getRootView returns the same object typed as a
   * LinearLayout.
   */
  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. attachToRoot
    // is false so that the call returns the layout's own root, which bind needs, and attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MArticlesTopBarContentBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out of this block while id still holds the ID just tried. For
    // example, if the back and close buttons are found but the share button is not, id is
    // m_articles_top_scroll_bar_share_article_button and that name goes into the message.
    missingId: {
      // This cast runs before any lookup, so a root of another type fails with ClassCastException
      // before any child is checked.
      LinearLayout mArticlesTopBarContainer = (LinearLayout) rootView;
      id = R.id.m_articles_top_scroll_bar_back_button;
      ImageButton mArticlesTopScrollBarBackButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarBackButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_close_button;
      Button mArticlesTopScrollBarCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarCloseButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_share_article_button;
      ImageButton mArticlesTopScrollBarShareArticleButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarShareArticleButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_title;
      TextView mArticlesTopScrollBarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarTitle == null) {
        break missingId;
      }

      return new MArticlesTopBarContentBinding((LinearLayout) rootView, mArticlesTopBarContainer,
          mArticlesTopScrollBarBackButton, mArticlesTopScrollBarCloseButton,
          mArticlesTopScrollBarShareArticleButton, mArticlesTopScrollBarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
