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
        final Tag tag = AccountAddActivity.lastTag;
        NfcA nfcA = null;
        try {
            final Tag tempTag = AccountAddActivity.lastTag;
            if (tempTag != null) {
                nfcA = NfcA.get(tempTag);
                nfcA.connect();
                while (true) {
                    System.out.println(1);
                    if (!nfcA.isConnected()) {
                        break;
                    }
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
        final Tag tag = AccountAddActivity.lastTag;
        // seconds remaining
        long secondsRemaining = millisUntilFinished / 1000;
    }
}
