package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import errors.CryptoException;

/**
 * Encodes the password part of an account record as Base64 without line breaks, so the encoded
 * text never holds the tab that separates it from the username. The record itself is encrypted
 * by CryptoEngine.
 */
public class CryptoUtils {
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SYMBOLS = "!@#$%^&*()-_=+[]{};:,.?/";
    private static final SecureRandom random = new SecureRandom();

    public static String encode(String plain) {
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encodePassword(String plain) {
        return encode(plain);
    }

    public static String encrypt(String plain) {
        return encode(plain);
    }

    public static String decode(String encoded) throws CryptoException {
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Invalid encoded password", e);
        }
    }

    public static String decodePassword(String encoded) throws CryptoException {
        return decode(encoded);
    }

    public static String decrypt(String encoded) throws CryptoException {
        return decode(encoded);
    }

    public String generatePassword(int length, boolean upper, boolean digits, boolean symbols) {
        String chars = LOWER + (upper ? UPPER : "") + (digits ? DIGITS : "") + (symbols ? SYMBOLS : "");
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < length; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        return password.toString();
    }
}
