/*
 * Device stand-in for tests, not part of the app: a simulated NTAG I2C plus card with the
 * microcontroller behind it. It answers only the commands the app sends over NfcA (config pages
 * E3-E7, PWD_AUTH, the session registers at EC, the 64-byte SRAM pass-through with the
 * MemoryLocationTask and DeviceDataTask frames); anything else is a NAK (IOException).
 * Use with @Config(shadows = ShadowSimNfcA.class).
 */
package cardsim;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class SimCard {
    static final Map<String, SimCard> CARDS = new ConcurrentHashMap<>();

    public final byte[] uid;
    /** The Tag of the latest tap; every tap makes a new one, as the phone does. */
    public volatile Tag tag;
    /** False: the card has left the field (isConnected() false, connect() and transceive() throw). */
    public volatile boolean present = true;

    /** Config pages E3..E7, 4 bytes each, factory values: AUTH0 = FF (off), PWD = FF FF FF FF. */
    public final byte[] config = {0, 0, 0, (byte) 0xFF, 0, 0, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean authenticated;
    public boolean halted;

    /** The MCU's memory, read and written by MemoryLocationTask frames. */
    public final byte[] storage = new byte[32768];
    /** DeviceDataTask records by address: {primary text, secondary text}. */
    public final Map<Integer, String[]> texts = new HashMap<>();

    // SRAM pass-through state
    final byte[] sram = new byte[64];
    final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    boolean rfToI2c = true;
    boolean i2cReady;
    boolean rfReady;
    Tag connectedTag;
    int pollsLeft;

    // MCU state: an 'I' transfer in progress, a DeviceDataTask exchange in progress
    int writeAddr;
    int writeLeft;
    boolean armed;
    int recordAddr;
    byte[] recordPages;
    int recordPos;
    int recordBlocksLeft;

    /** uid: 7 bytes, starting 0x04 (NXP). */
    public SimCard(byte[] uid) {
        this.uid = uid.clone();
        this.tag = newTag();
        CARDS.put(Arrays.toString(uid), this);
    }

    public static SimCard forTag(Tag t) {
        return CARDS.get(Arrays.toString(t.getId()));
    }

    /** FEATURE_NFC on and the adapter enabled; call before the screen starts. */
    public static void enableNfc(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Brings the card into the field and hands a new Tag to the reader-mode callback the screen
     * registered, on the calling thread (runOnUiThread runs inline when that is the main thread).
     */
    public Tag tap(Activity activity) {
        Tag t;
        synchronized (this) {
            t = newTag();
            tag = t;
            present = true;
            pollsLeft = 0;
            connectedTag = null;
            reselect();
            // a new field: the pass-through starts idle
            replies.clear();
            rfToI2c = true;
            rfReady = false;
            i2cReady = false;
            writeLeft = 0;
            recordBlocksLeft = 0;
            armed = false;
        }
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(t);
        return t;
    }

    /** The card leaves the field. */
    public void remove() {
        present = false;
    }

    /** The card leaves the field after n more isConnected() polls (ends the wait-for-removal loops). */
    public synchronized void removeAfterPolls(int n) {
        pollsLeft = n;
    }

    public int auth0() {
        return config[3] & 0xFF;
    }

    public byte[] password() {
        return Arrays.copyOfRange(config, 8, 12);
    }

    /** AUTH0 in range: the card is password-protected (level 2). */
    public boolean isProtected() {
        return auth0() <= 0xEB;
    }

    Tag newTag() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return Tag.createMockTag(uid, new int[] {1}, new Bundle[] {extras}, 0L);
    }

    void reselect() {
        authenticated = false;
        halted = false;
    }

    // ---- NfcA, called by ShadowSimNfcA ----

    synchronized void connect(Tag t) throws IOException {
        if (!present || t != tag) throw new TagLostException("Tag was lost.");
        if (connectedTag != null) throw new IOException("Only one TagTechnology can be connected at a time.");
        connectedTag = t;
        reselect();
    }

    synchronized void close(Tag t) {
        if (connectedTag == t) connectedTag = null;
        if (t == tag) reselect();
    }

    synchronized boolean isPresent(Tag t) {
        if (pollsLeft > 0 && --pollsLeft == 0) present = false;
        return present && t == tag;
    }

    synchronized byte[] transceive(Tag t, byte[] cmd) throws IOException {
        if (connectedTag != t) throw new IllegalStateException("Call connect() first!");
        if (!present || t != tag) throw new TagLostException("Tag was lost.");
        if (halted) throw nak();
        int op = cmd[0] & 0xFF;
        if (op == 0x30 && cmd.length == 2) return read(cmd[1] & 0xFF);
        if (op == 0xA2 && cmd.length == 6) return write(cmd[1] & 0xFF, Arrays.copyOfRange(cmd, 2, 6));
        if (op == 0x1B && cmd.length == 5) return pwdAuth(Arrays.copyOfRange(cmd, 1, 5));
        if (op == 0xA6 && cmd.length == 67 && cmd[1] == (byte) 0xF0 && cmd[2] == (byte) 0xFF) {
            return sramWrite(Arrays.copyOfRange(cmd, 3, 67));
        }
        if (op == 0x3A && cmd.length == 3 && cmd[1] == (byte) 0xF0 && cmd[2] == (byte) 0xFF) return sramRead();
        throw nak();
    }

    static IOException nak() {
        return new IOException("Transceive failed");
    }

    boolean locked(int page) {
        return isProtected() && page >= auth0() && !authenticated;
    }

    byte[] read(int page) throws IOException {
        if (page == 0xEC) {
            // NC_REG: PTHRU_ON_OFF, TRANSFER_DIR; NS_REG: RF_LOCKED, SRAM_I2C_READY, SRAM_RF_READY, RF_FIELD_PRESENT
            byte[] regs = new byte[16];
            regs[0] = (byte) (0x40 | (rfToI2c ? 0x01 : 0));
            regs[6] = (byte) ((rfToI2c ? 0x20 : 0) | (i2cReady ? 0x10 : 0) | (rfReady ? 0x08 : 0) | 0x01);
            i2cReady = false; // the MCU has taken the frame
            return regs;
        }
        if (page < 0xE3 || page > 0xE7) throw nak();
        if (locked(page) && (config[4] & 0x80) != 0) throw nak();
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            int p = page + i / 4;
            // PWD (E5) and PACK (E6) always read as zero
            if (p <= 0xE7 && p != 0xE5 && p != 0xE6) out[i] = config[(p - 0xE3) * 4 + i % 4];
        }
        return out;
    }

    byte[] write(int page, byte[] data) throws IOException {
        if (page < 0xE3 || page > 0xE7 || locked(page)) throw nak();
        System.arraycopy(data, 0, config, (page - 0xE3) * 4, 4);
        return new byte[] {0x0A};
    }

    byte[] pwdAuth(byte[] key) throws IOException {
        if (!Arrays.equals(key, password())) {
            halted = true;
            throw nak();
        }
        authenticated = true;
        return Arrays.copyOfRange(config, 12, 14);
    }

    boolean sramLocked() {
        return isProtected() && (config[16] & 0x04) != 0 && !authenticated;
    }

    byte[] sramWrite(byte[] frame) throws IOException {
        if (sramLocked() || !rfToI2c) throw nak();
        System.arraycopy(frame, 0, sram, 0, 64);
        i2cReady = true;
        mcu(frame);
        return new byte[] {0x0A};
    }

    byte[] sramRead() throws IOException {
        if (sramLocked()) throw nak();
        byte[] out = sram.clone();
        if (rfReady) {
            byte[] next = replies.poll();
            if (next != null) {
                System.arraycopy(next, 0, sram, 0, 64);
            } else {
                rfReady = false;
                rfToI2c = true;
            }
        }
        return out;
    }

    // ---- the MCU behind the pass-through ----

    void reply(byte[]... frames) {
        replies.clear();
        for (int i = 1; i < frames.length; i++) replies.add(frames[i]);
        System.arraycopy(frames[0], 0, sram, 0, 64);
        rfToI2c = false;
        rfReady = true;
    }

    static byte[] status(char a, char b, char c, int code) {
        byte[] f = new byte[64];
        f[59] = (byte) code;
        f[60] = (byte) a;
        f[61] = (byte) b;
        f[62] = (byte) c;
        return f;
    }

    static int int32(byte[] f, int at) {
        return ((f[at] & 0xFF) << 24) | ((f[at + 1] & 0xFF) << 16) | ((f[at + 2] & 0xFF) << 8) | (f[at + 3] & 0xFF);
    }

    void mcu(byte[] f) {
        if (writeLeft > 0) {
            // continuation frame of an 'I' transfer: the next bytes from offset 0
            int n = Math.min(writeLeft, 64);
            System.arraycopy(f, 0, storage, writeAddr, n);
            writeAddr += n;
            writeLeft -= n;
            if (writeLeft == 0) reply(status('A', 'C', 'K', 0));
            return;
        }
        if (recordBlocksLeft > 0) {
            takePages(f, 0, 4);
            if (--recordBlocksLeft == 0) storeRecord();
            return;
        }
        byte type = f[63];
        if (type == 'I' || type == 'O') {
            // MemoryLocationTask frame 0: payload 0-54, address 55-58, length 59-62, request 63
            int addr = int32(f, 55);
            int len = int32(f, 59);
            if (addr < 0 || len < 0 || (long) addr + len > storage.length) {
                reply(status('N', 'A', 'K', 1)); // overflow
            } else if (type == 'I') {
                int n = Math.min(len, 55);
                System.arraycopy(f, 0, storage, addr, n);
                writeAddr = addr + n;
                writeLeft = len - n;
                if (writeLeft == 0) reply(status('A', 'C', 'K', 0));
            } else {
                byte[][] frames = new byte[Math.max(1, (len + 63) / 64)][64];
                for (int i = 0; i < frames.length; i++) {
                    System.arraycopy(storage, addr + i * 64, frames[i], 0, Math.max(0, Math.min(64, len - i * 64)));
                }
                reply(frames);
            }
        } else if (type == 0 && f[60] == 'N') {
            armed = true; // DeviceDataTask priming frame
        } else if (armed && (type == 'C' || type == 'U' || type == 'R' || type == 'D' || type == 'W')) {
            armed = false;
            recordAddr = ((f[60] & 0xFF) << 8) | (f[61] & 0xFF);
            if (type == 'C' || type == 'U') {
                // counts byte 62: (in pages - 1) << 4 | (out pages - 1); pages in slots 0-2 of this
                // block, then 4 per block
                int pages = ((f[62] >> 4) & 0x0F) + 1 + (f[62] & 0x0F) + 1;
                recordPages = new byte[pages * 16 + 1];
                recordPages[0] = f[62];
                recordPos = 1;
                recordBlocksLeft = (1 + pages + 3) / 4 - 1;
                takePages(f, 0, 3);
                if (recordBlocksLeft == 0) storeRecord();
            } else if (type == 'R') {
                String[] t = texts.get(recordAddr);
                if (t == null) {
                    reply(status('N', 'A', 'K', 0));
                } else {
                    reply(recordFrames(t));
                }
            } else {
                if (type == 'D') texts.remove(recordAddr);
                reply(status('A', 'C', 'K', 0));
            }
        } else {
            reply(status('N', 'A', 'K', 0xFF)); // unknown command
        }
    }

    void takePages(byte[] f, int from, int slots) {
        int n = Math.min(slots * 16, recordPages.length - recordPos);
        System.arraycopy(f, from, recordPages, recordPos, n);
        recordPos += n;
    }

    void storeRecord() {
        int in = ((recordPages[0] >> 4) & 0x0F) + 1;
        texts.put(recordAddr, new String[] {text(recordPages, 1, in * 16), text(recordPages, 1 + in * 16, recordPages.length - 1 - in * 16)});
        reply(status('A', 'C', 'K', 0));
    }

    static String text(byte[] b, int from, int len) {
        int end = from + len;
        while (end > from && b[end - 1] == 0) end--;
        return new String(b, from, end - from, StandardCharsets.UTF_8);
    }

    /** 'R' reply: header page (byte 2 = counts), primary pages, secondary pages, 4 pages a block. */
    static byte[][] recordFrames(String[] t) {
        byte[] a = t[0].getBytes(StandardCharsets.UTF_8);
        byte[] b = t[1].getBytes(StandardCharsets.UTF_8);
        int in = Math.max(1, (a.length + 15) / 16);
        int out = Math.max(1, (b.length + 15) / 16);
        byte[] pages = new byte[(1 + in + out) * 16];
        pages[2] = (byte) (((in - 1) << 4) | (out - 1));
        pages[3] = 'R';
        System.arraycopy(a, 0, pages, 16, a.length);
        System.arraycopy(b, 0, pages, 16 + in * 16, b.length);
        byte[][] frames = new byte[(1 + in + out + 3) / 4][64];
        for (int i = 0; i < frames.length; i++) {
            System.arraycopy(pages, i * 64, frames[i], 0, Math.min(64, pages.length - i * 64));
        }
        return frames;
    }
}
