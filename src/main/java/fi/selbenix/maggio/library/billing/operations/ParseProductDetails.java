/*
 * Converts a billing library product-details query result into the app's product list, returning
 * null when the response code is not OK.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.SkuDetails;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

public class ParseProductDetails
{
    public static ArrayList<InAppBillingProduct> parseProductResult(int responseCode, List<SkuDetails> skuDetailsList)
    {
        if(responseCode != BillingResponseCode.OK) {
            return null;
        }

        ArrayList<InAppBillingProduct> products = new ArrayList<>();
        // One bad entry discards the whole list: the catch returns null rather than skipping that
        // product.
        try {
            for (SkuDetails skuDetails : skuDetailsList) {
                final InAppBillingProduct product = new InAppBillingProduct(skuDetails);
                products.add(product);
            }
        } catch (Exception e) {
            Log.error(e);
            return null;
        }

        return products;
    }
}
