/*
 * Countdown that, when it runs out, cancels the activity's pending NFC operation and then starts
 * the stored intent for a result with request code 43; an IOException from the cancel is only
 * printed, so the intent still starts.
 */
package app.log;

import android.content.Intent;
import android.os.CountDownTimer;

import com.gallevik.stashpass.activity.BackupActivity;

import java.io.IOException;

public class BackupRetryTimer extends CountDownTimer {
    public final Intent intent;
    public final BackupActivity activity;

    public BackupRetryTimer(BackupActivity activity, long timeout, long interval, Intent intent) {
        super(timeout, interval);
        this.activity = activity;
        this.intent = intent;
    }

    public void onFinish() {

        try {
            activity.cancelPendingNfcOperation();
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.startActivityForResult(intent, 43);
    }

    public void onTick(long millisUntilFinished) {
        long secondsLeft = millisUntilFinished / 1000L;
    }
}
