/*
 * Runs one request-and-reply exchange with an NFC tag over NfcI2cChannel on a background thread,
 * then reports to the starting activity through a local broadcast. The constructor checks the
 * request type and connects. doInBackground waits up to about two seconds for isTransferDone,
 * writes a leading block, writes the request blocks (a header plus any text pages), then reads
 * reply blocks until the expected count arrives or a NAK pattern appears. success and nak, reset
 * in onPreExecute, carry the outcome. For request type 82 the reply text lands in primaryText and
 * secondaryText, and onPostExecute or onCancelled closes the tag and sends the broadcast.
 */
package app.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallevik.stashpass.activity.AccountAddActivity;
import com.gallevik.stashpass.activity.BackupActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.NotificationActivity;

import java.nio.ByteBuffer;

public class DeviceDataTask extends AsyncTask<Void, Void, Void> {

    public Tag tag;
    public Context context;
    public String primaryText;
    public String secondaryText;
    /**
     * Bytes per channel block, set to 64 in the constructor, which is four 16-byte pages; header
     * offsets below count back from its end.
     */
    public int blockSize;
    public int address;
    public byte requestType;
    public NfcI2cChannel channel;
    /**
     * Becomes true once a reply arrives without the NAK pattern; stays false on timeouts,
     * exceptions and NAK.
     */
    public boolean success;
    public boolean nak;

    /**
     * The text fields start empty rather than from the arguments; for types 67 and 85,
     * doInBackground sends whatever primaryText and secondaryText hold when it runs.
     */
    public DeviceDataTask(Context context, Tag tag, byte type, int address, String primaryText, String secondaryText) {
        this.tag = tag;
        this.context = context;
        try {
            this.channel = new NfcI2cChannel(tag);
            this.blockSize = 64;
            this.address = address;
            this.primaryText = "";
            this.secondaryText = "";
            // Any type other than the five letters becomes 48, which doInBackground cancels at
            // once, so only onCancelled reports, with success false.
            if (type != 'C' && type != 'R' && type != 'U' && type != 'D' && type != 'W') {
                this.requestType = (byte) 48;
            } else {
                this.requestType = type;
            }
            // The connection opened here stays open until onPostExecute or onCancelled closes it.
            DeviceDataTask.this.channel.nfc.connect();
            Byte.valueOf(type).byteValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        // send packet and wait for reply
        if (this.requestType == 48) {
            this.cancel(true);
        } else {
            // The do-while polls isTransferDone for up to 2000 ms; if the channel never reports
            // ready, cancel(true) below routes the result to onCancelled instead of onPostExecute.
            long startTime = System.currentTimeMillis();
            try {
                do {
                    if (this.channel.isTransferDone()) {
                        boolean hasData = false;
                        byte[] inBuff = new byte[0];
                        byte[] outBuff = new byte[0];
                        // With 64-byte blocks this gives 4 pages per block.
                        int pagesPerBlock = this.blockSize / 16;
                        byte[] block = new byte[this.blockSize];
                        // The leading block is all zero except for 78 in its fourth-last byte; it
                        // must get through waitForRead within 2000 ms before the request is sent,
                        // and a failure returns with success still false.
                        block[this.blockSize - 4] = (byte) 78;
                        this.channel.writeBlock(block);
                        try {
                            this.channel.waitForRead(2000);
                        } catch (Exception ems) {
                            ems.printStackTrace();
                            return null;
                        }
                        byte allCounts;
                        int inPages;
                        int outPages;
                        // Only request types 67 and 85 carry text; every other type sends a single
                        // header block with zero counts.
                        if (this.requestType != (byte) 67 && this.requestType != (byte) 85) {
                            allCounts = (byte) 0;
                            outPages = 0;
                            inPages = 0;
                        } else {
                            byte[] inData = this.primaryText.getBytes("UTF-8");
                            // Each text is zero-padded to whole 16-byte pages; for example, 20
                            // bytes gives 2 pages and a 32-byte buffer.
                            inPages = inData.length / 16;
                            if (inData.length % 16 != 0) {
                                inPages++;
                            }
                            inBuff = new byte[(inPages * 16)];
                            System.arraycopy(inData, 0, inBuff, 0, inData.length);
                            Byte.toString(inBuff[0]);
                            Byte.toString(inBuff[1]);
                            Byte.toString(inBuff[2]);
                            Byte.toString(inBuff[3]);
                            byte[] outData = this.secondaryText.getBytes("UTF-8");
                            outPages = outData.length / 16;
                            if (outData.length % 16 != 0) {
                                outPages++;
                            }
                            outBuff = new byte[(outPages * 16)];
                            System.arraycopy(outData, 0, outBuff, 0, outData.length);
                            Byte.toString(outBuff[0]);
                            Byte.toString(outBuff[1]);
                            Byte.toString(outBuff[2]);
                            Byte.toString(outBuff[3]);
                            ByteBuffer intBuffInPages = ByteBuffer.allocate(4);
                            intBuffInPages.putInt(inPages - 1);
                            ByteBuffer intBuffOutPages = ByteBuffer.allocate(4);
                            intBuffOutPages.putInt(outPages - 1);
                            // Page counts minus one are packed into one byte, the in count in the
                            // high nibble and the out count in the low, so the encoding holds 1 to
                            // 16 pages (up to 256 bytes) per text. For example, 2 in pages and 1
                            // out page give (1 << 4) | 0 = 16.
                            allCounts = (byte) ((intBuffInPages.get(3) << 4) | intBuffOutPages.get(3));
                            Byte.toString(allCounts);
                            hasData = true;
                        }
                        // One page is reserved for the header; for example, 1 + 2 + 1 = 4 pages
                        // fit one 4-page block, while 5 would need two.
                        int totalPages = 1 + inPages + outPages;
                        int count = totalPages / pagesPerBlock;
                        if (totalPages % pagesPerBlock != 0) {
                            count++;
                        }
                        boolean headerWritten = false;
                        boolean inDone = false;
                        boolean outDone = false;
                        int pageIndex = 0;
                        for (int blockIndex = 0; blockIndex < count; blockIndex++) {
                            block = new byte[this.blockSize];
                            for (int i = 0; i < pagesPerBlock; i++) {
                                if (!headerWritten) {
                                    // header: address, page counts and request type in the last four bytes
                                    ByteBuffer b = ByteBuffer.allocate(4);
                                    // Only the two low bytes of address are sent, high byte first,
                                    // so values above 65535 lose their upper bits.
                                    b.putInt(this.address);
                                    block[this.blockSize - 4] = b.get(2);
                                    block[this.blockSize - 3] = b.get(3);
                                    block[this.blockSize - 2] = allCounts;
                                    block[this.blockSize - 1] = this.requestType;
                                    headerWritten = true;
                                    // Without text, the header block is the only block written.
                                    if (!hasData) {
                                        break;
                                    }
                                } else if (!inDone) {
                                    // In block 0, slot 0 was used by the header, which lives in
                                    // the block's last four bytes, so data slots shift down one:
                                    // slots 1 to 3 land at offsets 0, 16 and 32. Later blocks
                                    // place slot i at i * 16.
                                    if (blockIndex == 0) {
                                        System.arraycopy(inBuff, pageIndex * 16, block, (i - 1) * 16, 16);
                                    } else {
                                        System.arraycopy(inBuff, pageIndex * 16, block, i * 16, 16);
                                    }
                                    pageIndex++;
                                    if (pageIndex >= inPages) {
                                        inDone = true;
                                        // Resetting pageIndex makes the out text start from the
                                        // beginning of its own buffer.
                                        pageIndex = 0;
                                    }
                                } else if (!outDone) {
                                    if (blockIndex == 0) {
                                        System.arraycopy(outBuff, pageIndex * 16, block, (i - 1) * 16, 16);
                                    } else {
                                        System.arraycopy(outBuff, pageIndex * 16, block, i * 16, 16);
                                    }
                                    pageIndex++;
                                    if (pageIndex >= outPages) {
                                        outDone = true;
                                        // Breaking here leaves the block's remaining slots zero.
                                        break;
                                    }
                                }
                            }
                            // Every request block is followed by waitForRead with a 2000 ms limit;
                            // an exception ends the task with success false.
                            this.channel.writeBlock(block);
                            try {
                                this.channel.waitForRead(2000);
                            } catch (Exception ems) {
                                ems.printStackTrace();
                                return null;
                            }
                        }
                        // Non-82 requests expect a single reply block; for 82, the first reply
                        // raises totalReadBlocks from the counts it carries.
                        int totalReadBlocks = 1;
                        boolean outReadDone = false;
                        int doneReading = 0;
                        boolean headerSkipped = false;
                        boolean inReadDone = false;
                        int cnt = 0;
                        while (doneReading < totalReadBlocks) {
                            try {
                                // Each reply block gets up to 3000 ms; an exception returns with
                                // success false.
                                this.channel.waitForWrite(3000);
                            } catch (Exception ems) {
                                ems.printStackTrace();
                                return null;
                            }
                            byte[] cmdBlock = this.channel.readBlock();
                            // A reply whose last bytes start with 78, 65, 75 sets nak and stops
                            // reading; the check after the loop then leaves success false.
                            if (cmdBlock[this.blockSize - 4] == (byte) 78 && cmdBlock[this.blockSize - 3] == (byte) 65 && cmdBlock[this.blockSize - 2] == (byte) 75) {
                                this.nak = true;
                                break;
                            }
                            if (this.requestType == (byte) 82) {
                                if (doneReading < 1) {
                                    // first reply block carries the in/out page counts
                                    byte readCounts = cmdBlock[2];
                                    Byte.toString(readCounts);
                                    // Counts decode as nibble + 1, mirroring the send side; for
                                    // example, 16 gives 2 in pages and 1 out page, 4 pages with
                                    // the header, so one block.
                                    inPages = ((readCounts & 240) >> 4) + 1;
                                    outPages = (readCounts & 15) + 1;
                                    int readPages = inPages + 1 + outPages;
                                    totalReadBlocks = readPages / pagesPerBlock;
                                    if (readPages % pagesPerBlock != 0) {
                                        totalReadBlocks++;
                                    }
                                }
                                for (int i = 0; i < pagesPerBlock; i++) {
                                    // Only the first 16 bytes of the first reply block are skipped
                                    // as header; all later blocks are pure data.
                                    if (!headerSkipped) {
                                        headerSkipped = true;
                                    } else if (!inReadDone) {
                                        Byte.toString(cmdBlock[i * 16]);
                                        Byte.toString(cmdBlock[(i * 16) + 1]);
                                        Byte.toString(cmdBlock[(i * 16) + 2]);
                                        Byte.toString(cmdBlock[(i * 16) + 3]);
                                        // Each page is appended as all 16 bytes in the platform
                                        // default charset, padding included; onPostExecute trims
                                        // it.
                                        this.primaryText = this.primaryText + new String(cmdBlock, i * 16, 16);
                                        if (++cnt >= inPages) {
                                            inReadDone = true;
                                            cnt = 0;
                                        }
                                    } else if (!outReadDone) {
                                        Byte.toString(cmdBlock[i * 16]);
                                        Byte.toString(cmdBlock[(i * 16) + 1]);
                                        Byte.toString(cmdBlock[(i * 16) + 2]);
                                        Byte.toString(cmdBlock[(i * 16) + 3]);
                                        this.secondaryText = this.secondaryText + new String(cmdBlock, i * 16, 16);
                                        if (++cnt >= outPages) {
                                            outReadDone = true;
                                            break;
                                        }
                                    }
                                }
                                doneReading++;
                                continue;
                            }
                            // For request types other than 82, the first reply without the NAK
                            // pattern counts as success, whatever it holds.
                            if (cmdBlock[this.blockSize - 4] == (byte) 65 && cmdBlock[this.blockSize - 3] == (byte) 67) {
                                byte status = cmdBlock[this.blockSize - 2];
                            }
                            this.success = true;
                            break;
                        }
                        // Reached after every 82 reply block is read, or after a break above; a
                        // NAK keeps success false.
                        if (!this.nak) {
                            this.success = true;
                        }
                        return null;
                    }
                } while (System.currentTimeMillis() - startTime <= 2000);
                this.cancel(true);
            } catch (Exception te) {
                te.printStackTrace();
                this.success = false;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // Only request 82 returns text; trim strips the zero padding from both ends, since NUL is
        // below the space character.
        if (this.requestType == (byte) 82) {
            this.primaryText = this.primaryText.trim();
            this.secondaryText = this.secondaryText.trim();
        } else {
            this.primaryText = null;
            this.secondaryText = null;
        }
        try {
            this.channel.nfc.close();
        } catch (Exception ems) {
            ems.printStackTrace();
        }
        // Each caller type gets its own action; BackupActivity shares the Main action with
        // MainActivity, and only those two carry the request type. Any other context gets no
        // broadcast.
        if (this.context instanceof AccountAddActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.AddAccount").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.NAK", this.nak));
        } else if (this.context instanceof MainActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.Main").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.Request", this.requestType).putExtra("DeviceDataTask.NAK", this.nak));
        } else if (this.context instanceof NotificationActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.Notification").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.NAK", this.nak));
        } else if (this.context instanceof BackupActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.Main").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.Request", this.requestType).putExtra("DeviceDataTask.NAK", this.nak));
        }

    }

    /**
     * Vibrates once for 50 ms with no initial delay; -1 means the pattern does not repeat.
     */
    public static void vibrate2(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 50}, -1);
    }


    /**
     * As onPostExecute, this closes the NFC connection and reports to the caller's activity;
     * BackupActivity shares the Main action.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        // Unlike onPostExecute, primaryText and secondaryText are neither trimmed nor cleared
        // here.
        try {
            this.channel.nfc.close();
        } catch (Exception ems) {
            ems.printStackTrace();
        }
        if (this.context instanceof AccountAddActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.AddAccount").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.NAK", this.nak));
        } else if (this.context instanceof MainActivity || this.context instanceof BackupActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.Main").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.Request", this.requestType).putExtra("DeviceDataTask.NAK", this.nak));
        } else if (this.context instanceof NotificationActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DeviceDataTask.Notification").putExtra("DeviceDataTask.Success", this.success).putExtra("DeviceDataTask.NAK", this.nak));
        }
    }

    @Override
    public void onPreExecute() {
        // Both flags start false for each run, so every early return in doInBackground reports
        // failure.
        this.success = false;
        this.nak = false;
    }
}
