/*
 * Wraps a BillingServiceConnector to start purchases, restore them and load product details, and
 * turns each outcome into calls on an Events receiver. The constructor routes the connector's
 * purchase updates to processPurchase. It routes the connector's ready callback to loading in-app
 * and subscription product details, and then to the optional Listener. purchase records the
 * product as the active purchase. A later update is acted on only when it matches that product,
 * or, without isDist, when it fails with no purchases; the active purchase is then cleared. After
 * dispose, the public methods return early or have their events dropped by postEvent.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

@SuppressWarnings("ArrayToString")
public class PurchaseManager {
  private BillingServiceConnector mBillingServiceConnector;

  private Activity mActivity;
  private Events mEvents;
  /**
   * Set only after startPurchase succeeds, and cleared once a matching or failed update has been
   * handled.
   */
  private InAppBillingProduct mActivePurchase;
  private final String mSingleProductIdentifier;
  private final String mBundleProductIdentifier;
  private final String[] mSubscriptionProductIdentifiers;

  public PurchaseManager(
      Activity activity,
      String singleProductIdentifier,
      String bundleProductIdentifier,
      String[] subscriptionProductIdentifiers,
      Events events,
      boolean isDist) {
    // Same as the full constructor, but with no Listener to notify when the connector is ready.
    this(
        activity,
        singleProductIdentifier,
        bundleProductIdentifier,
        subscriptionProductIdentifiers,
        events,
        isDist,
        null);
  }

  public PurchaseManager(
      Activity activity,
      String singleProductIdentifier,
      String bundleProductIdentifier,
      String[] subscriptionProductIdentifiers,
      Events events,
      boolean isDist,
      @Nullable Listener listener) {
    mActivity = activity;
    mSingleProductIdentifier = singleProductIdentifier;
    mBundleProductIdentifier = bundleProductIdentifier;
    mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;

    mEvents = events;
    mBillingServiceConnector =
        new BillingServiceConnector(
            activity,
            (result, purchases) -> processPurchase(result, purchases, isDist),
        () -> {
              // Runs when the connector reports it is ready. Both product requests are issued
              // before the Listener hears about it, so their updating events come first.
              updateSingleProducts();
              updateSubscriptionProducts();
              if (listener != null) {
                listener.onPurchaseManagerInitialized(this);
              }
            });
  }

  /**
   * After this call the manager cannot be reused. Each method that needs the connector returns
   * early, and postEvent discards events because mEvents is null.
   */
  public void dispose() {
    mBillingServiceConnector.dispose();
    mBillingServiceConnector = null;
    mActivity = null;
    mEvents = null;
  }

  /**
   * Returns silently after dispose. Otherwise it maps the connector's three dist outcomes onto the
   * matching Events callbacks.
   */
  public void processPurchaseForDist(
      InAppBillingProduct activePurchase, BillingResult result, List<Purchase> purchases) {
    if (mBillingServiceConnector == null) {
      return;
    }

    mBillingServiceConnector.processPurchaseForDist(
        activePurchase,
        result,
        purchases,
        new DistProcessPurchaseResult() {
          @Override
          public void purchaseCanceled() {
            postEvent(Events::onPurchaseCanceled);
          }

          @Override
          public void purchaseProcessedForDist(String details) {
            postEvent(events -> events.onPurchaseProcessedForDist(details));
          }

          @Override
          public void purchaseProcessingFailed() {
            postEvent(Events::onPurchaseProcessingFailed);
          }
        });
  }

  public void purchase(InAppBillingProduct iabProduct) {
    if (mBillingServiceConnector == null || mActivity == null) {
      return;
    }

    if (mEvents == null) {
      return;
    }

    // onStartPurchase always comes first. Only a successful start records the active purchase, so
    // a failed start leaves any previous value in place.
    mEvents.onStartPurchase(iabProduct);

    boolean succeeded = mBillingServiceConnector.startPurchase(mActivity, iabProduct);
    if (succeeded) {
      mActivePurchase = iabProduct;
      mEvents.onPurchaseStarted();
    } else {
      mEvents.onStartPurchaseFailed();
    }
  }

  /**
   * Receives every purchase update from the connector. With isDist, isPurchaseCanceled is always
   * false, so only updates matching the active purchase are handled. Updates that match nothing
   * are ignored and keep the active purchase, so a later matching update can still complete it.
   */
  private void processPurchase(BillingResult result, List<Purchase> purchases, boolean isDist) {
    // A failed result without purchases while a purchase is active is handled as well.
    boolean isPurchaseCanceled =
        mActivePurchase != null
            && purchases == null
            && !isDist
            && result.getResponseCode() != 0;

    // Example without isDist: an active purchase, null purchases and a nonzero response code go to
    // processPurchaseResult, whose pre-check then decides between canceled and failed.
    if (purchaseMatchesExpectedPurchase(purchases) || isPurchaseCanceled) {
      if (isDist) {
        processPurchaseForDist(mActivePurchase, result, purchases);
      } else {
        processPurchaseResult(result);
      }

      mActivePurchase = null;
    }
  }

  /**
   * Example: with an active identifier "a", a single purchase listing only "a" matches. A single
   * purchase listing "a" and "b", or two purchases, do not match.
   */
  private boolean purchaseMatchesExpectedPurchase(List<Purchase> purchases) {
    if (mActivePurchase == null) return false;
    if (purchases == null) return false;
    if (purchases.size() != 1) return false;

    Purchase purchase = purchases.get(0);
    // Fails fast on a null entry instead of failing later on getProducts.
    Objects.requireNonNull(purchase);

    ArrayList<String> purchaseProductIds = new ArrayList<>();
    purchaseProductIds.addAll(purchase.getProducts());

    // Only purchases of exactly one product are accepted.
    if (purchaseProductIds.size() != 1) return false;

    String purchasedProductId = purchaseProductIds.get(0);
    return purchasedProductId.equals(mActivePurchase.identifier);
  }

  private void processPurchaseResult(BillingResult result) {
    switch (ProcessPurchase.preCheckPurchaseResult(result)) {
      case OK:
      case ITEM_ALREADY_OWNED:
        // An item already owned is treated like a success: the full purchase list is fetched again
        // and reported as completed.
        fetchAllPurchases(
            new FetchAllPurchasesResult() {
              @Override
              public void fetchedSuccessfully(InAppPurchaseDescriptions descriptions) {
                postEvent(events -> events.onPurchaseCompleted(descriptions));
              }

              @Override
              public void fetchFailed() {
                postEvent(Events::onPurchaseFailed);
              }
            });
        break;

      case CANCELED:
        postEvent(Events::onPurchaseCanceled);
        break;

      default:
        postEvent(Events::onPurchaseFailed);
        break;
    }
  }

  /**
   * Returns the single id first and the bundle id second, skipping any that are null; if both are
   * null the list is empty.
   */
  private ArrayList<String> getSingleIdentifiers() {
    ArrayList<String> identifiers = new ArrayList<>();
    if (mSingleProductIdentifier != null) identifiers.add(mSingleProductIdentifier);
    if (mBundleProductIdentifier != null) identifiers.add(mBundleProductIdentifier);

    return identifiers;
  }

  private void updateSingleProducts() {
    if (mBillingServiceConnector == null) {
      return;
    }

    ArrayList<String> skuIdentifiers = getSingleIdentifiers();

    // With no ids, no request is made and no events are posted at all.
    if (skuIdentifiers.size() > 0) {
      postEvent(Events::onSingleProductsUpdating);
      mBillingServiceConnector.updateProductDetails(
          "inapp",
          skuIdentifiers,
          new ProductDetails.UpdateProductsResult() {
            @Override
            public void productUpdateFailed() {
              Log.error("Couldn't get info for product.");
              postEvent(Events::onSingleProductsFailed);
            }

            @Override
            public void productsUpdated(ArrayList<InAppBillingProduct> products) {
              // Mark the bundle product among the received products.
              for (InAppBillingProduct product : products) {
                // When the bundle id is null, equals never matches, so no product is marked.
                if (product.identifier.equals(mBundleProductIdentifier)) {
                  product.setIsBundleProduct(true);
                }
              }

              postEvent(events -> events.onSingleProductsReceived(products));
            }
          });
    }
  }

  private void updateSubscriptionProducts() {
    if (mBillingServiceConnector == null) {
      return;
    }

    // A null array skips the request and its events. An empty array still posts the updating event
    // and makes the request.
    if (mSubscriptionProductIdentifiers != null) {
      postEvent(Events::onSubscriptionProductsUpdating);
      ArrayList<String> skuIdentifiers =
          new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
      mBillingServiceConnector.updateProductDetails(
          "subs",
          skuIdentifiers,
          new ProductDetails.UpdateProductsResult() {
            @Override
            public void productUpdateFailed() {
              Log.error("Couldn't get info for subscription products.");
              postEvent(Events::onSubscriptionProductsFailed);
            }

            @Override
            public void productsUpdated(ArrayList<InAppBillingProduct> products) {
              postEvent(events -> events.onSubscriptionProducts(products));
            }
          });
    }
  }

  public void restorePurchases() {
    // The start event is posted even when the manager is disposed; in that case fetchAllPurchases
    // returns and no completion or failure follows.
    postEvent(Events::onRestoreStarted);
    fetchAllPurchases(
        new FetchAllPurchasesResult() {
          @Override
          public void fetchedSuccessfully(InAppPurchaseDescriptions descriptions) {
            postEvent(events -> events.onRestoreCompleted(descriptions));
          }

          @Override
          public void fetchFailed() {
            postEvent(Events::onRestoreFailed);
          }
        });
  }

  public void restoreForDist() {
    if (mBillingServiceConnector == null) {
      return;
    }

    postEvent(Events::onDistRestoreStarted);
    mBillingServiceConnector.restorePurchasesForDist(
        new RestorePurchases.RestorePurchasesResult() {
          @Override
          public void restoredSuccessfully(String verificationHash) {
            postEvent(events -> events.onDistRestore(verificationHash));
          }

          @Override
          public void restoreFailed() {
            postEvent(Events::onDistRestoreFailed);
          }
        });
  }

  /**
   * Returns without calling fetchResult once disposed, so callers get neither success nor failure.
   */
  private void fetchAllPurchases(FetchAllPurchasesResult fetchResult) {
    if (mBillingServiceConnector == null) {
      return;
    }

    mBillingServiceConnector.fetchAllPurchases(fetchResult);
  }

  /**
   * Drops the event when there is no receiver, which is the case after dispose.
   */
  private void postEvent(EventsRunnable r) {
    if (mEvents != null) {
      r.run(mEvents);
    }
  }

  /**
   * Lets postEvent take lambdas and method references, so the null check on the receiver lives in
   * one place.
   */
  public interface EventsRunnable {
    void run(Events e);
  }

  /**
   * purchase calls the three start callbacks directly after its own null checks; every other
   * callback goes through postEvent.
   */
  public interface Events {
    void onStartPurchase(InAppBillingProduct iabProduct);

    void onStartPurchaseFailed();

    void onPurchaseStarted();

    void onPurchaseCompleted(InAppPurchaseDescriptions purchaseDescriptions);

    void onPurchaseCanceled();

    void onPurchaseFailed();

    void onPurchaseProcessedForDist(String verificationHash);

    void onPurchaseProcessingFailed();

    void onRestoreStarted();

    void onRestoreCompleted(InAppPurchaseDescriptions purchaseDescriptions);

    void onRestoreFailed();

    void onDistRestoreStarted();

    void onDistRestore(@Nullable String verificationHash);

    void onDistRestoreFailed();

    void onSingleProductsUpdating();

    void onSingleProductsReceived(List<InAppBillingProduct> products);

    void onSingleProductsFailed();

    void onSubscriptionProductsUpdating();

    void onSubscriptionProducts(ArrayList<InAppBillingProduct> subscriptions);

    void onSubscriptionProductsFailed();
  }

  /**
   * Notified from the connector's ready callback, after both product detail requests have been
   * issued.
   */
  public interface Listener {
    void onPurchaseManagerInitialized(PurchaseManager purchaseManager);
  }
}
