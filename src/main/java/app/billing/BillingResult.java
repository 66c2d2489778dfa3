package app.billing;

/**
 * Result of a billing request.
 */
public final class BillingResult {

    /**
     * Response code of the request.
     */
    public int responseCode;
}
