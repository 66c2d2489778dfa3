/*
 * When the countdown ends, checks whether the tag last seen by AccountAddActivity can still be
 * connected. If so, it closes the connection and schedules a new 100 ms timer; once the tag is
 * gone, it finishes the activity.
 */
package app.log;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.CountDownTimer;

import com.gallevik.stashpass.activity.AccountAddActivity;

import java.io.IOException;

public class DismissTimer extends CountDownTimer {

    public final AccountAddActivity activity;

    public DismissTimer(AccountAddActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        NfcA nfcA = null;
        try {
            final Tag tempTag = AccountAddActivity.lastTag;
            // With no stored tag the timer ends without action and the activity stays open.
            if (tempTag != null) {
                nfcA = NfcA.get(tempTag);
                nfcA.connect();
                // While the card is still at the reader, look again shortly, without holding the
                // main thread.
                if (nfcA.isConnected()) {
                    nfcA.close();
                    new DismissTimer(activity, 100, 100).start();
                    return;
                }
                nfcA.close();
                activity.finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // seconds remaining
        long secondsRemaining = millisUntilFinished / 1000;
    }
}
