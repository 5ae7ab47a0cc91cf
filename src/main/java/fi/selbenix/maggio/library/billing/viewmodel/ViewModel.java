/*
 * Turns PurchaseManager callbacks into screen-level events for a UI listener. On construction it
 * queues a sign-in button (only when login is shown) and a restore button. It then waits for the
 * single-product and subscription-product updates and turns each received product into a button.
 * Once neither update is pending and no fatal error has occurred, it posts the initial layout with
 * all buttons in that order and clears the busy indicator. Purchase and restore callbacks map to
 * busy toggles, redirects, errors or alerts, and a few callbacks do nothing.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ViewModel implements PurchaseManager.Events {
    public enum FailureReason {
        PURCHASE, RESTORE, PRODUCT_INFO_RETRIEVAL
    }

    public interface Events {
        void onBusy(boolean isBusy);

        void onFatalError(FailureReason reason, String errorMessage);
        void onNonFatalError(FailureReason reason, String errorMessage);
        void onAlert(FailureReason reason, String errorMessage);

        // Called once the product updates have finished and the initial setup is done
        void onInitialLayout(String title, String issueDescription,
                             String purchaseDescription, List<ButtonViewModel> buttons);

        void onPurchase(String srRedirectUrl);
        void onRestore(String srRedirectUrl);
    }

    /**
     * Shared list that receives sign-in, restore, single and subscription buttons in that order.
     * The same list instance is handed to onInitialLayout.
     */
    private final List<ButtonViewModel> mButtons = new ArrayList<>();

    private final StringProvider mStringProvider;
    private final Events mEvents;
    private final boolean mDisplayLogin;

    private boolean mSingleProductUpdating;
    private boolean mSubscriptionProductsUpdating;
    /**
     * Once set, this flag is never cleared, so the initial layout is never posted for this
     * instance.
     */
    private boolean mFatalErrorDuringUpdate;
    /**
     * Both result lists stay null until their product result arrives. postInitialLayout skips a
     * null list.
     */
    private List<ButtonViewModel> mSingleButtons;
    private List<ButtonViewModel> mSubscriptionButtons;

    public ViewModel(StringProvider stringProvider, boolean displayLogin, Events events) {
        mStringProvider = stringProvider;
        mEvents = events;
        mDisplayLogin = displayLogin;
        createInitialButtons(stringProvider, displayLogin);
    }

    /**
     * The layout is posted only when both flags are false at this moment. For both product groups
     * to appear, both updating callbacks must therefore arrive before either result does.
     */
    private void checkUpdatingState() {
        if (mFatalErrorDuringUpdate) {
            return;
        }

        if (!mSingleProductUpdating && !mSubscriptionProductsUpdating) {
            postInitialLayout();
        }
    }

    private void createInitialButtons(StringProvider stringProvider, boolean displayLogin) {
        if (displayLogin) {
            mButtons.add(new ButtonViewModel(stringProvider.getSignInButtonTitle(), null,
                    ButtonViewModel.TYPE_SIGN_IN));
        }
        mButtons.add(new ButtonViewModel(stringProvider.getRestoreButtonTitle(), null,
                ButtonViewModel.TYPE_RESTORE));
    }

    /**
     * The product buttons are appended after the sign-in and restore buttons added by the
     * constructor.
     */
    private void postInitialLayout() {
        if (mSingleButtons != null) {
            mButtons.addAll(mSingleButtons);
        }
        if (mSubscriptionButtons != null) {
            mButtons.addAll(mSubscriptionButtons);
        }
        mEvents.onInitialLayout(mStringProvider.getTitle(), mStringProvider.getIssueDrescription(),
                mStringProvider.getPurchasesDescription(), mButtons);
        mEvents.onBusy(false);
    }

    @Override
    public void onDistRestore(String srRedirectUrl) {
        // Busy is cleared before the redirect so the listener sees an idle screen when it handles
        // the URL.
        mEvents.onBusy(false);
        mEvents.onRestore(srRedirectUrl);
    }

    @Override
    public void onDistRestoreFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(FailureReason.RESTORE, mStringProvider.getRestoreFailed());
    }

    @Override
    public void onDistRestoreStarted() {
        mEvents.onBusy(true);
    }

    @Override
    public void onPurchaseCanceled() {
        // Cancellation only records an analytics event. It neither changes the busy state nor
        // notifies the listener.
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Cancelled"));
    }

    @Override
    public void onPurchaseCompleted(InAppPurchaseDescriptions descriptions) {
    }

    @Override
    public void onPurchaseFailed() {
    }

    @Override
    public void onPurchaseProcessedForDist(String srRedirectUrl) {
        mEvents.onPurchase(srRedirectUrl);
    }

    @Override
    public void onPurchaseProcessingFailed() {
        mEvents.onNonFatalError(FailureReason.PURCHASE, mStringProvider.getPurchaseProcessingFailed());
    }

    @Override
    public void onPurchaseStarted() {
        // onStartPurchase raised the busy indicator, and it is lowered here once the purchase flow
        // has begun.
        mEvents.onBusy(false);
    }

    @Override
    public void onRestoreFailed() {
    }

    @Override
    public void onRestoreStarted() {
    }

    @Override
    public void onRestoreCompleted(InAppPurchaseDescriptions descriptions) {
    }

    @Override
    public void onSingleProductsFailed() {
        mSingleProductUpdating = false;
        // Setting this before notifying makes any later checkUpdatingState call return early, even
        // after the other update finishes.
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL,
                mStringProvider.getSingleProductUpdateFailed());
    }

    @Override
    public void onSingleProductsReceived(List<InAppBillingProduct> products) {
        mSingleButtons = new ArrayList<>();

        if (products.size() > 0) {
            for (InAppBillingProduct product : products) {
                String buttonName = mStringProvider.getSinglePurchaseButtonTitle(product);
                mSingleButtons.add(new ButtonViewModel(buttonName, product, ButtonViewModel.TYPE_SINGLE));
            }
        } else {
            // Without login, having no products at all is a fatal error.
            if (mDisplayLogin) {
                mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL,
                        mStringProvider.getSingleProductUpdateFailed());
            } else {
                onSingleProductsFailed();
            }
        }
        mSingleProductUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSingleProductsUpdating() {
        mSingleProductUpdating = true;
        // Only the first of the two updates to start raises busy, which avoids a second
        // notification.
        if (!mSubscriptionProductsUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onStartPurchase(InAppBillingProduct product) {
        mEvents.onBusy(true);
    }

    @Override
    public void onStartPurchaseFailed() {
        mEvents.onBusy(false);
        // A start failure is shown as an alert, not as a fatal or non-fatal error.
        mEvents.onAlert(FailureReason.PURCHASE, mStringProvider.getStartPurchaseFailed());
    }

    @Override
    public void onSubscriptionProducts(ArrayList<InAppBillingProduct> products) {
        mSubscriptionButtons = new ArrayList<>();

        if (products.size() > 0) {
            for (InAppBillingProduct product : products) {
                String buttonName = mStringProvider.getSubscriptionProductButtonTitle(product);
                mSubscriptionButtons.add(new ButtonViewModel(buttonName, product,
                        ButtonViewModel.TYPE_SUBSCRIPTION));
            }
        } else {
            // Without login, having no products at all is a fatal error.
            if (mDisplayLogin) {
                mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL,
                        mStringProvider.getSubscriptionProductUpdateFailed());
            } else {
                onSubscriptionProductsFailed();
            }
        }
        mSubscriptionProductsUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSubscriptionProductsFailed() {
        mSubscriptionProductsUpdating = false;
        mFatalErrorDuringUpdate = true;
        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL,
                mStringProvider.getSubscriptionProductUpdateFailed());
    }

    @Override
    public void onSubscriptionProductsUpdating() {
        mSubscriptionProductsUpdating = true;
        if (!mSingleProductUpdating) {
            mEvents.onBusy(true);
        }
    }
}
