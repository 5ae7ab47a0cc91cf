package fi.selbenix.maggio.library.billing.operations;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.zzak;
import com.android.billingclient.api.zzaq;
import com.android.billingclient.api.zzp;
import com.android.billingclient.api.zzv;
import com.google.android.gms.internal.play_billing.zza;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public class ProductDetails
{
    public interface UpdateProductsResult {
        void productUpdateFailed();

        void productsUpdated(@NonNull ArrayList<InAppBillingProduct> products);
    }

    private static void handleSkuDetailsResponse(final ArrayList skuIds, final UpdateProductsResult listener, BillingResult billingResult, List skuDetailsList) {
        final int responseCode = billingResult.zza;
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
        ArrayList<String> skuIdsList = new ArrayList<>(skuIds);

        if (skuType == null) {
            throw new IllegalArgumentException("SKU type must be set");
        }

        SkuDetailsResponseListener skuDetailsResponseListener = (responseCode, skuDetailsList) -> handleSkuDetailsResponse(skuIds, listener, responseCode, skuDetailsList);

        BillingClientImpl implementation = (BillingClientImpl) billingClient;
        if (!implementation.isReady()) {
            skuDetailsResponseListener.onSkuDetailsResponse(zzak.zzq, null);
        }
        else if (TextUtils.isEmpty(skuType)) {
            zza.zzk("BillingClient", "Please fix the input params. SKU type can't be empty.");
            skuDetailsResponseListener.onSkuDetailsResponse(zzak.zzg, null);
        }
        else {
            final ArrayList skuIdsListWrapper = new ArrayList();
            final ArrayList skuType1 = (ArrayList) skuIdsList;
            final int itemIndex = skuType1.size();

            for (int i = 0; i < itemIndex; ++i) {
                String skuId = (String) skuType1.get(i);
                if (TextUtils.isEmpty(skuId)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }

                skuIdsListWrapper.add(new zzaq(skuId));
            }

            Future future = implementation.zzH(new zzp(implementation, skuType, skuIdsListWrapper, skuDetailsResponseListener), 30000L, new zzv(skuDetailsResponseListener), implementation.zzD());
            if (future == null) {
                skuDetailsResponseListener.onSkuDetailsResponse(implementation.zzF(), null);
            }
        }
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
