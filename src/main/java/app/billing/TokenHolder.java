package app.billing;

/**
 * Holds the purchase token that a consume request is sent with.
 */
public final class TokenHolder {
    public String token;
}
