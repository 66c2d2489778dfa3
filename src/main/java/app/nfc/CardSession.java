package app.nfc;

import android.app.Activity;
import android.nfc.Tag;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;

import app.data.DatabaseHelper;
import app.data.DeviceCardDao;

import crypto.CryptoEngine;

import prefs.AppPreferences;

/**
 * Card-level operations on NfcI2cChannel: protect (checkTag), unprotect (authenticate with a tag),
 * the password check on an open channel, and the primary-card set-up, with their return codes.
 */
public class CardSession {

    public static DatabaseHelper databaseHelper;
    public static NfcI2cChannel nfcChannel;

    /**
     * Uppercase hex without separators; null gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Protect: 0 = the card was unprotected and now carries the key (a key that is not 4 bytes
     * long, the level-1 code, is not written), 1 = the card is already protected, -1 = exception.
     */
    public static int checkTag(Tag tag, byte[] key) {
        try {
            NfcI2cChannel channel = new NfcI2cChannel(tag);
            channel.nfc.connect();
            if (channel.isStorageOk()) {
                channel.nfc.close();
                return 1;
            }
            if (key.length == 4) {
                channel.configure(key);
            }
            channel.nfc.close();
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Unprotect: 0 = the key was sent and protection removed, 1 = the card is not protected, -1 =
     * exception (wrong key, a key shorter than 4 bytes, tag lost).
     */
    public static int authenticate(Tag tag, byte[] key) {
        try {
            NfcI2cChannel channel = new NfcI2cChannel(tag);
            channel.nfc.connect();
            if (channel.isStorageOk()) {
                channel.sendCommand(key);
                channel.clearRegisters();
                channel.nfc.close();
                return 0;
            }
            channel.nfc.close();
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Password check on an open channel: 0 = nothing to present (key not 4 bytes long) or the card
     * answered the expected PACK, 1 = another PACK, -1 = the card refused the password.
     */
    public static int authenticate(NfcI2cChannel channel, byte[] key) {
        if (key.length != 4) return 0;
        try {
            byte[] pack = channel.sendCommand(key);
            if (pack.length >= 2 && pack[0] == (byte) 0x4A && pack[1] == (byte) 0x43) return 0;
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public static boolean isKeyMismatch(NfcI2cChannel channel, byte[] key) {
        return authenticate(channel, key) != 0;
    }

    public static void format(NfcI2cChannel channel, byte[] key) throws IOException {
        channel.clearRegisters();
    }

    /**
     * Stores the tapped card as the primary card at the level of code. The data key is the one
     * kept in the preferences when a backup is restored, otherwise a new one. On a failed insert
     * the card is unprotected again.
     */
    public static boolean initializeCard(Activity activity, Tag tag, byte[] code) {
        byte[] uid = tag.getId();
        if (uid.length == 0) return false;
        if (checkTag(tag, code) != 0) return false;

        byte[] key;
        if (AppState.oldCardDataKey.equalsIgnoreCase("Optional_Stash_Card")) {
            key = Base64.decode(new AppPreferences(activity).getKey(), 0);
        } else {
            key = new CryptoEngine(2).generateKey();
        }
        boolean ok = DeviceCardDao.resetPrimaryCard(DatabaseHelper.getInstance(activity), uid, code, key);
        if (!ok) {
            authenticate(tag, code);
        }
        return ok;
    }

    /**
     * Called from the reader thread; the toast is shown on the UI thread.
     */
    public static void showUnknownCard(Activity activity) {
        activity.runOnUiThread(new CardSessionRunnable(activity));
    }

    public static class CardSessionRunnable implements Runnable {
        public final Activity activity;

        public CardSessionRunnable(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            Toast.makeText(activity, "Unknown card!\nPlease tap your registered card.", Toast.LENGTH_LONG).show();
        }
    }
}
