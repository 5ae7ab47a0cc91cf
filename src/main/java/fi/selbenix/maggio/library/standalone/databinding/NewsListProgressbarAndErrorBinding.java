/*
 * Binds a news list's loading and error area: a RelativeLayout root with a TextView for the
 * loading-failed message and a ProgressBar. inflate creates the layout and calls bind, which finds
 * the TextView and then the ProgressBar by id and wraps them. The binding itself sets no
 * visibility, so callers choose which view is shown.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class NewsListProgressbarAndErrorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView mNewsLoadingFailed;

  @NonNull
  public final ProgressBar mNewsProgressbar;

  private NewsListProgressbarAndErrorBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView mNewsLoadingFailed, @NonNull ProgressBar mNewsProgressbar) {
    this.rootView = rootView;
    this.mNewsLoadingFailed = mNewsLoadingFailed;
    this.mNewsProgressbar = mNewsProgressbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; attaching is a separate addView, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.news_list_progressbar_and_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_news_loading_failed;
      TextView mNewsLoadingFailed = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mNewsLoadingFailed == null) {
        break missingId;
      }

      id = R.id.m_news_progressbar;
      // Any ProgressBar subclass passes this cast; a view of another class under this id throws
      // ClassCastException rather than the missing-view error.
      ProgressBar mNewsProgressbar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mNewsProgressbar == null) {
        break missingId;
      }

      return new NewsListProgressbarAndErrorBinding((RelativeLayout) rootView, mNewsLoadingFailed,
          mNewsProgressbar);
    }
    // id holds whichever lookup failed, so the message names either the failed-message text or the
    // progress bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
