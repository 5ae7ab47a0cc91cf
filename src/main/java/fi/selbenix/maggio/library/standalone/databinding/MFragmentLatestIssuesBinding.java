/*
 * Binds the m_fragment_latest_issues layout, whose root is a SwipeRefreshLayoutScrollViewWrapper.
 * The root holds a NestedScrollView, a HeadlinesView, two LatestIssuesView sections with their
 * FrameLayout cards and TextView titles, and a news card with its title. inflate builds the tree
 * detached, adds it to the parent only on request, and passes the root to bind. bind fetches each
 * child by id in a fixed order and stops at the first one absent, so a returned binding never
 * holds a null view. The refresh container field is the root itself rather than a found child.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.HeadlinesView;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

public final class MFragmentLatestIssuesBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayoutScrollViewWrapper rootView;

  @NonNull
  public final HeadlinesView headlinesView;

  /**
   * Same object as the root returned by getRoot. bind assigns it by casting rather than by lookup,
   * so it can never be reported missing.
   */
  @NonNull
  public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

  @NonNull
  public final NestedScrollView mLatestIssuesScrollView;

  @NonNull
  public final FrameLayout mainIssuesCardView;

  /**
   * mainIssuesView and secondaryIssuesView share the LatestIssuesView type but come from different
   * ids, main_issues_view and secondary_issues_view.
   */
  @NonNull
  public final LatestIssuesView mainIssuesView;

  @NonNull
  public final FrameLayout newsCardView;

  @NonNull
  public final TextView newsTitle;

  @NonNull
  public final FrameLayout secondaryIssuesCardView;

  @NonNull
  public final TextView secondaryIssuesTitle;

  @NonNull
  public final LatestIssuesView secondaryIssuesView;

  private MFragmentLatestIssuesBinding(@NonNull SwipeRefreshLayoutScrollViewWrapper rootView,
      @NonNull HeadlinesView headlinesView,
      @NonNull SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
      @NonNull NestedScrollView mLatestIssuesScrollView,
      @NonNull FrameLayout mainIssuesCardView, @NonNull LatestIssuesView mainIssuesView,
      @NonNull FrameLayout newsCardView, @NonNull TextView newsTitle,
      @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle,
      @NonNull LatestIssuesView secondaryIssuesView) {
    this.rootView = rootView;
    this.headlinesView = headlinesView;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLatestIssuesScrollView = mLatestIssuesScrollView;
    this.mainIssuesCardView = mainIssuesCardView;
    this.mainIssuesView = mainIssuesView;
    this.newsCardView = newsCardView;
    this.newsTitle = newsTitle;
    this.secondaryIssuesCardView = secondaryIssuesCardView;
    this.secondaryIssuesTitle = secondaryIssuesTitle;
    this.secondaryIssuesView = secondaryIssuesView;
  }

  @Override
  @NonNull
  public SwipeRefreshLayoutScrollViewWrapper getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentLatestIssuesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the inflater builds no layout params for the root, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentLatestIssuesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind always receives the layout root. attachToParent true
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.m_fragment_latest_issues, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentLatestIssuesBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.headlines_view;
      HeadlinesView headlinesView = ViewBindings.findChildViewById(rootView, id);
      if (headlinesView == null) {
        break missingId;
      }

      // No id lookup and no null check: the root is cast directly. A root of any other type throws
      // ClassCastException here, before the remaining children are searched.
      SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer = (SwipeRefreshLayoutScrollViewWrapper) rootView;

      id = R.id.m_latest_issues_scroll_view;
      NestedScrollView mLatestIssuesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mLatestIssuesScrollView == null) {
        break missingId;
      }

      id = R.id.main_issues_card_view;
      FrameLayout mainIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesCardView == null) {
        break missingId;
      }

      // The lookup is typed by the local variable, so a view of another class under this id fails
      // the assignment with ClassCastException rather than taking the missing-view path.
      id = R.id.main_issues_view;
      LatestIssuesView mainIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesView == null) {
        break missingId;
      }

      id = R.id.news_card_view;
      FrameLayout newsCardView = ViewBindings.findChildViewById(rootView, id);
      if (newsCardView == null) {
        break missingId;
      }

      id = R.id.news_title;
      TextView newsTitle = ViewBindings.findChildViewById(rootView, id);
      if (newsTitle == null) {
        break missingId;
      }

      id = R.id.secondary_issues_card_view;
      FrameLayout secondaryIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_title;
      TextView secondaryIssuesTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_issues_view;
      LatestIssuesView secondaryIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesView == null) {
        break missingId;
      }

      // Reached only after all nine child lookups succeed. The root is passed twice, as rootView
      // and as mIssuesRefreshContainer.
      return new MFragmentLatestIssuesBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
          headlinesView, mIssuesRefreshContainer, mLatestIssuesScrollView, mainIssuesCardView,
          mainIssuesView, newsCardView, newsTitle, secondaryIssuesCardView, secondaryIssuesTitle,
          secondaryIssuesView);
    }
    // id still holds the id of the failed lookup. For example, a layout without news_title yields
    // a message ending in package:id/news_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
