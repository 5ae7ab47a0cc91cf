/*
 * Binds the views of the details layout to typed fields, so callers can reach them without looking
 * each one up. inflate adds the layout's views straight into a caller-supplied parent and then
 * passes that parent to bind. bind finds thirteen child views by ID in a fixed order and builds
 * the holder only when every one is found. The holder keeps nothing but these final references, so
 * it can be used as soon as bind returns.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

import java.util.Objects;

public final class MActivityDetailsBinding {
  /**
   * Typed as plain View rather than a layout class because it is whatever view reached bind,
   * either the parent given to inflate or a caller's view. It is never cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ScrollView containerView;

  @NonNull
  public final ImageView mImage;

  @NonNull
  public final LinearLayout mIssueView;

  @NonNull
  public final TextView mName;

  @NonNull
  public final FrameLayout mViewDetailBusyView;

  @NonNull
  public final TextView mViewDetailDescriptionText;

  @NonNull
  public final TextView mViewDetailPurchasesDescriptionText;

  @NonNull
  public final FrameLayout purchasesCardView;

  @NonNull
  public final LinearLayout purchasesLayout;

  @NonNull
  public final TextView purchasesTitle;

  @NonNull
  public final Button signInButton;

  @NonNull
  public final FrameLayout signInCardView;

  @NonNull
  public final TextView signInTitle;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private MActivityDetailsBinding(@NonNull View rootView, @NonNull ScrollView containerView,
      @NonNull ImageView mImage, @NonNull LinearLayout mIssueView, @NonNull TextView mName,
      @NonNull FrameLayout mViewDetailBusyView, @NonNull TextView mViewDetailDescriptionText,
      @NonNull TextView mViewDetailPurchasesDescriptionText,
      @NonNull FrameLayout purchasesCardView, @NonNull LinearLayout purchasesLayout,
      @NonNull TextView purchasesTitle, @NonNull Button signInButton,
      @NonNull FrameLayout signInCardView, @NonNull TextView signInTitle) {
    this.rootView = rootView;
    this.containerView = containerView;
    this.mImage = mImage;
    this.mIssueView = mIssueView;
    this.mName = mName;
    this.mViewDetailBusyView = mViewDetailBusyView;
    this.mViewDetailDescriptionText = mViewDetailDescriptionText;
    this.mViewDetailPurchasesDescriptionText = mViewDetailPurchasesDescriptionText;
    this.purchasesCardView = purchasesCardView;
    this.purchasesLayout = purchasesLayout;
    this.purchasesTitle = purchasesTitle;
    this.signInButton = signInButton;
    this.signInCardView = signInCardView;
    this.signInTitle = signInTitle;
  }

  /**
   * After inflate this is the parent that received the layout's views, not a root taken from the
   * layout itself.
   */
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Unlike the inflate methods elsewhere in this package, no attach flag is offered, so the
   * layout's views always join parent.
   */
  @NonNull
  public static MActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked first so that a null parent fails here, with its name in the message, instead of the
    // layout being inflated unattached and the lookups in bind failing later.
    Objects.requireNonNull(parent, "parent");
    // The two-argument form attaches the inflated views to parent, which is what lets bind find
    // them below it.
    inflater.inflate(R.layout.m_activity_details, parent);
    return bind(parent);
  }

  @NonNull
  public static MActivityDetailsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Labeled block: each failed lookup breaks out with id still set to the missing view, which
    // skips the constructor and reaches the throw. Only a full pass returns. For example, if
    // m_name is absent, the first three lookups succeed, id becomes R.id.m_name, and the remaining
    // nine views are never searched.
    missingId: {
      id = R.id.container_view;
      ScrollView containerView = ViewBindings.findChildViewById(rootView, id);
      if (containerView == null) {
        break missingId;
      }

      id = R.id.m_image;
      ImageView mImage = ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_issue_view;
      LinearLayout mIssueView = ViewBindings.findChildViewById(rootView, id);
      if (mIssueView == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_view_detail_busy_view;
      FrameLayout mViewDetailBusyView = ViewBindings.findChildViewById(rootView, id);
      if (mViewDetailBusyView == null) {
        break missingId;
      }

      id = R.id.m_view_detail_description_text;
      TextView mViewDetailDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (mViewDetailDescriptionText == null) {
        break missingId;
      }

      id = R.id.m_view_detail_purchases_description_text;
      TextView mViewDetailPurchasesDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (mViewDetailPurchasesDescriptionText == null) {
        break missingId;
      }

      id = R.id.purchases_card_view;
      FrameLayout purchasesCardView = ViewBindings.findChildViewById(rootView, id);
      if (purchasesCardView == null) {
        break missingId;
      }

      id = R.id.purchases_layout;
      LinearLayout purchasesLayout = ViewBindings.findChildViewById(rootView, id);
      if (purchasesLayout == null) {
        break missingId;
      }

      id = R.id.purchases_title;
      TextView purchasesTitle = ViewBindings.findChildViewById(rootView, id);
      if (purchasesTitle == null) {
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

      // Reached only when all thirteen lookups returned a view.
      return new MActivityDetailsBinding(rootView, containerView, mImage, mIssueView, mName,
          mViewDetailBusyView, mViewDetailDescriptionText, mViewDetailPurchasesDescriptionText,
          purchasesCardView, purchasesLayout, purchasesTitle, signInButton, signInCardView,
          signInTitle);
    }
    // Turns the numeric ID into its full resource name (package:type/entry) so the message names
    // the view. This call itself throws if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
