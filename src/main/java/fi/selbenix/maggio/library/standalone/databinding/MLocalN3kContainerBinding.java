/*
 * Binds the m_local_n3k_container layout, a LinearLayout root holding a toolbar include, a content
 * FrameLayout, a NestedScrollView, a TouchInterceptorFrameLayout and a SwipeRefreshLayout. Both
 * inflate methods end in bind, which finds the toolbar include first and binds it through
 * MLocalNewsToolbarBinding.bind, then looks up the four other views in order. The toolbar field
 * therefore holds a nested binding object rather than a view. bind throws at the first missing ID,
 * so a returned binding has no null fields.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MLocalN3kContainerBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding, not a view; it is built from the view found under R.id.local_news_toolbar.
   */
  @NonNull
  public final MLocalNewsToolbarBinding localNewsToolbar;

  @NonNull
  public final FrameLayout mLocalNewsContent;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  private MLocalN3kContainerBinding(@NonNull LinearLayout rootView,
      @NonNull MLocalNewsToolbarBinding localNewsToolbar, @NonNull FrameLayout mLocalNewsContent,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
    this.rootView = rootView;
    this.localNewsToolbar = localNewsToolbar;
    this.mLocalNewsContent = mLocalNewsContent;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the container root is returned; attachToParent true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalN3kContainerBinding bind(@NonNull View rootView) {
    int id;
    // id is written before each lookup, so after a break it names the first view not found.
    // Example: if m_n3k_content_view is absent, the toolbar, content and scroll view steps pass,
    // id becomes R.id.m_n3k_content_view and the exception names it.
    missingId: {
      id = R.id.local_news_toolbar;
      // Found as a plain View with no cast, because it is only handed on to the nested bind.
      View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (localNewsToolbar == null) {
        break missingId;
      }
      // The nested bind runs before the other four lookups, so any exception it throws leaves this
      // method at once rather than through the missingId path.
      MLocalNewsToolbarBinding binding_localNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);

      id = R.id.m_local_news_content;
      FrameLayout mLocalNewsContent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsContent == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_scroll_view;
      // Cast fails with ClassCastException if the layout uses another scroll view type for this
      // ID.
      NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentScrollView == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_view;
      // The layout must declare this view as a TouchInterceptorFrameLayout for the cast to work.
      TouchInterceptorFrameLayout mN3kContentView =
          (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentView == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      // Reached only when the toolbar and all four lookups succeeded; the root must be a
      // LinearLayout.
      return new MLocalN3kContainerBinding((LinearLayout) rootView, binding_localNewsToolbar,
          mLocalNewsContent, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer);
    }
    // Turns the failing numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
