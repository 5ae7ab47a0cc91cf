/*
 * Wraps one Play Billing client for the library. The constructor builds the client with pending
 * purchases enabled, routes purchase updates to the caller's listener, and starts the connection,
 * posting the connection listener to the UI executor once setup finishes. Each public operation
 * checks that the client is still held, then passes it, with the caller's arguments and result
 * callback, to a static helper in the operations package. After dispose the reference is null, so
 * every later operation only logs a warning and returns (startPurchase returns false).
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceConnector {
    public static final String TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static final String TYPE_SUBS = BillingClient.SkuType.SUBS;

    public static final String DIST_KEY_SINGLES = "singles";
    public static final String DIST_KEY_SUBSCRIPTIONS = "subscriptions";

    /**
     * Maps a billing type to its distribution key: TYPE_INAPP gives "singles", TYPE_SUBS gives
     * "subscriptions", and any other string gives null after a warning. A null type throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static String getDistKeyForType(final String type) {
        final String result;

        switch (type) {
            case TYPE_INAPP:
                result = DIST_KEY_SINGLES;
                break;

            case TYPE_SUBS:
                result = DIST_KEY_SUBSCRIPTIONS;
                break;

            default:
                result = null;
                Log.warn("Unknown type: " + type);
                break;
        }
        return result;
    }

    public interface ServiceConnectionListener {
        void onServiceConnected();
    }

    public static final int API_VERSION = 3;

    public final static int REQUEST_INAPP_BILLING_PURCHASE = 5124;

    /**
     * Held from construction until dispose and null afterwards; every operation method checks it
     * before use.
     */
    private BillingClient mBillingClient;

    public BillingServiceConnector(final Context context,
            final PurchasesUpdatedListener purchasesUpdatedListener,
            final ServiceConnectionListener serviceConnectionListener) {
        // Both checks run before the client is built, so an invalid argument never starts a
        // connection.
        if (null == context) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (null == purchasesUpdatedListener) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }

        // Purchase updates from the billing client go straight to the caller's listener rather
        // than being handled in this class.
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener(purchasesUpdatedListener).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.debug("");
                // The listener is posted to the UI executor rather than called inside the billing
                // callback; billingResult is not inspected here.
                ExecutorPool.INSTANCE.getUiExecutor()
                        .execute(serviceConnectionListener::onServiceConnected);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged: no reconnect is attempted, and mBillingClient stays
                // non-null, so operations still pass the guard.
                Log.debug("");
            }
        });
    }

    /**
     * Ends the connection and clears the client. A second call finds null and only clears the
     * field again.
     */
    public void dispose() {
        if (null != mBillingClient) {
            mBillingClient.endConnection();
        }

        mBillingClient = null;
    }

    public void fetchAllPurchases(final FetchAllPurchasesResult result) {
        // When disposed, the result callback is never invoked, so a caller waiting on it gets no
        // reply; the same holds for the other void operations below.
        if (null == mBillingClient) {
            Log.warn("Billing service not active.");
            return;
        }

        FetchAllPurchases.fetchAllPurchases(mBillingClient, result);
    }

    public void processPurchaseForDist(final InAppBillingProduct product,
            final BillingResult billingResult, final List<Purchase> purchases,
            final DistProcessPurchaseResult result) {
        if (null == mBillingClient) {
            Log.warn("Billing service not active.");
            return;
        }

        ProcessPurchase.processPurchaseForDist(mBillingClient, product, billingResult, purchases,
                result);
    }

    public void restorePurchasesForDist(
            final RestorePurchases.RestorePurchasesResult result) {
        if (null == mBillingClient) {
            Log.warn("Billing service not active.");
            return;
        }

        RestorePurchases.restorePurchasesForDist(mBillingClient, result);
    }

    /**
     * Returns false without launching anything once disposed; otherwise returns whatever
     * StartPurchase reports.
     */
    public boolean startPurchase(final Activity activity, final InAppBillingProduct skuToPurchase) {
        if (null == mBillingClient) {
            Log.warn("Billing service not active.");
            return false;
        }

        return StartPurchase.startPurchase(mBillingClient, activity, skuToPurchase);
    }

    public void updateProductDetails(final String type, final ArrayList<String> skuIds,
            final ProductDetails.UpdateProductsResult result) {
        if (null == mBillingClient) {
            Log.warn("Billing service not active.");
            return;
        }

        ProductDetails.updateProductDetails(mBillingClient, type, skuIds, result);
    }

    public void updateSingleProductDetails(final String type, final String skuId,
            final ProductDetails.UpdateProductsResult result) {
        if (null == mBillingClient) {
            Log.warn("Billing service not active.");
            return;
        }

        ProductDetails.updateSingleProductDetails(mBillingClient, type, skuId, result);
    }
}
