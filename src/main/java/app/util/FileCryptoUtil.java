package app.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import keys.KeyBytes;

public class FileCryptoUtil {
  
  /**
   * Encrypts a byte[] using a password and an embedded IV.
   *
   * @param plainBytes (bytes to be encrypted)
   * @param chars (user provided password)
   * @param out (output stream to write to)
   * @throws IOException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public static void encryptToStream(byte[] plainBytes, char[] chars, FileOutputStream out)
          throws IOException, InvalidKeyException, NoSuchAlgorithmException,
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    
    // Create the key.
    SecretKeySpec key = deriveKey(new String(chars));
    
    // Create cipher object.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Initialize cipher for encryption.
    cipher.init(Cipher.ENCRYPT_MODE, key);
  
    // Get the IV from the cipher.
    byte[] iv = cipher.getIV();
  
    // Encrypt the cleartext.
    byte[] cipherText = cipher.doFinal(plainBytes);
  
    // Construct a buffer for the payload.
    ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + cipherText.length);
    buffer.put((byte) iv.length);
    buffer.put(iv);
    buffer.put(cipherText);
    byte[] payload = buffer.array();
  
  
    // Write bytes to file.
    out.write(payload);
    out.flush();
    
    // Clear.
    Arrays.fill(payload, (byte) 0);
  }
  
  /**
   * Decrypts one or more bytes using a password and an embedded IV.
   *
   * @param chars (user provided password)
   * @param in (input stream containing the encrypted payload)
   * @return byte[]
   * @throws IOException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws NoSuchPaddingException
   */
  public static byte[] decryptStream(char[] chars, InputStream in) throws IOException,
          InvalidAlgorithmParameterException, InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    
    // Create the key.
    SecretKeySpec key = deriveKey(new String(chars));
    
    // Read entire input stream.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int len;
    while ((len = in.read(buf)) != -1) {
      bos.write(buf, 0, len);
    }
    bos.flush();
    buf = bos.toByteArray();
    
    ByteBuffer buffer = ByteBuffer.wrap(buf);
    
    // Get the iv's length which is prepended to the encrypted payload.
    byte[] iv = new byte[buffer.get()];
    
    // Get the iv.
    buffer.get(iv);
    
    // Get the encrypted bytes.
    byte[] encrypted = new byte[buffer.remaining()];
    buffer.get(encrypted);
  
  
    // Create cipher object.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
  
    // Initialize cipher for decryption.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
  
    // Decrypt the payload.
    byte[] decryptedBytes = cipher.doFinal(encrypted);
    
    return decryptedBytes;
  }
  
  public static SecretKeySpec deriveKey(String password) throws UnsupportedEncodingException,
          NoSuchAlgorithmException {
  
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = password.getBytes("UTF-8");
    digest.update(bytes, 0, bytes.length);
    byte[] key = digest.digest();
    KeyBytes.process(key);
    // Generate the secret key specs.
    return new SecretKeySpec(key, "AES");
  }
  
  
  public static int clamp(int v, int min, int max) { return v < min ? min : v > max ? max : v; }
  
  public static void appendIdentity(Object obj, StringBuilder sb) {
  
    if (obj == null) {
      sb.append("null");
    } else {
      
      String name = obj.getClass().getSimpleName();
      if (name.length() <= 0) {
        name = obj.getClass().getName();
        int end = name.lastIndexOf('.');
        if (end > 0) {
          name = name.substring(end + 1);
        }
      }
      sb.append(name);
      sb.append('{').append(Integer.toHexString(System.identityHashCode(obj)));
    }
  }
  
  public static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
