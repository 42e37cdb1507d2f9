package com.quavaza.android.inAppBilling;

/** Exception that carries the billing result which caused it. The result can be retrieved with getResult().
 */
public class IabException extends Exception {
    BillingResult mResult;

    public IabException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public IabException(int responseCode, String message, Exception cause) {
        this(new BillingResult(responseCode, message), cause);
    }

    public IabException(BillingResult result) {
        this(result, null);
    }

    /**
     * The message comes from the result, so result must not be null.
     */
    public IabException(BillingResult result, Exception cause) {
        super(result.getMessage(), cause);
        mResult = result;
    }

    public BillingResult getResult() { return mResult; }
}
