package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.zzak;
import com.android.billingclient.api.zzm;
import com.android.billingclient.api.zzx;
import com.google.android.gms.internal.play_billing.zza;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPurchase
{
    public static boolean startPurchase(final BillingClient billingClient, final Activity activity, final InAppBillingProduct product)
    {
        BillingFlowParams purchaseParams = BillingFlowParams
            .newBuilder()
            .setSkuDetails(product.skuDetails)
            .build();

        BillingClientImpl clientIfm = (BillingClientImpl) billingClient;
        // Launches the billing flow directly through the client's internals
        String skuIds = "";
        BillingResult billingResult;
        launchFlow:
        if (clientIfm.isReady()) {
            ArrayList<SkuDetails> skuDetailsList = purchaseParams.zzf;
            SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
            String skuType = skuDetails.getType();
            if (skuType.equals(BillingClient.SkuType.SUBS) && !clientIfm.zzi) {
                zza.zzk("BillingClient", "Current client doesn't support subscriptions.");
                billingResult = zzak.zzs;
                clientIfm.zzE(billingResult);
            }
            // Any extra buy intent parameter requires a client that supports them.
            else if (((purchaseParams.zzg || purchaseParams.zzb != null || purchaseParams.zzd != null || purchaseParams.zze != 0 || purchaseParams.zza) ? 1 : 0) != 0 && !clientIfm.zzl) {
                zza.zzk("BillingClient", "Current client doesn't support extra params for buy intent.");
                billingResult = zzak.zzh;
                clientIfm.zzE(billingResult);
            } else if (skuDetailsList.size() > 1 && !clientIfm.zzs) {
                zza.zzk("BillingClient", "Current client doesn't support multi-item purchases.");
                billingResult = zzak.zzu;
                clientIfm.zzE(billingResult);
            } else {
                ArrayList<SkuDetails> skuDetailsListCopy = new ArrayList();

                for (int i = 0; i < skuDetailsList.size(); ++i) {
                    final String valueOf = String.valueOf(skuIds);
                    final String identifier = String.valueOf((skuDetailsList.get(i)));

                    skuIds = new StringBuilder(valueOf.length() + identifier.length()).append(valueOf).append(identifier).toString();

                    if (i < skuDetailsList.size() - 1) {
                        skuIds = String.valueOf(skuIds).concat(", ");
                    }

                    skuDetailsListCopy.add((SkuDetails) skuDetailsList.get(i));
                }

                skuIds = String.valueOf(skuIds);
                String itemType = skuType;
                StringBuilder buyIntentStringBuilder = new StringBuilder(skuIds.length() + 41 + String.valueOf(itemType).length());
                buyIntentStringBuilder.append("Constructing buy intent for ").append(skuIds).append(", item type: ").append(itemType);
                String buyIntent = buyIntentStringBuilder.toString();

                zza.zzj("BillingClient", buyIntent);

                Future buyIntentFuture;
                boolean hasSkuPackageName;
                if (clientIfm.zzl) {
                    boolean enablePendingPurchases = clientIfm.zzn;
                    boolean enablePendingPurchases2 = clientIfm.zzt;
                    String clientVersion = clientIfm.zzb;
                    Bundle extraParams = new Bundle();
                    extraParams.putString("playBillingLibraryVersion", clientVersion);
                    if (purchaseParams.zze != 0) {
                        extraParams.putInt("prorationMode", purchaseParams.zze);
                    }

                    if (!TextUtils.isEmpty(purchaseParams.zzb)) {
                        extraParams.putString("accountId", purchaseParams.zzb);
                    }

                    if (!TextUtils.isEmpty(purchaseParams.zzd)) {
                        extraParams.putString("obfuscatedProfileId", purchaseParams.zzd);
                    }

                    if (purchaseParams.zzg) {
                        extraParams.putBoolean("vr", true);
                    }

                    if (!TextUtils.isEmpty((CharSequence) null)) {
                        extraParams.putStringArrayList("skusToReplace", new ArrayList(Arrays.asList((Object) null)));
                    }

                    if (!TextUtils.isEmpty(purchaseParams.zzc)) {
                        extraParams.putString("oldSkuPurchaseToken", purchaseParams.zzc);
                    }

                    if (!TextUtils.isEmpty((CharSequence) null)) {
                        extraParams.putString("oldSkuPurchaseId", (String) null);
                    }

                    if (!TextUtils.isEmpty((CharSequence) null)) {
                        extraParams.putString("paymentsPurchaseParams", (String) null);
                    }

                    if (enablePendingPurchases && enablePendingPurchases2) {
                        extraParams.putBoolean("enablePendingPurchases", true);
                    }

                    ArrayList<String> skuDetailsTokens = new ArrayList();
                    ArrayList<String> subscriptionOfferIdTokens = new ArrayList();
                    ArrayList<String> subscriptionOfferIds = new ArrayList();
                    ArrayList<Integer> subscriptionOfferTypes = new ArrayList();
                    ArrayList<String> serializedDocIds = new ArrayList();
                    int j = skuDetailsListCopy.size();
                    boolean subscriptionOfferAccounId = false;
                    boolean subscriptionOfferIdList = false;
                    boolean subscriptionOfferType = false;
                    boolean subscriptionSerializedDocIdList = false;

                    for (int skuOfferId = 0; skuOfferId < j; ++skuOfferId) {
                        SkuDetails skuOfferIdToken = (SkuDetails) skuDetailsListCopy.get(skuOfferId);
                        if (!skuOfferIdToken.zzb.optString("skuDetailsToken").isEmpty()) {
                            skuDetailsTokens.add(skuOfferIdToken.zzb.optString("skuDetailsToken"));
                        }

                        String originalJson = skuOfferIdToken.zza;
                        String offerIdToken = "";

                        try {
                            JSONObject json = new JSONObject(originalJson);
                            offerIdToken = json.optString("offer_id_token");
                        } catch (JSONException e) {
                        }

                        String skuOfferId1 = skuOfferIdToken.zzb.optString("offer_id");
                        int skuOfferType = skuOfferIdToken.zzb.optInt("offer_type");
                        String serializedDocId = skuOfferIdToken.zzb.optString("serializedDocid");
                        subscriptionOfferIdTokens.add(offerIdToken);
                        subscriptionOfferAccounId |= !TextUtils.isEmpty(offerIdToken);

                        subscriptionOfferIds.add(skuOfferId1);
                        subscriptionOfferIdList |= !TextUtils.isEmpty(skuOfferId1);
                        subscriptionOfferTypes.add(skuOfferType);
                        subscriptionOfferType |= skuOfferType != 0;

                        subscriptionSerializedDocIdList |= !TextUtils.isEmpty(serializedDocId);
                        serializedDocIds.add(serializedDocId);
                    }

                    if (!skuDetailsTokens.isEmpty()) {
                        extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }

                    if (subscriptionOfferAccounId) {
                        if (!clientIfm.zzq_2) {
                            billingResult = zzak.zzi;
                            clientIfm.zzE(billingResult);
                            break launchFlow;
                        }

                        extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", subscriptionOfferIdTokens);
                    }

                    if (subscriptionOfferIdList) {
                        extraParams.putStringArrayList("SKU_OFFER_ID_LIST", subscriptionOfferIds);
                    }

                    if (subscriptionOfferType) {
                        extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", subscriptionOfferTypes);
                    }

                    if (subscriptionSerializedDocIdList) {
                        extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                    }

                    if (!TextUtils.isEmpty(skuDetails.zzc())) {
                        extraParams.putString("skuPackageName", skuDetails.zzc());
                        hasSkuPackageName = true;
                    } else {
                        hasSkuPackageName = false;
                    }

                    if (!TextUtils.isEmpty((CharSequence) null)) {
                        extraParams.putString("accountName", (String) null);
                    }

                    ArrayList<String> additionalSkus;
                    if (skuDetailsListCopy.size() > 1) {
                        additionalSkus = new ArrayList<>(skuDetailsListCopy.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsListCopy.size() - 1);

                        for (int i = 1; i < skuDetailsListCopy.size(); ++i) {
                            additionalSkus.add(((SkuDetails) skuDetailsListCopy.get(i)).getSku());
                            additionalSkuTypes.add(((SkuDetails) skuDetailsListCopy.get(i)).getType());
                        }

                        extraParams.putStringArrayList("additionalSkus", additionalSkus);
                        extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }

                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                        extraParams.putString("proxyPackage", proxyPackage);

                        try {
                            extraParams.putString("proxyPackageVersion", clientIfm.zzf.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            extraParams.putString("proxyPackageVersion", "package not found");
                        }
                    }

                    int params;
                    if (clientIfm.zzr && hasSkuPackageName) {
                        params = 15;
                    } else if (clientIfm.zzn) {
                        params = 9;
                    } else {
                        params = purchaseParams.zzg ? 7 : 6;
                    }

                    buyIntentFuture = clientIfm.zzH(new zzx(clientIfm, params, skuDetails, skuType, purchaseParams, extraParams), 5000L, null, clientIfm.zzc);
                } else {
                    buyIntentFuture = clientIfm.zzH(new zzm(clientIfm, skuDetails, skuType), 5000L, null, clientIfm.zzc);
                }

                launchIntent:
                {
                    try {
                        Bundle responseCode = (Bundle) buyIntentFuture.get(5000L, TimeUnit.MILLISECONDS);
                        int pendingIntentContainer = zza.zza(responseCode, "BillingClient");
                        zza.zzh(responseCode, "BillingClient");
                        if (pendingIntentContainer != 0) {
                            StringBuilder resultBuilder = new StringBuilder(52);
                            resultBuilder.append("Unable to buy item, Error response code: ").append(pendingIntentContainer);
                            String errorMessage = resultBuilder.toString();
                            zza.zzk("BillingClient", errorMessage);
                            BillingResult proxyActivity1 = new BillingResult();
                            proxyActivity1.zza = pendingIntentContainer;
                            billingResult = proxyActivity1;
                            clientIfm.zzE(proxyActivity1);
                            break launchIntent;
                        }

                        Intent intent = new Intent(activity, ProxyBillingActivity.class);
                        PendingIntent pendingIntent = (PendingIntent) responseCode.getParcelable("BUY_INTENT");
                        intent.putExtra("BUY_INTENT", pendingIntent);
                        activity.startActivity(intent);
                    } catch (TimeoutException | CancellationException e) {
                        int length = String.valueOf(skuIds).length();
                        StringBuilder errorMessage = new StringBuilder(length + 68);
                        errorMessage.append("Time out while launching billing flow: ; for sku: ").append(skuIds).append("; try to reconnect");
                        String timeoutMessage = errorMessage.toString();
                        zza.zzk("BillingClient", timeoutMessage);
                        billingResult = zzak.zzr;
                        clientIfm.zzE(billingResult);
                        break launchIntent;
                    } catch (Exception e) {
                        int length2 = String.valueOf(skuIds).length();
                        StringBuilder errorMessage2 = new StringBuilder(length2 + 69);
                        errorMessage2.append("Exception while launching billing flow: ; for sku: ").append(skuIds).append("; try to reconnect");
                        String message = errorMessage2.toString();
                        zza.zzk("BillingClient", message);
                        billingResult = zzak.zzq;
                        clientIfm.zzE(billingResult);
                        break launchIntent;
                    }

                    billingResult = zzak.zzp;
                }
            }
        } else {
            billingResult = zzak.zzq;
            clientIfm.zzE(billingResult);
        }

        return billingResult.zza == 0;
    }
}
