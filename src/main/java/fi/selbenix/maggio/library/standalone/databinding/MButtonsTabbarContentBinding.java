/*
 * Gives typed access to the logo, the seven app bar image buttons and the miniplayer container
 * inside the m_buttons_tabbar_content layout. The two inflate overloads build the view tree and
 * pass its root to bind. bind looks up each child by ID in field order, stops at the first one
 * that is absent, and otherwise calls the private constructor with all of them. Callers therefore
 * get either a binding whose ten public fields are all set or a NullPointerException naming the
 * missing view. The root must be a LinearLayout and is exposed both through getRootView and as
 * mTabbarContent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MButtonsTabbarContentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mAppLogo;

  @NonNull
  public final ImageButton mAppbarBackButton;

  @NonNull
  public final ImageButton mAppbarBookmarkButton;

  @NonNull
  public final ImageButton mAppbarDownloadsButton;

  @NonNull
  public final ImageButton mAppbarNotificationsButton;

  @NonNull
  public final ImageButton mAppbarSearchButton;

  @NonNull
  public final ImageButton mAppbarSettingsButton;

  @NonNull
  public final ImageButton mAppbarShareButton;

  /**
   * Refers to the same LinearLayout as rootView.
   */
  @NonNull
  public final LinearLayout mTabbarContent;

  @NonNull
  public final LinearLayout mTopBarMiniplayerContainer;

  private MButtonsTabbarContentBinding(@NonNull LinearLayout rootView, @NonNull ImageView mAppLogo,
      @NonNull ImageButton mAppbarBackButton, @NonNull ImageButton mAppbarBookmarkButton,
      @NonNull ImageButton mAppbarDownloadsButton, @NonNull ImageButton mAppbarNotificationsButton,
      @NonNull ImageButton mAppbarSearchButton, @NonNull ImageButton mAppbarSettingsButton,
      @NonNull ImageButton mAppbarShareButton, @NonNull LinearLayout mTabbarContent,
      @NonNull LinearLayout mTopBarMiniplayerContainer) {
    this.rootView = rootView;
    this.mAppLogo = mAppLogo;
    this.mAppbarBackButton = mAppbarBackButton;
    this.mAppbarBookmarkButton = mAppbarBookmarkButton;
    this.mAppbarDownloadsButton = mAppbarDownloadsButton;
    this.mAppbarNotificationsButton = mAppbarNotificationsButton;
    this.mAppbarSearchButton = mAppbarSearchButton;
    this.mAppbarSettingsButton = mAppbarSettingsButton;
    this.mAppbarShareButton = mAppbarShareButton;
    this.mTabbarContent = mTabbarContent;
    this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
  }

  /**
   * Widens the root to View; getRootView returns the same object with its LinearLayout type.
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
  public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root rather than the parent, and
    // bind always receives the view it expects; the parent only supplies layout params here.
    View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MButtonsTabbarContentBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // id is overwritten before every lookup, so on a break it names the lookup that failed. If the
    // logo and back button are found but the bookmark button is not, the message names
    // m_appbar_bookmark_button.
    missingId: {
      id = R.id.m_app_logo;
      // A view with this ID but of another class fails the cast with ClassCastException, not with
      // the NullPointerException below.
      ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mAppLogo == null) {
        break missingId;
      }

      id = R.id.m_appbar_back_button;
      ImageButton mAppbarBackButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBackButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_bookmark_button;
      ImageButton mAppbarBookmarkButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBookmarkButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_downloads_button;
      ImageButton mAppbarDownloadsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarDownloadsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_notifications_button;
      ImageButton mAppbarNotificationsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarNotificationsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_search_button;
      ImageButton mAppbarSearchButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSearchButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_settings_button;
      ImageButton mAppbarSettingsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSettingsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_share_button;
      ImageButton mAppbarShareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarShareButton == null) {
        break missingId;
      }

      // The root is taken by cast, not by lookup, because findChildViewById searches below
      // rootView. This cast comes after eight lookups, so a missing child is reported before a
      // root of the wrong type is detected.
      LinearLayout mTabbarContent = (LinearLayout) rootView;

      id = R.id.m_top_bar_miniplayer_container;
      LinearLayout mTopBarMiniplayerContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mTopBarMiniplayerContainer == null) {
        break missingId;
      }

      return new MButtonsTabbarContentBinding((LinearLayout) rootView, mAppLogo, mAppbarBackButton,
          mAppbarBookmarkButton, mAppbarDownloadsButton, mAppbarNotificationsButton,
          mAppbarSearchButton, mAppbarSettingsButton, mAppbarShareButton, mTabbarContent,
          mTopBarMiniplayerContainer);
    }
    // getResourceName turns the numeric ID into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
