/*
 * Moves a block of card memory over an NFC-A link in 64-byte frames, on a background thread. The
 * constructor opens an NfcI2cChannel to the tag. doInBackground waits for the channel to report a
 * finished transfer, then sends a first frame whose last nine bytes carry the start address, the
 * length and the request byte. For request 'I' it then sends the rest of data in more frames; for
 * request 'O' it gathers the answer frames into Bdata. Between frames it polls the channel's
 * status bits and, for keys longer than one byte, calls CardSession.isKeyMismatch. The result is
 * kept in success, nak and errorCode, which onPostExecute or onCancelled broadcast locally to the
 * activity passed as context.
 */
package app.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.data.DeviceCardDao;

import com.gallevik.stashpass.activity.AccountAddActivity;
import com.gallevik.stashpass.activity.BackupActivity;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.NotificationActivity;

import java.nio.ByteBuffer;

/**
 * One instance serves one exchange: the constructor, doInBackground and onPostExecute all share
 * the instance fields, and an AsyncTask can be executed only once.
 */
public class MemoryLocationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Bytes per frame, set to 64 once the channel object exists. The first frame keeps its last
     * nine bytes (positions 55 to 63) for the address, the length and the request byte.
     */
    public int frameSize;
    public NfcI2cChannel channel;
    public Tag tag;
    public int startAddress;
    /**
     * doInBackground counts this down as frames are sent or received, so after a run it no longer
     * holds the byte count that was asked for.
     */
    public int length;
    /**
     * For request 'I' this holds the bytes to send. For request 'O' it is replaced by Bdata's
     * backing array once reading ends.
     */
    public byte[] data;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public boolean success;
    /**
     * A key of exactly one byte skips every isKeyMismatch check in doInBackground. The first
     * authentication step is gated by DeviceCardDao.cardCode instead.
     */
    public byte[] key;
    public byte request;
    /**
     * Set when the answer frame ends in the letters N, A, K; errorCode then holds the byte just
     * before those letters.
     */
    public boolean nak;
    public byte errorCode;

    /**
     * The three counters are static, so every task instance shares them. chunkCount is reset at
     * the start of each doInBackground, but this class only ever increments updateCount.
     */
    public static int updateCount = 0;
    public static int chunkCount;
    public static int writeChunkCount;
    /**
     * Its capacity equals byteCount. The receive loop's countdown of length decides how much goes
     * in, and a put past the capacity throws BufferOverflowException.
     */
    public ByteBuffer Bdata;


    /**
     * If NfcI2cChannel cannot be built, channel stays null and isReady reports it. If only connect
     * fails, the first transceive in doInBackground throws, and the run ends with success false.
     */
    public MemoryLocationTask(Context context, byte requestCode, Tag tag, int startAddr, int byteCount, byte[] data, byte[] key) {
        CardSession.bytesToHex(key);

        this.context = context;
        this.request = requestCode;
        this.tag = tag;
        this.startAddress = startAddr;
        this.length = byteCount;
        this.key = key;

        CardSession.bytesToHex(this.key);

        // Only request 'I' keeps the caller's array. Every other request gets an empty buffer of
        // byteCount bytes to fill.
        if (this.request == (byte)'I') {
            this.data = data;
        } else {
            Bdata = ByteBuffer.allocate(byteCount);
        }

        try {
            this.channel = new NfcI2cChannel(tag);
            this.frameSize = 64;

            this.channel.nfc.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The pattern {0, 50} starts at once and vibrates for 50 ms. Repeat index -1 plays it a single
     * time.
     */
    public static void vibrate3(Context activityContext) {
        long duration = 50;
        long[] pattern = new long[]{0, duration};
        final int indexInPatternToRepeat = -1;

        Vibrator vibrator = (Vibrator) activityContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, indexInPatternToRepeat);
    }

    /**
     * Routes tags to the activity while it is in front; in onCreate the activity is not resumed
     * yet and the adapter refuses, so only the onResume call takes effect.
     */
    public static void enable(Activity activity, NfcAdapter nfcAdapter) {
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) return;
        // SINGLE_TOP hands the tag intent to the running instance through onNewIntent instead of
        // starting a new copy of the activity.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // FLAG_MUTABLE lets the system add the tag extras to the intent. The two nulls mean no
            // intent filters and no tech lists, so every discovered tag is dispatched.
            nfcAdapter.enableForegroundDispatch(activity,
                    PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("WrongThread")
    public Void doInBackground(Void... params) {
        // Busy-polls the channel until isTransferDone is true, and gives up after 500 ms.
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and success is
        // still false at that point.
        long startTime = System.currentTimeMillis();
        try {
            while (!channel.isTransferDone()) {
                if (System.currentTimeMillis() - startTime > 500) {
                    cancel(true);
                    return null;
                }
            }

            // Reset here because the field is static. A short 'I' request or any 'O' request
            // leaves it at 0, so the sending loop below is skipped for them.
            MemoryLocationTask.chunkCount = 0;
            byte[] input = new byte[0];
            byte[] buffer = new byte[this.frameSize];
            int buf_offset = 0;
            int inp_offset = 0;
            // Size of the chunk most recently taken from the input
            int chunkSize = 0;

            // Start address, big-endian
            ByteBuffer by = ByteBuffer.allocate(4);
            by.putInt(this.startAddress);
            // ByteBuffer writes big-endian, so a startAddress of 0x00001234 puts the bytes 00 00
            // 12 34 at positions 55 to 58 of a 64-byte frame.
            buffer[this.frameSize - 9] = by.get(0);
            buffer[this.frameSize - 8] = by.get(1);
            buffer[this.frameSize - 7] = by.get(2);
            buffer[this.frameSize - 6] = by.get(3);

            String aa = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 9] & 0xFF)).replace(' ', '0');
            String bb = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 8] & 0xFF)).replace(' ', '0');
            String cc = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 7] & 0xFF)).replace(' ', '0');
            String dd = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 6] & 0xFF)).replace(' ', '0');

            // Length, big-endian
            by = ByteBuffer.allocate(4);
            by.putInt(this.length);
            // The length goes to positions 59 to 62; for example, 100 becomes 00 00 00 64.
            buffer[this.frameSize - 5] = by.get(0);
            buffer[this.frameSize - 4] = by.get(1);
            buffer[this.frameSize - 3] = by.get(2);
            buffer[this.frameSize - 2] = by.get(3);

            aa = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 5] & 0xFF)).replace(' ', '0');
            bb = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 4] & 0xFF)).replace(' ', '0');
            cc = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 3] & 0xFF)).replace(' ', '0');
            dd = String.format("%8s", Integer.toBinaryString(buffer[this.frameSize - 2] & 0xFF)).replace(' ', '0');

            byte b5 = buffer[this.frameSize - 5];
            byte b6 = buffer[this.frameSize - 4];
            byte b7 = buffer[this.frameSize - 3];
            byte b8 = buffer[this.frameSize - 2];

            // The request byte is the last byte of the frame (position 63).
            buffer[this.frameSize - 1] = this.request;

            if (this.request == (byte)'I') {
                input = this.data;
                // When the data does not fit beside the header (more than 55 bytes), chunkCount
                // becomes ceil((length + 9) / frameSize). For length 100: 109 / 64 = 1 with
                // remainder 45, so 2 frames, the first carrying 55 data bytes.
                if (length > this.frameSize - 9) {
                    chunkCount = (length + 9) / this.frameSize;
                    if ((length + 9) % this.frameSize > 0) {
                        chunkCount = chunkCount + 1;
                    }
                    chunkSize = this.frameSize - 9;
                    System.arraycopy(input, inp_offset, buffer, buf_offset, chunkSize);
                } else {
                    // Short input fits in a single frame, with the data at the front and the
                    // header at the end. input must hold at least length bytes, otherwise
                    // arraycopy throws and the outer catch sets success false.
                    System.arraycopy(input, inp_offset, buffer, buf_offset, length);
                }
            }
            // Keeps the full frame count for the progress updates, because chunkCount is counted
            // down below.
            int totalChunks = chunkCount;

            byte[] response;

            // Authentication runs only when DeviceCardDao.cardCode does not have exactly one
            // element and AppState.cancelled is false. Any nonzero result ends the task with
            // success false.
            if(!(DeviceCardDao.cardCode.length == 1)) {
                if (!AppState.cancelled)
                    if (CardSession.authenticate(this.channel, this.key) != 0) {
                        success = false;
                        return null;
                    }
            }

            try {
                // The first frame is sent here. waitForRead then waits up to 100 ms for its status
                // bit to clear. Either exception returns early with success still false.
                this.channel.writeBlock(buffer);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            try {
                channel.waitForRead(100);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            if (this.request == (byte)'I') {
                if (chunkCount > 1) {
                    // From here on, chunkCount counts only the frames still to send, and that
                    // number is also the progress bar's maximum.
                    chunkCount = chunkCount - 1;
                    if (AppState.progressBar != null) AppState.progressBar.setMax(chunkCount);
                    inp_offset = chunkSize;
                    do {
                        // length shrinks by what the previous frame carried: 55 the first time, 64
                        // after that. Example with length 200 (4 frames): 145 and 81 remain after
                        // the first two steps and each is sent as a full 64-byte frame, then the
                        // last 17 bytes go out.
                        length = length - chunkSize;

                        if (length <= this.frameSize) {
                            // This is the final frame, so neither inp_offset nor chunkSize is
                            // advanced.
                            System.arraycopy(input, inp_offset, buffer, buf_offset, length);
                        } else {
                            updateCount += 1;

                            // Progress is posted to the UI thread through
                            // AppState.currentActivity. Only full middle frames post an update.
                            AppState.currentActivity.runOnUiThread(new PercentProgressUpdate(this, totalChunks));

                            chunkSize = this.frameSize;
                            System.arraycopy(input, inp_offset, buffer, buf_offset, chunkSize);
                            inp_offset += this.frameSize;
                        }

                        // A frame is sent only while the bit tested by hasPendingData is set.
                        // Otherwise the loop stops early and the task goes on to read the answer.
                        if (channel.hasPendingData()) {
                            if (!AppState.cancelled) {
                                if (this.key.length != 1)
                                    if (CardSession.isKeyMismatch(this.channel, this.key)) {
                                        success = false;
                                        return null;
                                    }
                            }

                            try {
                                this.channel.writeBlock(buffer);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return null;
                            }
                            try {
                                this.channel.waitForRead(100);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return null;
                            }
                        } else {
                            break;
                        }
                    } while (--chunkCount > 0);
                }
            }

            try {
                // Before the answer is read, waitForWrite waits up to 100 ms for its status bit to
                // become set.
                channel.waitForWrite(100);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            boolean mismatch = false;
            if (!AppState.cancelled)
                if (this.key.length != 1)
                    if (CardSession.isKeyMismatch(this.channel, this.key))
                        mismatch = true;
            if (mismatch) {
                success = false;
                return null;
            }

            // Building responseText throws if the reply is shorter than frameSize. The outer catch
            // turns that into success false.
            response = this.channel.readBlock();
            String responseText = new String(response, 0, this.frameSize, "UTF-8");

            byte b = response[this.frameSize - 10];
            b = response[this.frameSize - 9];
            b = response[this.frameSize - 8];
            b = response[this.frameSize - 7];
            b = response[this.frameSize - 6];
            b = response[this.frameSize - 5];
            aa = String.format("%8s", Integer.toBinaryString(response[this.frameSize - 5] & 0xFF)).replace(' ', '0');
            b = response[this.frameSize - 4];
            b = response[this.frameSize - 3];
            aa = String.format("%8s", Integer.toBinaryString(response[this.frameSize - 3] & 0xFF)).replace(' ', '0');
            b = response[this.frameSize - 2];
            aa = String.format("%8s", Integer.toBinaryString(response[this.frameSize - 2] & 0xFF)).replace(' ', '0');

            boolean readTimedOut;
            if (this.request == (byte)'O') {
                // this is a read request
                MemoryLocationTask.writeChunkCount = length / this.frameSize;
                if (length % this.frameSize > 0)
                    MemoryLocationTask.writeChunkCount = MemoryLocationTask.writeChunkCount + 1;
                // Send ProgressBar Update
                if (AppState.progressBar != null) AppState.progressBar.setMax(MemoryLocationTask.writeChunkCount);
                readTimedOut = false;
                int totalReadChunks = MemoryLocationTask.writeChunkCount;
                // Each pass stores the frame already read, then fetches the next one only if more
                // bytes remain. For 150 bytes it stores 64, then 64, then finally 22, which fills
                // Bdata exactly.
                do {
                    MemoryLocationTask.writeChunkCount = MemoryLocationTask.writeChunkCount - 1;
                    if (length <= this.frameSize) {
                        Bdata.put(response, 0, length);
                    } else {
                        // The whole reply array is stored, so each full frame adds as many bytes
                        // as the tag returned.
                        Bdata.put(response);
                        length = length - this.frameSize;

                        // Send ProgressBar Update
                        AppState.currentActivity.runOnUiThread(new StepProgressUpdate(this, totalReadChunks));


                        try {
                            // A timeout here stops reading early and sets readTimedOut. The last
                            // frame read then goes through the ACK/NAK check below.
                            this.channel.waitForWrite(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            readTimedOut = true;
                            break;
                        }
                        if (!AppState.cancelled)
                            if (this.key.length != 1)
                                if (CardSession.isKeyMismatch(this.channel, this.key)) {
                                    success = false;
                                    return null;
                                }
                        response = this.channel.readBlock();
                        responseText = new String(response, 0, this.frameSize, "UTF-8");

                        b = response[this.frameSize - 10];
                        b = response[this.frameSize - 9];
                        b = response[this.frameSize - 8];
                        b = response[this.frameSize - 7];
                        b = response[this.frameSize - 6];
                        b = response[this.frameSize - 5];
                        b = response[this.frameSize - 4];
                        b = response[this.frameSize - 3];
                        aa = String.format("%8s", Integer.toBinaryString(response[this.frameSize - 3] & 0xFF)).replace(' ', '0');
                        b = response[this.frameSize - 2];
                        aa = String.format("%8s", Integer.toBinaryString(response[this.frameSize - 2] & 0xFF)).replace(' ', '0');
                    }
                } while (MemoryLocationTask.writeChunkCount > 0);
                // After an early stop, the unfilled tail of the array stays zero, as
                // ByteBuffer.allocate left it.
                this.data = Bdata.array();
            } else {
                readTimedOut = false;
            }

            // The status check applies to every 'I' request and to a read that timed out. A
            // completed 'O' read skips it and ends with success true.
            if ((this.request == (byte)'I') || readTimedOut) {
                // The status letters sit at frameSize-4 to frameSize-2 (positions 60 to 62). For
                // N, A, K, the byte before them (position 59) is the error code.
                if ((response[this.frameSize - 4] == (byte) 'N') && (response[this.frameSize - 3] == (byte) 'A') && (response[this.frameSize - 2] == (byte) 'K')) {
                    nak = true;
                    errorCode = response[this.frameSize - 5];
                    // Avoid success
                }else if ((response[this.frameSize - 4] == (byte) 'A') && (response[this.frameSize - 3] == (byte) 'C') && (response[this.frameSize - 2] == (byte) 'K')) {
                    success = true;
                } else {
                    // Any other ending counts as failure, without setting nak.
                    success = false;
                    return null;
                }
            }

            // After a NAK the task returns with success still false.
            if (nak) {
                return null;
            }

            success = true;
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        return null;
    }

    /**
     * Returns false when the tag was null or NfcI2cChannel could not be built. A channel whose
     * connect failed still counts as ready.
     */
    public boolean isReady() {
        if ((tag == null)) return false;
        if ((channel == null)) return false;
        return true;
    }


    @Override
    public void onPostExecute(Void v) {
        try {
            // The tag connection is closed before any broadcast, whether or not the exchange
            // succeeded.
            this.channel.nfc.close();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Only a success clears AppState.cancelled; a failed run leaves it as it was.
        if (MemoryLocationTask.this.success) {
            AppState.cancelled = false;
        }



        // The receiver is chosen by the context's class, and a context that matches none of these
        // classes gets no broadcast. Only the Main action carries the request byte.
        if (this.context instanceof AccountAddActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.AddAccount")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        } else if (this.context instanceof ConfirmationCardActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.Main")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.Request", this.request)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        }  else if (this.context instanceof MainActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.Main")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.Request", this.request)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        }  else if (this.context instanceof NotificationActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.Notification")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        } else if (this.context instanceof BackupActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.Main")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.Request", this.request)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)

            );
        }
    }

    @Override
    public void onPreExecute() {
        // Each run starts as a failure. errorCode starts as the character '0' (byte 48), not the
        // value 0.
        this.success = false;
        this.nak = false;
        this.errorCode = (byte)'0';
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute, for example after the 500 ms wait in doInBackground gives
        // up. It does not touch AppState.cancelled.
        super.onCancelled();
        try {
            this.channel.nfc.close();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // As in onPostExecute, ConfirmationCardActivity and BackupActivity get the Main action.
        if (this.context instanceof AccountAddActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.AddAccount")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        } else if (this.context instanceof ConfirmationCardActivity || this.context instanceof MainActivity
                || this.context instanceof BackupActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.Main")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.Request", this.request)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        }  else if (this.context instanceof NotificationActivity) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("MemoryLocationTask.Notification")
                    .putExtra("MemoryLocationTask.Success", this.success)
                    .putExtra("MemoryLocationTask.NAK", nak)
                    .putExtra("MemoryLocationTask.Error", errorCode)
            );
        }
    }

    /**
     * err is compared as an int, so the 0xff case matches only 255. A byte errorCode of 0xFF
     * passed without masking arrives as -1 and maps to Unknown Error.
     */
    public String errorMessage(int err) {
        if(err == 1) return "Overflow Error";
        else if (err == 2) return "Communication Error 2";
        else if (err == 3) return "Communication Error 3";
        else if (err == 4) return "Communication Error 4";
        else if (err == 0xff) return "Unknown Command";
        else return "Unknown Error";
    }
}
