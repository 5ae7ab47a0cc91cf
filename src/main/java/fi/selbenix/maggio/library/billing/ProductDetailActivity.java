/*
 * Shows the purchase options for one product and reports the outcome to the activity that started
 * it. onCreate reads product ids, texts and cover data from the launching intent. It builds a
 * ViewModel that uses this activity as its event sink, and hands that ViewModel to a
 * PurchaseManager, with isDist set, as the manager's Events receiver. The ViewModel then calls
 * back here: onInitialLayout fills in the cover, texts and buttons, onBusy swaps the content for a
 * busy overlay, and onPurchase or onRestore return the details as RESULT_OK and close the screen.
 * Button clicks go back to the PurchaseManager, which onDestroy disposes.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import fi.joroistenlehti.R;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.ui.ScaledImageUrlProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel.FailureReason;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ProductDetailActivity extends OrientationControlActivity implements ViewModel.Events {

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({PURCHASE_TYPE_PURCHASE, PURCHASE_TYPE_RESTORE})
  public @interface PurchaseType {}

  /**
   * Result-intent extra that holds one of the PURCHASE_TYPE_* values, telling the caller whether
   * the details came from a purchase or a restore.
   */
  public static final String KEY_PURCHASE_TYPE = "purchase_type";

  public static final int PURCHASE_TYPE_PURCHASE = 0;
  public static final int PURCHASE_TYPE_RESTORE = 1;

  /**
   * Result-intent extra that holds the details string passed to onPurchase or onRestore.
   */
  public static final String KEY_PURCHASE_DETAILS = "purchase_details";
  public static final int REQUEST_INAPP_BILLING_PURCHASE = 4328;
  public static final int TITLE_TEXT_SIZE_SP = 18;
  /**
   * Intent extra read in onCreate, defaulting to false, and passed straight to the ViewModel.
   */
  public static final String KEY_DISPLAY_LOGIN = "display_login";
  private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
  private PurchaseManager mPurchaseManager;

  private View mIssueView;
  private TextView mDescriptionTextView;
  private TextView mPurchasesDescriptionTextView;
  private FrameLayout mBusyView;
  private View mContainerView;
  private LinearLayout mPurchasesButtonsContainer;
  private View mSignInCardView;
  private View mPurchasesCardView;

  private UserProfile mUserProfile;
  private String mCoverURL;
  private IntSize mCoverSize;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate. The isFinishing check below stops setup when the activity is
    // already closing, so in that case no views, ViewModel or purchase manager exist, which
    // onDestroy allows for.
    ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
    super.onCreate(savedInstanceState);

    if (isFinishing()) {
      return;
    }

    setTitle(mLocaleContext.getString(R.string.ui_title_activity_store));

    setContentView(R.layout.m_activity_details);

    mUserProfile = UserProfile.newInstance(this);

    mContainerView = findViewById(R.id.container_view);
    mDescriptionTextView = findViewById(R.id.m_view_detail_description_text);
    mPurchasesDescriptionTextView = findViewById(R.id.m_view_detail_purchases_description_text);
    final FrameLayout busyView = findViewById(R.id.m_view_detail_busy_view);
    // The busy overlay consumes every touch, so while it is shown nothing underneath it can be
    // tapped.
    disableTouchesInView(busyView);

    mBusyView = busyView;
    mSignInCardView = findViewById(R.id.sign_in_card_view);
    mPurchasesCardView = findViewById(R.id.purchases_card_view);
    mPurchasesButtonsContainer = findViewById(R.id.purchases_layout);
    mIssueView = findViewById(R.id.m_issue_view);

    boolean displayLogin = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);

    String singleProductId = getIntent().getStringExtra("single_product_id");
    String bundleProductId = getIntent().getStringExtra("bundle_product");
    String[] susbscriptionProductIds = getIntent().getStringArrayExtra("subscription_product_ids");
    mCoverURL = getIntent().getStringExtra("cover_image_url");
    mCoverSize = getIntent().getParcelableExtra("cover_image_size");

    StringProvider stringProvider = createStringProvider();

    // The ViewModel gets this activity as its Events and is itself given to the PurchaseManager as
    // that manager's Events. Billing outcomes therefore flow from the manager to the ViewModel and
    // then to the callbacks below.
    ViewModel viewModel = new ViewModel(stringProvider, displayLogin, this);
    // isDist is true here, so purchase updates take the manager's dist processing path. The
    // restore button also uses restoreForDist.
    mPurchaseManager =
        new PurchaseManager(
            this,
            singleProductId,
            bundleProductId,
            susbscriptionProductIds,
            viewModel,
            true);

    final ActionBar actionBar = getSupportActionBar();
    // The theme must provide a support action bar; without one the screen fails on creation rather
    // than running unstyled.
    if (actionBar == null) {
      throw new IllegalStateException("Could not get action bar.");
    }

    ColorConfiguration cc = mUserProfile.getUIConfiguration().getColorsConfiguration();
    cc.setActionBarStyle(actionBar);
    getWindow().setStatusBarColor(cc.getColorPrimaryDark().colorForCurrentTheme(this));

    LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Displayed"));
  }

  private StringProvider createStringProvider() {
    String description = getIntent().getStringExtra("description");
    String purchasesDescription = getIntent().getStringExtra("purchases_description");
    String trialText = getIntent().getStringExtra("product_name");
    String signInText = getIntent().getStringExtra("name");
    // The products type comes from the user profile, not the intent, so it is the only
    // StringProvider input the caller cannot set.
    int activatableProductsType = mUserProfile.getProductsType();

    return new StringProvider(
        mLocaleContext,
        description,
        purchasesDescription,
        trialText,
        signInText,
        activatableProductsType);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // onCreate may have returned before the purchase manager was created
    if (mPurchaseManager != null) {
      mPurchaseManager.dispose();
    }
    LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Dismissed"));
  }

  @Override
  public void onBusy(boolean busy) {
    // While busy, the whole container is hidden rather than disabled, and the overlay takes its
    // place.
    mContainerView.setVisibility(busy ? View.GONE : View.VISIBLE);
    mBusyView.setVisibility(busy ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onPurchase(@NonNull String details) {
    finish(details, PURCHASE_TYPE_PURCHASE);
    // finish() only schedules the close, so the analytics write after it still runs.
    LibraryAnalytics.INSTANCE.write(Event.create("Purchase Successful"));
  }

  @Override
  public void onRestore(@NonNull String details) {
    finish(details, PURCHASE_TYPE_RESTORE);
    LibraryAnalytics.INSTANCE.write(Event.create("Restore Completed"));
  }

  /**
   * Reuses the launching intent as the result, so the caller gets back its own extras plus the
   * details and purchase type added here.
   */
  private void finish(String details, @PurchaseType int purchaseType) {
    Log.debug(details);

    Intent intent = getIntent();
    intent.putExtra(KEY_PURCHASE_DETAILS, details);
    intent.putExtra(KEY_PURCHASE_TYPE, purchaseType);
    setResult(Activity.RESULT_OK, intent);

    finish();
  }

  private void startSignIn() {
    // Forwards this activity's data URI to sign-in, along with a flag asking it to keep the
    // current page.
    Uri remoteUri = getIntent().getData();
    Bundle extras = new Bundle();
    extras.putBoolean("keep_current_page", true);
    ActivityHelpers.startSignInForResult(this, remoteUri, extras);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // For request code 1, only an OK result is forwarded unchanged as this activity's result and
      // the screen closes. Any other result code for it leaves the screen open. Other request
      // codes go to the superclass.
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          setResult(Activity.RESULT_OK, data);
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  private static void disableTouchesInView(View view) {
    view.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          @SuppressLint("ClickableViewAccessibility")
          public boolean onTouch(View v, MotionEvent event) {
            // Returning true marks each touch as handled, which is what blocks it from reaching
            // views behind.
            return true;
          }
        });
  }

  private void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onAlert(@NonNull FailureReason failureReason, @NonNull String description) {
    // An alert needs the neutral button to dismiss it, and the screen stays open.
    showAlert(description);
    logErrorEvent(failureReason);
  }

  @Override
  public void onNonFatalError(@NonNull FailureReason failureReason, @NonNull String description) {
    showToast(description);
    logErrorEvent(failureReason);
  }

  @Override
  public void onFatalError(@NonNull FailureReason failureReason, @NonNull String description) {
    showToast(description);
    logErrorEvent(failureReason);

    // No result is set before closing, so the caller receives the platform default result.
    finish();
  }

  private void showAlert(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
    builder.create().show();
  }

  /**
   * Only PURCHASE and RESTORE failures produce analytics events; any other reason is shown to the
   * user but not logged.
   */
  private static void logErrorEvent(FailureReason failureReason) {
    if (failureReason == FailureReason.PURCHASE) {
      LibraryAnalytics.INSTANCE.write(Event.create("Purchase Failed"));
    } else if (failureReason == FailureReason.RESTORE) {
      LibraryAnalytics.INSTANCE.write(Event.create("Restore Failed"));
    }
  }

  @Override
  public void onInitialLayout(
      String trialText,
      String signInText,
      String purchasesDescriptionText,
      @NonNull List<ButtonViewModel> buttons) {
    // The cover is only ever scaled down to the issue view's width. Example: a 540 px wide view
    // and a 1080 x 1440 cover give a factor of 0.5 and a request for 540 x 720; a 1200 px view
    // keeps 1080 x 1440. The negated comparison also treats a NaN factor as below 1. A view width
    // of 0 gives factor 0 and a 0 x 0 request.
    ImageView imageView = mIssueView.findViewById(R.id.m_image);
    float containerWidthPx = mIssueView.getWidth();
    IntSize coverSize = mCoverSize;
    float scaleFactor = containerWidthPx / coverSize.width;
    if (!(scaleFactor >= 1.0f)) {
      coverSize =
          new IntSize(
              (int) (coverSize.width * scaleFactor), (int) (coverSize.height * scaleFactor));
    }
    ScaledImageUrlProvider coverScaledUrlProvider = ScaledImageUrlProvider.INSTANCE;
    final String coverImageUrl =
        coverScaledUrlProvider.scaledImageUrl(
            mCoverURL, coverSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT, null, null);

    ImageLoading.loadImageWithPlaceholders(coverImageUrl, imageView);

    TextView txtIssueName = mIssueView.findViewById(R.id.m_name);
    txtIssueName.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);

    LinearLayout.LayoutParams params =
        (LinearLayout.LayoutParams) txtIssueName.getLayoutParams();
    // These are the same margins addPurchasesButton uses, so the title lines up with the dynamic
    // buttons.
    int hMargin = (int) getResources().getDimension(R.dimen.m_button_horizontal_margin);
    int spacing = (int) getResources().getDimension(R.dimen.m_button_vertical_spacing);
    params.setMargins(hMargin, spacing, hMargin, 0);

    // Each of the three texts is optional; a null value hides its view instead of showing an empty
    // one.
    if (trialText != null) {
      txtIssueName.setVisibility(View.VISIBLE);
      txtIssueName.setText(trialText);
    } else {
      txtIssueName.setVisibility(View.GONE);
    }

    if (signInText != null) {
      mDescriptionTextView.setVisibility(View.VISIBLE);
      mDescriptionTextView.setText(signInText);
    } else {
      mDescriptionTextView.setVisibility(View.GONE);
    }

    if (purchasesDescriptionText != null) {
      mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
      mPurchasesDescriptionTextView.setText(purchasesDescriptionText);
    } else {
      mPurchasesDescriptionTextView.setVisibility(View.GONE);
    }

    // Buttons are handled in list order, and purchase and restore buttons are added in that order.
    // configurePurchasesView may run several times, but it only sets visibility and a title, so
    // repeating it is harmless. Types outside 0 to 3 are skipped.
    for (ButtonViewModel viewModel : buttons) {
      int type = viewModel.getType();
      switch (type) {
        case 0:
          configureSignInView(viewModel);
          break;

        case 2:
        case 3:
          configurePurchasesView();
          addPurchaseButton(viewModel);
          break;

        case 1:
          configurePurchasesView();
          addRestoreButton(viewModel);
          break;

        default:
          // other button types are not shown
          break;
      }
    }
  }

  private void addPurchaseButton(ButtonViewModel buttonViewModel) {
    Button btnPurchase =  addPurchasesButton();
    // A click with a product starts the purchase through the manager, which reports progress back
    // through the ViewModel.
    btnPurchase.setText(buttonViewModel.getTitle());
    btnPurchase.setOnClickListener(
        v -> {
          // Buttons without a product do nothing
          if (buttonViewModel.getProduct() != null) {
            mPurchaseManager.purchase(buttonViewModel.getProduct());
            LibraryAnalytics.INSTANCE.write(Event.create("IAP Purchase Began"));
          }
        });
  }

  /**
   * Builds a themed button with the same margins as the title and the profile's normal button
   * style, then inserts it into the purchases container.
   */
  private Button addPurchasesButton() {
    Button btnPurchase = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    params.setMargins(
        (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
        (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
        (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
        0
    );
    params.gravity = Gravity.CENTER;
    btnPurchase.setLayoutParams(params);

    mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(
        btnPurchase,
        mUserProfile.getUIConfiguration().getButtonStyle(false));

    // Inserting at childCount - 1 places each new button before the container's last existing
    // child. If the container is empty, the index is -1 and the button is appended at the end.
    mPurchasesButtonsContainer.addView(btnPurchase, mPurchasesButtonsContainer.getChildCount() - 1);
    return btnPurchase;
  }

  private void addRestoreButton(@NonNull ButtonViewModel viewModel) {
    Button btnRestore =  addPurchasesButton();
    btnRestore.setText(viewModel.getTitle());
    btnRestore.setOnClickListener(
        v -> {
          // After dispose this call returns without doing anything, but the "Restore Began" event
          // is still written.
          mPurchaseManager.restoreForDist();
          LibraryAnalytics.INSTANCE.write(Event.create("Restore Began"));
        });
  }

  private void configureSignInView(@NonNull ButtonViewModel signInViewModel) {
    // The sign-in card stays hidden unless the button list contains a type 0 entry; its title
    // comes from the profile rather than from the view model.
    mSignInCardView.setVisibility(View.VISIBLE);
    TextView signInTitle = mSignInCardView.findViewById(R.id.sign_in_title);
    signInTitle.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
    Button btnSignIn = mSignInCardView.findViewById(R.id.sign_in_button);
    btnSignIn.setText(signInViewModel.getTitle());
    mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(btnSignIn,
        mUserProfile.getUIConfiguration().getButtonStyle(false));
    btnSignIn.setOnClickListener(v -> {
          startSignIn();
        }
    );
  }

  private void configurePurchasesView() {
    // The purchases card stays hidden unless at least one purchase or restore button exists.
    mPurchasesCardView.setVisibility(View.VISIBLE);
    TextView purchasesCardTitle = mPurchasesCardView.findViewById(R.id.purchases_title);
    purchasesCardTitle.setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
  }
}
