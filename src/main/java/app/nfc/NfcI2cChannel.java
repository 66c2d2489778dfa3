/*
 * Wraps an NFC-A connection to a tag and turns frame transfers, register writes and status polling
 * into raw transceive commands. Each method records the bytes it sent in lastCommand. Methods that
 * return a reply also keep it in lastResponse, and the write methods empty that field.
 * isTransferDone, hasPendingData, waitForRead and waitForWrite all read register 0xEC through
 * readStatus and test single bits of the reply. The two wait methods share timeoutFired with a
 * Timer thread, guarded by lock, so overlapping waits on one instance would reset each other's
 * timeout.
 */
package app.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class NfcI2cChannel {
    public byte[] lastCommand;
    public byte[] lastResponse;

    public NfcA nfc;

    public Object lock;
    public boolean timeoutFired = false;

    /**
     * Sets a 500 ms transceive timeout but does not connect; the caller connects through the nfc
     * field, as MemoryLocationTask does.
     */
    public NfcI2cChannel(Tag tag) {
        this.lock = new Object();
        this.nfc = NfcA.get(tag);
        this.nfc.setTimeout(500);
    }

    /**
     * Writes five registers in a fixed order: the given configuration to 229, then constant values
     * to 230, 228, 231 and 227.
     */
    public void configure(byte[] newNT3HConfiguration) throws IOException {
        byte[] PTaddressPlus4 = new byte[] {(byte)74, (byte)67, (byte)0, (byte)0};
        writeRegister(newNT3HConfiguration, (byte)229);
        writeRegister(PTaddressPlus4, (byte)230);
        PTaddressPlus4 = new byte[] {(byte)(((byte)0)|((byte)128)) ,(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)0))};
        writeRegister(PTaddressPlus4, (byte)228);
        PTaddressPlus4 = new byte[] {(byte)(((byte)0)|((byte)4)) ,(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)0))};
        writeRegister(PTaddressPlus4, (byte)231);
        PTaddressPlus4 = new byte[] {(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)0)) ,(byte)(((byte)0)|((byte)3))};
        writeRegister(PTaddressPlus4, (byte)227);
    } // configure

    /**
     * Puts a three-byte command header in front of the frame, so a 64-byte frame becomes a 67-byte
     * transceive. Any reply is dropped and lastResponse is emptied.
     */
    public void writeBlock(byte[] data) throws IOException {
        this.lastResponse = new byte[0];
        this.lastCommand = new byte[data.length + 3];

        this.lastCommand[0] = (byte) -90;
        this.lastCommand[1] = (byte) 240;
        this.lastCommand[2] = (byte) -1;

        System.arraycopy(data, 0, lastCommand, 3, data.length);

        this.nfc.setTimeout(500);
        this.nfc.transceive(lastCommand);
        this.nfc.setTimeout(500);
    } // writeBlock

    /**
     * Returns the reply unchanged. Its length is whatever the tag sends, and callers index it by
     * their own frame size.
     */
    public byte[] readBlock() throws IOException {
        this.lastCommand = new byte[] {(byte)0x3A, (byte)0xF0, (byte)0xFF};
        this.nfc.setTimeout(500);
        this.lastResponse = this.nfc.transceive(this.lastCommand);
        this.nfc.setTimeout(500);
        return this.lastResponse;
    } // readBlock

    /**
     * Resets the same five registers that configure writes, in the order 227, 229, 230, 228, 231.
     */
    public void clearRegisters() throws IOException {
        byte[] NC_Rreg = new byte[] {(byte)0, (byte)0, (byte)0, (byte)255};
        writeRegister(NC_Rreg, (byte)227);
        NC_Rreg = new byte[] {(byte)255, (byte)255, (byte)255, (byte)255};
        writeRegister(NC_Rreg, (byte)229);
        NC_Rreg = new byte[] {(byte)0,(byte) 0,(byte) 0,(byte) 0};
        writeRegister(NC_Rreg, (byte)230);
        NC_Rreg = new byte[] {(byte)0, (byte)0, (byte)0, (byte)0};
        writeRegister(NC_Rreg, (byte)228);
        NC_Rreg = new byte[] {(byte)0, (byte)0, (byte)0, (byte)0};
        writeRegister(NC_Rreg, (byte)231);
    }

    /**
     * Only data[0] to data[3] are sent. A shorter array throws ArrayIndexOutOfBoundsException
     * before any transceive.
     */
    public void writeRegister(byte[] data, byte register) throws IOException {
        this.lastResponse = new byte[0];

        this.lastCommand = new byte[] {(byte)0xA2, register, data[0], data[1], data[2], data[3]};
        this.nfc.transceive(this.lastCommand);
    }

    public byte[] readStatus(byte register) throws IOException {
        // Read command (0x30) for the given register
        this.lastCommand = new byte[] {(byte) '0', register};
        this.lastResponse = this.nfc.transceive(this.lastCommand);
        return this.lastResponse;
    } // readStatus

    /**
     * Needs bits 0x40 and 0x01 of reply byte 0 on a first read, then bit 0x20 of byte 6 on a
     * second read; any clear bit returns false. Each reply must have at least 7 bytes.
     */
    public Boolean isTransferDone() throws IOException {
        byte[] input = readStatus((byte)0xEC);

        byte NC_SregFirstByte = input[0];
        if (((NC_SregFirstByte & 0b01000000) == 0) || ((NC_SregFirstByte & 0b00000001) == 0)) return false;

        input = readStatus((byte)0xEC);
        byte NC_SregSecondByte = input[6];
        if ((NC_SregSecondByte & 0b00100000) == 0) return false;

        return true;
    } // isTransferDone

    /**
     * Tests only bit 0x01 of byte 0, which is one of the bits isTransferDone also requires.
     */
    public Boolean hasPendingData() throws IOException {
        byte[] input = readStatus((byte)0xEC);
        if ((input[0] & 0b00000001) == 0) {
            return false;
        } else {
            return true;
        }
    } // hasPendingData

    /**
     * Sends 0x1B followed by the first four bytes of commandBytes and returns the reply.
     */
    public byte[] sendCommand(byte[] commandBytes) throws IOException {
        this.lastCommand = new byte[]{(byte) 0x1B, commandBytes[0], commandBytes[1], commandBytes[2], commandBytes[3]};
        this.lastResponse = this.nfc.transceive(this.lastCommand);
        return this.lastResponse;
    } // sendCommand

    /**
     * Returns false only when byte 3 of register 0xE3, read unsigned, is above 235; for example,
     * 0xF0 (240) fails. A failed read is printed and still yields true.
     */
    public boolean isStorageOk() {
        try {
            byte[] input = readStatus((byte)0xE3);

            if ((input[3] & 0xFF) > 235)
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Polls until bit 0x10 of byte 6 clears. A Timer thread sets timeoutFired after timeOutMs, and
     * the next poll that still sees the bit set throws TimeoutException.
     */
    public void waitForRead(int timeOutMs) throws IOException, TimeoutException {
        this.timeoutFired = false;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (NfcI2cChannel.this.lock) {
                    NfcI2cChannel.this.timeoutFired = true;
                }
            }
        }, timeOutMs);

        byte[] input;
        try {
            do {
                input = readStatus((byte)0xEC);
                // Leaves as soon as the bit is clear, before the flag is read, so a late but
                // successful poll is not reported as a timeout.
                if ((input[6] & 0b00010000) != 0b00010000) break;
                if (this.timeoutFired) {
                    throw new TimeoutException("waitforI2Cread had a Timout");
                }
            } while ((input[6] & 16) == 16);
        } finally {
            timer.cancel();
        }
        // After a normal exit the flag is forced to true; the timer is cancelled on every exit.
        // Each wait resets the flag at its start, so the forced value does not carry over.
        synchronized (this.lock) {
            this.timeoutFired = true;
        }
    }

    /**
     * The reverse wait: polls until bit 0x08 of byte 6 is set, reading the flag under lock after
     * each poll that finds the bit clear.
     */
    public void waitForWrite(int timeOutMs) throws IOException, TimeoutException {
        this.timeoutFired = false;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (NfcI2cChannel.this.lock) {
                    NfcI2cChannel.this.timeoutFired = true;
                }
            }
        }, timeOutMs);

        try {
            while ((readStatus((byte)0xEC)[6] & 0b00001000) == 0) {
                synchronized (this.lock) {
                    if (this.timeoutFired) {
                        throw new TimeoutException("waitforI2Cwrite had a Timout");
                    }
                }
            }
        } finally {
            timer.cancel();
        }
        synchronized (this.lock) {
            this.timeoutFired = true;
        }
    }
} // NfcI2cChannel
