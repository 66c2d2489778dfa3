package errors;

/**
 * Raised when a record cannot be encrypted or decoded, for example when no key is stored.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
