/*
 * Binds the settings page layout to typed view references. inflate builds the view tree from
 * R.layout.m_fragment_settings_page and hands it to bind, which looks up 37 child views by id, one
 * after another, and passes them with the root to the private constructor. The constructor is
 * reached only from bind, and bind reaches it only after every lookup has returned a view, so each
 * public field of a built instance holds a view. If any id is absent, bind throws a
 * NullPointerException naming the first absent id rather than returning a partly filled object,
 * and no field changes after construction.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

/**
 * Instances come only from the static bind and inflate methods, since the constructor is private;
 * callers read views straight from the public final fields and take the whole tree from getRoot.
 */
public final class MFragmentSettingsPageBinding implements ViewBinding {
  /**
   * Holds the view passed to bind, kept as a LinearLayout; it is private, so callers reach it
   * through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is filled by the lookup of the matching id in bind, for example
   * accountCardView from R.id.account_card_view, and holds the view found under that id in this
   * root's tree.
   */
  @NonNull
  public final FrameLayout accountCardView;

  @NonNull
  public final TextView accountTitle;

  @NonNull
  public final TextView alphaBuildUtilsTitle;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public final Button changePrivacyPolicyConsentButton;

  @NonNull
  public final TextView dataStorageDescription;

  /**
   * dataStorageSelection is held as a FrameLayout and dataStorageToggle as a MultiToggle; each
   * field's type is what the lookup in bind assigns to, so a view of another class under that id
   * fails with a ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final FrameLayout dataStorageSelection;

  @NonNull
  public final TextView dataStorageTitle;

  @NonNull
  public final MultiToggle dataStorageToggle;

  @NonNull
  public final Button deleteAccountButton;

  @NonNull
  public final Button mSettingsCloseButton;

  /**
   * The view declared under m_settings_scroll_view must be an AndroidX NestedScrollView or a
   * subclass of it for bind to succeed.
   */
  @NonNull
  public final NestedScrollView mSettingsScrollView;

  /**
   * mSettingsToolbar and settingsCardContainer are LinearLayouts found below the root; they are
   * separate from rootView, which is also a LinearLayout but is never looked up by id.
   */
  @NonNull
  public final LinearLayout mSettingsToolbar;

  @NonNull
  public final FrameLayout offlineDownloadMode;

  @NonNull
  public final TextView offlineDownloadModeDescription;

  @NonNull
  public final TextView offlineDownloadModeTitle;

  @NonNull
  public final MultiToggle offlineDownloadModeToggle;

  @NonNull
  public final TextView privacyPolicyConsentTitle;

  @NonNull
  public final FrameLayout purchasesCardView;

  @NonNull
  public final TextView purchasesTitle;

  @NonNull
  public final Button pushNotificationSettingsButton;

  @NonNull
  public final FrameLayout pushNotificationSettingsButtonCard;

  @NonNull
  public final TextView pushNotificationSettingsTitle;

  @NonNull
  public final Button restoreButton;

  @NonNull
  public final Button sendDebugInfoButton;

  @NonNull
  public final FrameLayout settingsAlphaBuildUtilsContainer;

  @NonNull
  public final LinearLayout settingsCardContainer;

  @NonNull
  public final FrameLayout settingsPrivacyPolicyConsentContainer;

  @NonNull
  public final Button signInButton;

  @NonNull
  public final FrameLayout signInCardView;

  @NonNull
  public final TextView signInTitle;

  @NonNull
  public final Button signOutButton;

  @NonNull
  public final Button switchAccountButton;

  @NonNull
  public final TextView zoomLevelDescription;

  @NonNull
  public final FrameLayout zoomLevelSelection;

  @NonNull
  public final TextView zoomLevelTitle;

  @NonNull
  public final MultiToggle zoomLevelToggle;

  /**
   * Takes the root and all 37 views in the same alphabetical order in which bind finds them, and
   * only stores them; it makes no checks of its own, so the non-null guarantee rests on bind.
   */
  private MFragmentSettingsPageBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout accountCardView, @NonNull TextView accountTitle,
      @NonNull TextView alphaBuildUtilsTitle, @NonNull TextView appVersionTextView,
      @NonNull Button changePrivacyPolicyConsentButton, @NonNull TextView dataStorageDescription,
      @NonNull FrameLayout dataStorageSelection, @NonNull TextView dataStorageTitle,
      @NonNull MultiToggle dataStorageToggle, @NonNull Button deleteAccountButton,
      @NonNull Button mSettingsCloseButton, @NonNull NestedScrollView mSettingsScrollView,
      @NonNull LinearLayout mSettingsToolbar, @NonNull FrameLayout offlineDownloadMode,
      @NonNull TextView offlineDownloadModeDescription, @NonNull TextView offlineDownloadModeTitle,
      @NonNull MultiToggle offlineDownloadModeToggle, @NonNull TextView privacyPolicyConsentTitle,
      @NonNull FrameLayout purchasesCardView, @NonNull TextView purchasesTitle,
      @NonNull Button pushNotificationSettingsButton,
      @NonNull FrameLayout pushNotificationSettingsButtonCard,
      @NonNull TextView pushNotificationSettingsTitle, @NonNull Button restoreButton,
      @NonNull Button sendDebugInfoButton,
      @NonNull FrameLayout settingsAlphaBuildUtilsContainer,
      @NonNull LinearLayout settingsCardContainer,
      @NonNull FrameLayout settingsPrivacyPolicyConsentContainer, @NonNull Button signInButton,
      @NonNull FrameLayout signInCardView, @NonNull TextView signInTitle,
      @NonNull Button signOutButton, @NonNull Button switchAccountButton,
      @NonNull TextView zoomLevelDescription, @NonNull FrameLayout zoomLevelSelection,
      @NonNull TextView zoomLevelTitle, @NonNull MultiToggle zoomLevelToggle) {
    // The assignments mirror the parameter list one to one. Adding a view means adding a field, a
    // parameter, an assignment, a lookup in bind and an argument at the constructor call. If two
    // neighbouring arguments of the same type are swapped, the code still compiles but each field
    // points at the other's view.
    this.rootView = rootView;
    this.accountCardView = accountCardView;
    this.accountTitle = accountTitle;
    this.alphaBuildUtilsTitle = alphaBuildUtilsTitle;
    this.appVersionTextView = appVersionTextView;
    this.changePrivacyPolicyConsentButton = changePrivacyPolicyConsentButton;
    this.dataStorageDescription = dataStorageDescription;
    this.dataStorageSelection = dataStorageSelection;
    this.dataStorageTitle = dataStorageTitle;
    this.dataStorageToggle = dataStorageToggle;
    this.deleteAccountButton = deleteAccountButton;
    this.mSettingsCloseButton = mSettingsCloseButton;
    this.mSettingsScrollView = mSettingsScrollView;
    this.mSettingsToolbar = mSettingsToolbar;
    this.offlineDownloadMode = offlineDownloadMode;
    this.offlineDownloadModeDescription = offlineDownloadModeDescription;
    this.offlineDownloadModeTitle = offlineDownloadModeTitle;
    this.offlineDownloadModeToggle = offlineDownloadModeToggle;
    this.privacyPolicyConsentTitle = privacyPolicyConsentTitle;
    this.purchasesCardView = purchasesCardView;
    this.purchasesTitle = purchasesTitle;
    this.pushNotificationSettingsButton = pushNotificationSettingsButton;
    this.pushNotificationSettingsButtonCard = pushNotificationSettingsButtonCard;
    this.pushNotificationSettingsTitle = pushNotificationSettingsTitle;
    this.restoreButton = restoreButton;
    this.sendDebugInfoButton = sendDebugInfoButton;
    this.settingsAlphaBuildUtilsContainer = settingsAlphaBuildUtilsContainer;
    this.settingsCardContainer = settingsCardContainer;
    this.settingsPrivacyPolicyConsentContainer = settingsPrivacyPolicyConsentContainer;
    this.signInButton = signInButton;
    this.signInCardView = signInCardView;
    this.signInTitle = signInTitle;
    this.signOutButton = signOutButton;
    this.switchAccountButton = switchAccountButton;
    this.zoomLevelDescription = zoomLevelDescription;
    this.zoomLevelSelection = zoomLevelSelection;
    this.zoomLevelTitle = zoomLevelTitle;
    this.zoomLevelToggle = zoomLevelToggle;
  }

  /**
   * Returns the same view object that was given to bind, narrowed to LinearLayout from the View
   * type in the interface.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, so the root gets no layout params from a
   * parent and the caller must add it to a container itself.
   */
  @NonNull
  public static MFragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because parent.addView is called on it;
   * a null parent with true fails with a NullPointerException before bind runs.
   */
  @NonNull
  public static MFragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because LayoutInflater.inflate returns the parent
    // rather than the new view when attachToRoot is true; passing the parent still lets the root
    // take layout params built for the parent's type.
    View root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
    // Attaching by hand after inflation keeps root pointing at the inflated layout, which is what
    // bind needs as its root.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a child is missing, bind throws here, and by then the root may already have been added to
    // parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree holds the settings layout's ids, not only one from inflate; the
   * cast of rootView to LinearLayout happens only after all 37 lookups succeed, so a root of
   * another class fails with a ClassCastException, not the missing-view error.
   */
  @NonNull
  public static MFragmentSettingsPageBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The labeled block lets each failed lookup jump with break straight to the throw after the
    // block, while a run with no break leaves through the return at its end; id is reassigned
    // before each lookup, so at the throw it holds the id that just failed.
    missingId: {
      // Lookups run in alphabetical id order. If both restore_button and zoom_level_title are
      // absent, the check for restore_button comes first and the error names it alone.
      id = R.id.account_card_view;
      // ViewBindings.findChildViewById returns null when no view with this id is found under
      // rootView, and its generic return type lets the result be assigned straight to the field's
      // class.
      FrameLayout accountCardView = ViewBindings.findChildViewById(rootView, id);
      if (accountCardView == null) {
        break missingId;
      }

      id = R.id.account_title;
      TextView accountTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountTitle == null) {
        break missingId;
      }

      id = R.id.alpha_build_utils_title;
      TextView alphaBuildUtilsTitle = ViewBindings.findChildViewById(rootView, id);
      if (alphaBuildUtilsTitle == null) {
        break missingId;
      }

      id = R.id.app_version_text_view;
      TextView appVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (appVersionTextView == null) {
        break missingId;
      }

      id = R.id.change_privacy_policy_consent_button;
      Button changePrivacyPolicyConsentButton = ViewBindings.findChildViewById(rootView, id);
      if (changePrivacyPolicyConsentButton == null) {
        break missingId;
      }

      id = R.id.data_storage_description;
      TextView dataStorageDescription = ViewBindings.findChildViewById(rootView, id);
      if (dataStorageDescription == null) {
        break missingId;
      }

      id = R.id.data_storage_selection;
      FrameLayout dataStorageSelection = ViewBindings.findChildViewById(rootView, id);
      if (dataStorageSelection == null) {
        break missingId;
      }

      id = R.id.data_storage_title;
      TextView dataStorageTitle = ViewBindings.findChildViewById(rootView, id);
      if (dataStorageTitle == null) {
        break missingId;
      }

      id = R.id.data_storage_toggle;
      // As with the other typed lookups, a view under data_storage_toggle that is not a
      // MultiToggle throws a ClassCastException at this assignment instead of taking the null
      // branch.
      MultiToggle dataStorageToggle = ViewBindings.findChildViewById(rootView, id);
      if (dataStorageToggle == null) {
        break missingId;
      }

      id = R.id.delete_account_button;
      Button deleteAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccountButton == null) {
        break missingId;
      }

      id = R.id.m_settings_close_button;
      Button mSettingsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mSettingsCloseButton == null) {
        break missingId;
      }

      id = R.id.m_settings_scroll_view;
      NestedScrollView mSettingsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mSettingsScrollView == null) {
        break missingId;
      }

      id = R.id.m_settings_toolbar;
      LinearLayout mSettingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mSettingsToolbar == null) {
        break missingId;
      }

      id = R.id.offline_download_mode;
      FrameLayout offlineDownloadMode = ViewBindings.findChildViewById(rootView, id);
      if (offlineDownloadMode == null) {
        break missingId;
      }

      id = R.id.offline_download_mode_description;
      TextView offlineDownloadModeDescription = ViewBindings.findChildViewById(rootView, id);
      if (offlineDownloadModeDescription == null) {
        break missingId;
      }

      id = R.id.offline_download_mode_title;
      TextView offlineDownloadModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineDownloadModeTitle == null) {
        break missingId;
      }

      id = R.id.offline_download_mode_toggle;
      MultiToggle offlineDownloadModeToggle = ViewBindings.findChildViewById(rootView, id);
      if (offlineDownloadModeToggle == null) {
        break missingId;
      }

      id = R.id.privacy_policy_consent_title;
      TextView privacyPolicyConsentTitle = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyConsentTitle == null) {
        break missingId;
      }

      id = R.id.purchases_card_view;
      FrameLayout purchasesCardView = ViewBindings.findChildViewById(rootView, id);
      if (purchasesCardView == null) {
        break missingId;
      }

      id = R.id.purchases_title;
      TextView purchasesTitle = ViewBindings.findChildViewById(rootView, id);
      if (purchasesTitle == null) {
        break missingId;
      }

      id = R.id.push_notification_settings_button;
      Button pushNotificationSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationSettingsButton == null) {
        break missingId;
      }

      id = R.id.push_notification_settings_button_card;
      FrameLayout pushNotificationSettingsButtonCard = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationSettingsButtonCard == null) {
        break missingId;
      }

      id = R.id.push_notification_settings_title;
      TextView pushNotificationSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationSettingsTitle == null) {
        break missingId;
      }

      id = R.id.restore_button;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.send_debug_info_button;
      Button sendDebugInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (sendDebugInfoButton == null) {
        break missingId;
      }

      id = R.id.settings_alpha_build_utils_container;
      FrameLayout settingsAlphaBuildUtilsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsAlphaBuildUtilsContainer == null) {
        break missingId;
      }

      id = R.id.settings_card_container;
      LinearLayout settingsCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsCardContainer == null) {
        break missingId;
      }

      id = R.id.settings_privacy_policy_consent_container;
      FrameLayout settingsPrivacyPolicyConsentContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacyPolicyConsentContainer == null) {
        break missingId;
      }

      id = R.id.sign_in_button;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.sign_in_card_view;
      FrameLayout signInCardView = ViewBindings.findChildViewById(rootView, id);
      if (signInCardView == null) {
        break missingId;
      }

      id = R.id.sign_in_title;
      TextView signInTitle = ViewBindings.findChildViewById(rootView, id);
      if (signInTitle == null) {
        break missingId;
      }

      id = R.id.sign_out_button;
      Button signOutButton = ViewBindings.findChildViewById(rootView, id);
      if (signOutButton == null) {
        break missingId;
      }

      id = R.id.switch_account_button;
      Button switchAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (switchAccountButton == null) {
        break missingId;
      }

      id = R.id.zoom_level_description;
      TextView zoomLevelDescription = ViewBindings.findChildViewById(rootView, id);
      if (zoomLevelDescription == null) {
        break missingId;
      }

      id = R.id.zoom_level_selection;
      FrameLayout zoomLevelSelection = ViewBindings.findChildViewById(rootView, id);
      if (zoomLevelSelection == null) {
        break missingId;
      }

      id = R.id.zoom_level_title;
      TextView zoomLevelTitle = ViewBindings.findChildViewById(rootView, id);
      if (zoomLevelTitle == null) {
        break missingId;
      }

      // This is the last of the 37 checks; reaching the return below means every earlier lookup
      // returned a view.
      id = R.id.zoom_level_toggle;
      MultiToggle zoomLevelToggle = ViewBindings.findChildViewById(rootView, id);
      if (zoomLevelToggle == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout, the same root type that
      // getRoot and the constructor use.
      return new MFragmentSettingsPageBinding((LinearLayout) rootView, accountCardView,
          accountTitle, alphaBuildUtilsTitle, appVersionTextView, changePrivacyPolicyConsentButton,
          dataStorageDescription, dataStorageSelection, dataStorageTitle, dataStorageToggle,
          deleteAccountButton, mSettingsCloseButton, mSettingsScrollView, mSettingsToolbar,
          offlineDownloadMode, offlineDownloadModeDescription, offlineDownloadModeTitle,
          offlineDownloadModeToggle, privacyPolicyConsentTitle, purchasesCardView, purchasesTitle,
          pushNotificationSettingsButton, pushNotificationSettingsButtonCard,
          pushNotificationSettingsTitle, restoreButton, sendDebugInfoButton,
          settingsAlphaBuildUtilsContainer, settingsCardContainer,
          settingsPrivacyPolicyConsentContainer, signInButton, signInCardView, signInTitle,
          signOutButton, switchAccountButton, zoomLevelDescription, zoomLevelSelection,
          zoomLevelTitle, zoomLevelToggle);
    }
    // getResourceName gives the full resource name in package:type/entry form, so a missing
    // zoom_level_toggle is reported by a name ending in id/zoom_level_toggle rather than by a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers need no throws clause; code that must cope with a
    // layout lacking some of these views has to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
