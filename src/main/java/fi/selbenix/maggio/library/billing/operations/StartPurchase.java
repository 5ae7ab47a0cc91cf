/*
 * Starts the billing purchase screen for one product using its stored SKU details. It returns true
 * only when the billing client reports OK for the launch; the outcome of the purchase itself is
 * not part of this result.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

public class StartPurchase
{
    public static boolean startPurchase(final BillingClient billingClient, final Activity activity, final InAppBillingProduct product)
    {
        BillingFlowParams purchaseParams = BillingFlowParams
            .newBuilder()
            .setSkuDetails(product.skuDetails)
            .build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
