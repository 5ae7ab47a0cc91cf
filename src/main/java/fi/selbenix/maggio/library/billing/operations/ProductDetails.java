/*
 * Queries product details from the billing client and hands the result to a caller's listener.
 * updateProductDetails, or updateSingleProductDetails for one id, starts the asynchronous query.
 * Its callback goes through handleSkuDetailsResponse, which parses the details, reorders them to
 * match the requested ids and then posts either productsUpdated or productUpdateFailed. Both
 * outcomes are delivered through the UI executor, so listeners run there rather than on the
 * billing callback thread.
 */
package fi.selbenix.maggio.library.billing.operations;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ProductDetails
{
    public interface UpdateProductsResult {
        void productUpdateFailed();

        void productsUpdated(@NonNull ArrayList<InAppBillingProduct> products);
    }

    /**
     * A null list and a null parse result both count as failure. On success the products are
     * reordered by the id list captured when the query was started.
     */
    private static void handleSkuDetailsResponse(final ArrayList skuIds, final UpdateProductsResult listener, BillingResult billingResult, List skuDetailsList) {
        final int responseCode = billingResult.getResponseCode();
        if (skuDetailsList != null) {
            ArrayList<InAppBillingProduct> newProducts = ParseProductDetails.parseProductResult(responseCode, skuDetailsList);

            if (newProducts != null) {
                ArrayList<InAppBillingProduct> products = sortProducts(skuIds, newProducts);
                postSuccess(listener, products);
            } else {
                postFailure(listener);
            }
        } else {
            postFailure(listener);
        }
    }

    /**
     * Orders products by the requested id list, taking the first product whose identifier matches
     * each id. Products with no matching id are dropped, and a repeated id adds its product again.
     * Example: ids [a, b] with products [b, a, c] gives [a, b].
     */
    private static ArrayList<InAppBillingProduct> sortProducts(final ArrayList<String> skuIds, final ArrayList<InAppBillingProduct> products)
    {
        final ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();
        for (String skuId :
            skuIds) {
            for (InAppBillingProduct product :
                products) {
                if (skuId.equals(product.identifier)) {
                    sortedProducts.add(product);
                    break;
                }
            }
        }
        return sortedProducts;
    }

    public static void updateProductDetails(final BillingClient billingClient, final String skuType, final ArrayList<String> skuIds, final UpdateProductsResult listener)
    {
        Log.debug("Updating products:");
        for (String skuId : skuIds) {
            Log.debug(skuId);
        }
        // The query gets its own copy, while the response callback orders results by the caller's
        // original list.
        ArrayList<String> skuIdsList = new ArrayList<>(skuIds);

        // The ids are logged before this check, so a null type still produces the debug lines
        // before throwing.
        if (skuType == null) {
            throw new IllegalArgumentException("SKU type must be set");
        }

        SkuDetailsResponseListener skuDetailsResponseListener = (responseCode, skuDetailsList) -> handleSkuDetailsResponse(skuIds, listener, responseCode, skuDetailsList);

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuIdsList).build();
        billingClient.querySkuDetailsAsync(params, skuDetailsResponseListener);
    }

    public static void updateSingleProductDetails(final BillingClient billingClient, final String skuType, final String skuId, final UpdateProductsResult listener)
    {
        ArrayList<String> skuIds = new ArrayList<>();
        skuIds.add(skuId);
        updateProductDetails(billingClient, skuType, skuIds, listener);
    }

    private static void notifyProductsUpdated(UpdateProductsResult listener, ArrayList products)
    {
        listener.productsUpdated(products);
    }

    private static void postFailure(@NonNull final UpdateProductsResult listener)
    {
        Executor executor = ExecutorPool.INSTANCE.getUiExecutor();
        executor.execute(listener::productUpdateFailed);
    }

    private static void postSuccess(@NonNull final UpdateProductsResult listener, @NonNull final ArrayList<InAppBillingProduct> products)
    {
        Executor executor = ExecutorPool.INSTANCE.getUiExecutor();
        executor.execute(() -> notifyProductsUpdated(listener, products));
    }
}
