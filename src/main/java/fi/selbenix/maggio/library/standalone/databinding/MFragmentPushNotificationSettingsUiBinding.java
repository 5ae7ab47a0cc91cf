/*
 * Binds the m_fragment_push_notification_settings_ui layout, whose LinearLayout root holds a close
 * Button, a master Switch, a topics description TextView and a topics RecyclerView. inflate
 * creates the tree detached, adds it to the parent on request, and passes it to bind. bind
 * searches for the four children in order and throws naming the first one absent. The dark
 * background field is not searched for; it is the root itself. Only bind calls the private
 * constructor, so every field of a returned binding is non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentPushNotificationSettingsUiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mPushNotificationSettingsCloseButton;

  /**
   * Refers to the same LinearLayout as getRoot, set by casting the root in bind.
   */
  @NonNull
  public final LinearLayout mPushNotificationSettingsUiDarkBackground;

  /**
   * The platform android.widget.Switch type. A view under this id that is not a Switch makes bind
   * throw ClassCastException.
   */
  @NonNull
  public final Switch pushNotificationsUiMasterSwitch;

  @NonNull
  public final TextView pushNotificationsUiTopicsDescription;

  @NonNull
  public final RecyclerView pushNotificationsUiTopicsList;

  private MFragmentPushNotificationSettingsUiBinding(@NonNull LinearLayout rootView,
      @NonNull Button mPushNotificationSettingsCloseButton,
      @NonNull LinearLayout mPushNotificationSettingsUiDarkBackground,
      @NonNull Switch pushNotificationsUiMasterSwitch,
      @NonNull TextView pushNotificationsUiTopicsDescription,
      @NonNull RecyclerView pushNotificationsUiTopicsList) {
    this.rootView = rootView;
    this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
    this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
    this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
    this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
    this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root parent-derived layout params while
    // keeping the returned view the layout root.
    View root = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.m_push_notification_settings_close_button;
      Button mPushNotificationSettingsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mPushNotificationSettingsCloseButton == null) {
        break missingId;
      }

      // Cast rather than looked up, so this line can't trigger the missing-view exception. It
      // throws ClassCastException if the root is not a LinearLayout.
      LinearLayout mPushNotificationSettingsUiDarkBackground = (LinearLayout) rootView;

      id = R.id.push_notifications_ui_master_switch;
      Switch pushNotificationsUiMasterSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiMasterSwitch == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_topics_description;
      TextView pushNotificationsUiTopicsDescription = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiTopicsDescription == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_topics_list;
      RecyclerView pushNotificationsUiTopicsList = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiTopicsList == null) {
        break missingId;
      }

      // The root and the dark background are the same object, passed twice.
      return new MFragmentPushNotificationSettingsUiBinding((LinearLayout) rootView,
          mPushNotificationSettingsCloseButton, mPushNotificationSettingsUiDarkBackground,
          pushNotificationsUiMasterSwitch, pushNotificationsUiTopicsDescription,
          pushNotificationsUiTopicsList);
    }
    // For example, a layout lacking the topics list gives a message ending in
    // package:id/push_notifications_ui_topics_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
