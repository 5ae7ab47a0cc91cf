/*
 * Binds the m_fragment_search_news layout: a LinearLayout root with a toolbar LinearLayout, a
 * close Button, an AppCompat SearchView, a SwipeRefreshLayout, a NestedScrollView and a
 * TouchInterceptorFrameLayout. The three content ids and fields match those in
 * MFragmentN3kListBinding. inflate builds the tree detached, attaches it to the parent on request,
 * and calls bind. bind finds all six children in order and throws on the first one absent, before
 * the private constructor runs.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentSearchNewsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  @NonNull
  public final Button mSearchCloseButton;

  /**
   * This is the androidx.appcompat SearchView, not android.widget.SearchView. The layout must use
   * the AppCompat class, or bind throws ClassCastException.
   */
  @NonNull
  public final SearchView mSearchNewsSearchView;

  /**
   * Looked up as a child by m_search_toolbar, unlike the root, even though both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout mSearchToolbar;

  private MFragmentSearchNewsBinding(@NonNull LinearLayout rootView,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer, @NonNull Button mSearchCloseButton,
      @NonNull SearchView mSearchNewsSearchView, @NonNull LinearLayout mSearchToolbar) {
    this.rootView = rootView;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    this.mSearchCloseButton = mSearchCloseButton;
    this.mSearchNewsSearchView = mSearchNewsSearchView;
    this.mSearchToolbar = mSearchToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no parent-derived layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
    if (attachToParent) {
      // parent must be non-null here; attachToParent true with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentSearchNewsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.m_n3k_content_scroll_view;
      NestedScrollView mN3kContentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentScrollView == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_view;
      TouchInterceptorFrameLayout mN3kContentView = ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentView == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      // The search-specific views are searched after the three shared content ids, so a missing
      // close button is reported only if all three content views exist.
      id = R.id.m_search_close_button;
      Button mSearchCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mSearchCloseButton == null) {
        break missingId;
      }

      id = R.id.m_search_news_search_view;
      SearchView mSearchNewsSearchView = ViewBindings.findChildViewById(rootView, id);
      if (mSearchNewsSearchView == null) {
        break missingId;
      }

      id = R.id.m_search_toolbar;
      LinearLayout mSearchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mSearchToolbar == null) {
        break missingId;
      }

      // All six lookups succeeded; the root cast to LinearLayout can still throw
      // ClassCastException.
      return new MFragmentSearchNewsBinding((LinearLayout) rootView, mN3kContentScrollView,
          mN3kContentView, mNewsListRefreshContainer, mSearchCloseButton, mSearchNewsSearchView,
          mSearchToolbar);
    }
    // id holds the last id tried. For example, a missing m_search_news_search_view gives a message
    // ending in package:id/m_search_news_search_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
