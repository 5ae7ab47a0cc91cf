/*
 * Immutable description of one button on the purchase screen: its display title, the billing
 * product it acts on, and an int type taken from the TYPE_ constants. Sign-in and restore buttons
 * carry a null product, while single and subscription buttons carry the product they buy.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ButtonViewModel {
    /**
     * SOURCE retention means this marker is dropped at compile time and only tags int parameters
     * and returns for readers and tools.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonType { }

    public static final int TYPE_SIGN_IN = 0;
    public static final int TYPE_RESTORE = 1;
    public static final int TYPE_SINGLE = 2;
    public static final int TYPE_SUBSCRIPTION = 3;

    private final String mTitle;
    private final InAppBillingProduct mProduct;
    @ButtonType private final int mType;

    public ButtonViewModel(String title, InAppBillingProduct product, @ButtonType int type) {
        mTitle = title;
        mProduct = product;
        mType = type;
    }

    public InAppBillingProduct getProduct() {
        return mProduct;
    }

    public String getTitle() {
        return mTitle;
    }

    @ButtonType public int getType() {
        return mType;
    }
}
