package crypto;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import errors.CryptoException;

/**
 * Encrypts an account record with the 32-byte AES key kept in device.key. "Byte_Content" holds
 * the 12-byte GCM IV followed by the ciphertext and its 16-byte tag, so its length is the
 * plaintext length plus 28.
 */
public class CryptoEngine {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    public CryptoEngine(int mode) {
    }

    public byte[] generateKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    public Map<String, byte[]> encrypt(byte[] key, byte[] plain, byte[] extra) throws CryptoException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] cipherText = cipher.doFinal(plain);
            Map<String, byte[]> result = new HashMap<>();
            result.put("Key", key);
            result.put("Byte_Content", ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
            return result;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Encryption failed", e);
        }
    }

    public String decrypt(Map<String, byte[]> data, byte[] extra) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        byte[] key = data.get("Key");
        byte[] content = data.get("Byte_Content");
        if (key == null || content == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, content, 0, IV_LENGTH));
        return new String(cipher.doFinal(content, IV_LENGTH, content.length - IV_LENGTH), "UTF-8");
    }
}
