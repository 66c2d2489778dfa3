/*
 * Countdown that, when it runs out, cancels the activity's pending NFC operation and closes the
 * activity; a failed cancel is only printed and does not stop the finish.
 */
package app.log;

import android.os.CountDownTimer;

import com.gallevik.stashpass.activity.BackupActivity;

import java.io.IOException;

public class BackupTimeoutTimer extends CountDownTimer {
    public final BackupActivity activity;

    public BackupTimeoutTimer(BackupActivity activity, long timeout, long interval) {
        super(timeout, interval);
        this.activity = activity;
    }

    public void onFinish() {
        try {
            activity.cancelPendingNfcOperation();
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.finish();
    }

    public void onTick(long millisUntilFinished) {
        long secondsLeft = millisUntilFinished / 1000L;
    }
}
