package fi.selbenix.maggio.library.entitlements;

/**
 * Reads and stores the descriptions of the user's in-app purchases.
 */
public interface PurchasedProductsGateway {
    InAppPurchaseDescriptions getPurchasedProducts();

    /**
     * Stores the descriptions as a whole, for getPurchasedProducts to read back.
     */
    void setPurchasedProducts(InAppPurchaseDescriptions inAppPurchaseDescriptions);
}
