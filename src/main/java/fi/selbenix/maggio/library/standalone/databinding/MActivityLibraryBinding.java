/*
 * Binds the library screen layout, rooted in a CoordinatorLayout, to a holder exposing a bottom
 * navigation bar, two frame layouts and a swipe-to-refresh layout. Callers either inflate through
 * this class or pass an already inflated root to bind. Both paths look up the four views by ID in
 * a fixed order and build the holder only if all are present. A failed lookup ends in a
 * NullPointerException whose message holds the resource name of the first missing view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLibraryBinding {
  /**
   * Kept as CoordinatorLayout so that getRoot gives callers the concrete type without a cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView mBottomNavigationBar;

  @NonNull
  public final FrameLayout mLibraryContentView;

  @NonNull
  public final FrameLayout mLibraryFragmentContainer;

  @NonNull
  public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

  private MActivityLibraryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView mBottomNavigationBar,
      @NonNull FrameLayout mLibraryContentView, @NonNull FrameLayout mLibraryFragmentContainer,
      @NonNull SwipeRefreshLayout mRemoteDataLoadingIndicator) {
    this.rootView = rootView;
    this.mBottomNavigationBar = mBottomNavigationBar;
    this.mLibraryContentView = mLibraryContentView;
    this.mLibraryFragmentContainer = mLibraryFragmentContainer;
    this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Layout parameters come from parent when one is given, but attaching is left to the addView
   * step. attachToParent true with a null parent fails there with a NullPointerException.
   */
  @NonNull
  public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_activity_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MActivityLibraryBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // A lookup that returns null breaks out with id left at that view, so the throw below reports
    // it and later views are not searched. For example, without m_library_fragment_container, two
    // lookups succeed and the error names that third ID.
    missingId: {
      id = R.id.m_bottom_navigation_bar;
      BottomNavigationView mBottomNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (mBottomNavigationBar == null) {
        break missingId;
      }

      id = R.id.m_library_content_view;
      FrameLayout mLibraryContentView = ViewBindings.findChildViewById(rootView, id);
      if (mLibraryContentView == null) {
        break missingId;
      }

      id = R.id.m_library_fragment_container;
      FrameLayout mLibraryFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mLibraryFragmentContainer == null) {
        break missingId;
      }

      id = R.id.m_remote_data_loading_indicator;
      SwipeRefreshLayout mRemoteDataLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mRemoteDataLoadingIndicator == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a CoordinatorLayout. This
      // happens only after all four lookups have passed.
      return new MActivityLibraryBinding((CoordinatorLayout) rootView, mBottomNavigationBar,
          mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
