package keys;

/**
 * Step applied in place to the 32-byte digest of a backup password before it is used as the
 * AES key. This build uses the digest as it is.
 */
public class KeyBytes {

    public static void process(byte[] key) {
    }
}
