/*
 * Builds every user-visible string for the purchase screen. It combines values fixed at
 * construction (descriptions, names and a product-type code) with localized resources looked up
 * through the LocaleContext. Button titles embed the product's title and price, and the screen
 * title merges the product name with the issue name.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.joroistenlehti.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

public class StringProvider {
    private final LocaleContext mLocaleContext;
    private final String mIssueDescription;
    private final String mPurchasesDescription;
    // Used to generate the title, which would be "<product name> <name>"
    private final String mProductName;
    private final String mName;
    /**
     * Compared against PRODUCT_TYPE_MAGAZINE and PRODUCT_TYPE_BOOK. Any other value selects the
     * generic wording.
     */
    private final int mProductsType;

    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    public StringProvider(LocaleContext localeContext, String issueDescription,
                          String purchasesDescription, String productName, String name,
                          int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        // Bundle products skip localization and show their own title and price joined by a space.
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        }
        // The product type picks which resource string is formatted with the price. Any code other
        // than 1 or 2 falls through to the unknown variant.
        if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
        } else if (mProductsType == PRODUCT_TYPE_BOOK) {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
        } else {
            return mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
        }
    }

    public String getTitle() {
        // Each null part is dropped, and only when both are null is the result null.
        if (mProductName == null && mName == null) {
            return null;
        }

        if (mProductName == null) {
            return mName;
        }

        if (mName == null) {
            return mProductName;
        }

        // This avoids doubling the prefix. With product name "Herald", the name "Herald Weekend"
        // is returned unchanged, and "Weekend" becomes "Herald Weekend". The match is
        // case-sensitive, so "herald Weekend" would become "Herald herald Weekend".
        if (mName.startsWith(mProductName)) {
            return mName;
        } else {
            return mProductName + " " + mName;
        }
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        // The resource is formatted with the title first and the price second.
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title,
                product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }
}
