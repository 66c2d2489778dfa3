package com.gallevik.stashpass.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.crypto.BadPaddingException;

import app.util.FileCryptoUtil;
import crypto.CryptoEngine;
import util.CryptoUtils;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    /** A record as the callers build it: username, tab, encoded password; then encrypted with device.key. */
    @Test
    public void recordRoundTripAndWrongKeyFails() throws Exception {
        String password = "p\u00e4ss\tw\nrd with a long tail of characters to wrap 0123456789012345678901234567890123456789";
        String encoded = CryptoUtils.encodePassword(password);
        assertFalse(encoded.contains("\t") || encoded.contains("\n"));
        assertEquals(password, CryptoUtils.decodePassword(encoded));

        CryptoEngine engine = new CryptoEngine(2);
        byte[] key = engine.generateKey();
        byte[] plain = ("alice\t" + encoded).getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> record = engine.encrypt(key, plain, null);
        byte[] stored = record.get("Byte_Content");
        assertEquals(stored.length, engine.encrypt(key, plain, null).get("Byte_Content").length);

        // the reader passes only the stored key and the stored record
        record.clear();
        record.put("Key", key);
        record.put("Byte_Content", stored);
        String[] fields = engine.decrypt(record, null).split("\t");
        assertEquals("alice", fields[0]);
        assertEquals(password, CryptoUtils.decodePassword(fields[1]));

        record.put("Key", engine.generateKey());
        try {
            engine.decrypt(record, null);
            fail("decrypted with the wrong key");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void backupFileRoundTripAndWrongPasswordRefused() throws Exception {
        byte[] csv = "\"ver=3\"\n\"table=company\"\n".getBytes(StandardCharsets.UTF_8);
        File file = File.createTempFile("backup", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            FileCryptoUtil.encryptToStream(csv, "secret1".toCharArray(), out);
        }
        byte[] written = Files.readAllBytes(file.toPath());
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(new String(csv, StandardCharsets.UTF_8),
                    new String(FileCryptoUtil.decryptStream("secret1".toCharArray(), in), StandardCharsets.UTF_8));
        }
        try {
            FileCryptoUtil.decryptStream("secret2".toCharArray(), new ByteArrayInputStream(written));
            fail("opened with the wrong password");
        } catch (BadPaddingException expected) {
        }
        file.delete();
    }
}
