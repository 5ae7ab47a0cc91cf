/*
 * Holds typed references to the headline news layout, whose root is a PercentRelativeLayout.
 * inflate builds it from R.layout.m_headline_news, and bind finds the date, image and title views
 * by id and throws a NullPointerException naming the first one absent. The private constructor is
 * reached only after all three lookups succeed, so the three public fields are never null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;

public final class MHeadlineNewsBinding implements ViewBinding {
  @NonNull
  private final PercentRelativeLayout rootView;

  @NonNull
  public final TextView mNewsDate;

  @NonNull
  public final ImageView mNewsImage;

  /**
   * mNewsTitle is typed as BalancedTextView, so the view under m_news_title must be of that class
   * or a subclass, or the assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final BalancedTextView mNewsTitle;

  private MHeadlineNewsBinding(@NonNull PercentRelativeLayout rootView,
      @NonNull TextView mNewsDate, @NonNull ImageView mNewsImage,
      @NonNull BalancedTextView mNewsTitle) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsImage = mNewsImage;
    this.mNewsTitle = mNewsTitle;
  }

  @Override
  @NonNull
  public PercentRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MHeadlineNewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MHeadlineNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_headline_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MHeadlineNewsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookups run date, image, title; with both the image and the title absent, the error names
    // m_news_image.
    missingId: {
      id = R.id.m_news_date;
      TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
        break missingId;
      }

      id = R.id.m_news_image;
      ImageView mNewsImage = ViewBindings.findChildViewById(rootView, id);
      if (mNewsImage == null) {
        break missingId;
      }

      id = R.id.m_news_title;
      BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTitle == null) {
        break missingId;
      }

      // The root cast requires a PercentRelativeLayout from the AndroidX percentlayout library,
      // matching the return type of getRoot.
      return new MHeadlineNewsBinding((PercentRelativeLayout) rootView, mNewsDate, mNewsImage,
          mNewsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
