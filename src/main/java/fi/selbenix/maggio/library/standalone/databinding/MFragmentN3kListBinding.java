/*
 * Binds the m_fragment_n3k_list layout: a FrameLayout root with a SwipeRefreshLayout, a
 * NestedScrollView and a TouchInterceptorFrameLayout content view, all required. inflate inflates
 * detached, attaches to the parent only when asked, and hands the root to bind. bind searches for
 * each child and throws before building the binding if one is absent. The same three ids and field
 * names appear in MFragmentSearchNewsBinding in this package.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentN3kListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  /**
   * Typed as TouchInterceptorFrameLayout from the news package. A plain FrameLayout under
   * m_n3k_content_view would fail the assignment in bind with ClassCastException.
   */
  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  private MFragmentN3kListBinding(@NonNull FrameLayout rootView,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
    this.rootView = rootView;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Attaching is done separately so that bind gets
    // the inflated root rather than the parent, which inflate would return if attachToRoot were
    // true.
    View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentN3kListBinding bind(@NonNull View rootView) {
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

      // All three lookups passed; only the FrameLayout cast of the root can still fail.
      return new MFragmentN3kListBinding((FrameLayout) rootView, mN3kContentScrollView,
          mN3kContentView, mNewsListRefreshContainer);
    }
    // Builds the message from the resource name of id, e.g.
    // package:id/m_news_list_refresh_container when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
