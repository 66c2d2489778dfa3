/*
 * Countdown that checks the NFC tag held by its SettingsFragment owner when time runs out. With a
 * tag present, it connects over NfcA, loops until the connection reports closed, closes it, and
 * reports result code 43 with the stored intent through handleTagResult. Without a tag, nothing is
 * reported.
 */
package sharing;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.CountDownTimer;

import java.io.IOException;

public class NfcReadRetryTimer extends CountDownTimer {
    public final SettingsFragment owner;
    public final Intent intent;

    public NfcReadRetryTimer(SettingsFragment settingsFragment, long seconds, long itv, Intent intent) {
        super(seconds,itv);
        this.owner = settingsFragment ;
        this.intent = intent ;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long secondsLeft = millisUntilFinished / 1000;

    }

    @Override
    public void onFinish() {
        try {
            Tag tmpTag = owner.nfcTag;
            if (tmpTag != null) {
                NfcA n = NfcA.get(tmpTag);
                n.connect();
                // wait until the tag leaves the field
                do {
                    System.out.println(1);
                } while(n.isConnected());
                n.close();
                owner.handleTagResult(intent, 43);

            }
        } catch (IOException e) {
            e.printStackTrace();
            owner.handleTagResult(intent, 43);
        }
    }
}
