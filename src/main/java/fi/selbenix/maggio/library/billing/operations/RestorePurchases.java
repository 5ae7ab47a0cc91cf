/*
 * Gathers the user's owned purchases for both one-time products and subscriptions and reports them
 * to a listener as one JSON string. Each product type is queried through its own Single built by
 * getPurchases. The two results are joined by combinePurchases, and the outcome is observed on the
 * UI executor before notifyRestoreResult picks the success or failure callback.
 */
package fi.selbenix.maggio.library.billing.operations;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleEmitter;
import fi.selbenix.rxjava.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestorePurchases
{
    public interface RestorePurchasesResult {
        void restoredSuccessfully(@NonNull final String json);
        void restoreFailed();
    }

    private static void queryPurchases(final BillingClient billingClient, final String skuType, SingleEmitter emitter) throws Exception
    {
        JSONArray purchases = new JSONArray();
        // Any response other than OK fails this Single. Otherwise each purchase's original JSON is
        // parsed into an object and the collected array is emitted, and a parse error is also
        // emitted as a failure.
        billingClient.queryPurchasesAsync(skuType, (responseCode, purchasesList) -> {
            if (responseCode.getResponseCode() != BillingResponseCode.OK) {
                emitter.onError(new Exception("Could not get purchases for type: " + skuType));
                return;
            }

            try {
                for (final Purchase purchase : purchasesList) {
                    String zza = purchase.getOriginalJson();
                    purchases.put(new JSONObject(zza));
                }
                emitter.onSuccess(purchases);
            }
            catch(Exception e) {
                emitter.onError(e);
            }
        });
    }

    private static String combinePurchases(JSONArray singles, JSONArray subscriptions) throws Exception
    {
        // With no purchases of either kind the result is an empty string, which is not null and so
        // still reaches restoredSuccessfully. Otherwise it has the shape {"singles": [...],
        // "subscriptions": [...]}.
        if (singles.length() <= 0 && subscriptions.length() <= 0) {
            return "";
        }

        JSONObject root = new JSONObject();
        root.put("singles", singles);
        root.put("subscriptions", subscriptions);

        return root.toString();
    }

    private static void notifyRestoreResult(RestorePurchasesResult listener, String json, Throwable e) throws Exception
    {
        // A null JSON string leads to restoreFailed; the throwable itself is not passed on to the
        // listener.
        if (json != null) {
            listener.restoredSuccessfully(json);
        } else {
            listener.restoreFailed();
        }
    }

    public static void restorePurchasesForDist(final BillingClient billingClient, final RestorePurchasesResult listener)
    {
        Single.zip(
            getPurchases(billingClient, BillingClient.SkuType.INAPP),
            getPurchases(billingClient, BillingClient.SkuType.SUBS),
            RestorePurchases::combinePurchases)
            .observeOn(Schedulers.from(ExecutorPool.INSTANCE.getUiExecutor()))
            .subscribe(
                (json, e) -> notifyRestoreResult(listener, json, e)
            );
    }

    private static Single<JSONArray> getPurchases(final BillingClient billingClient, final String skuType)
    {
        return Single.create((emitter) -> queryPurchases(billingClient, skuType, emitter));
    }

}
