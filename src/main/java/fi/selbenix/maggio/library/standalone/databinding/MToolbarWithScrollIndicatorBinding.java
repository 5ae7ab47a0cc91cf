/*
 * Binds a toolbar layout with a scroll indicator: a RelativeLayout root that also serves as the
 * top scroll bar, a scroll indicator view and its background view, a content frame for the bar,
 * and a container for extra content. inflate creates the layout and passes its root to bind, which
 * resolves four children by id in order and returns a binding. The first absent child stops bind
 * with an exception naming that id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MToolbarWithScrollIndicatorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout mExtraContentContainer;

  /**
   * Typed as plain View, so whatever view class the layout places under this id is accepted
   * without a cast.
   */
  @NonNull
  public final View mScrollIndicator;

  @NonNull
  public final View mScrollIndicatorBackground;

  /**
   * Same object as rootView; bind assigns the root here instead of searching for a child.
   */
  @NonNull
  public final RelativeLayout mTopScrollBar;

  @NonNull
  public final FrameLayout mTopScrollBarContent;

  private MToolbarWithScrollIndicatorBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout mExtraContentContainer, @NonNull View mScrollIndicator,
      @NonNull View mScrollIndicatorBackground, @NonNull RelativeLayout mTopScrollBar,
      @NonNull FrameLayout mTopScrollBarContent) {
    this.rootView = rootView;
    this.mExtraContentContainer = mExtraContentContainer;
    this.mScrollIndicator = mScrollIndicator;
    this.mScrollIndicatorBackground = mScrollIndicatorBackground;
    this.mTopScrollBar = mTopScrollBar;
    this.mTopScrollBarContent = mTopScrollBarContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MToolbarWithScrollIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MToolbarWithScrollIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation; parent only supplies layout params. addView
    // below attaches the root, which needs a non-null parent.
    View root = inflater.inflate(R.layout.m_toolbar_with_scroll_indicator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MToolbarWithScrollIndicatorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_extra_content_container;
      FrameLayout mExtraContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mExtraContentContainer == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator;
      View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicator == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator_background;
      View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicatorBackground == null) {
        break missingId;
      }

      // No lookup here: the top scroll bar is the root itself, so id keeps its previous value, and
      // a root that is not a RelativeLayout throws ClassCastException at this cast.
      RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

      id = R.id.m_top_scroll_bar_content;
      FrameLayout mTopScrollBarContent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mTopScrollBarContent == null) {
        break missingId;
      }

      return new MToolbarWithScrollIndicatorBinding((RelativeLayout) rootView,
          mExtraContentContainer, mScrollIndicator, mScrollIndicatorBackground, mTopScrollBar,
          mTopScrollBarContent);
    }
    // id is whichever of the four lookups failed; getResourceName turns it into a
    // package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
