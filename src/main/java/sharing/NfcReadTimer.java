/*
 * Countdown that checks its SettingsFragment owner's NFC tag when the total time runs out. If a
 * tag is held, it connects over NfcA, loops while the connection reports open, closes it, and
 * passes the stored intent with result code 43 to handleTagResult. No tag means no report.
 */
package sharing;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.CountDownTimer;

import java.io.IOException;

public class NfcReadTimer extends CountDownTimer {
    public final Intent intent;
    public final SettingsFragment owner;

    public NfcReadTimer(SettingsFragment settingsFragment, long totalTime, long itv, Intent intent) {
        super(totalTime,itv);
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
            // The catch path sends the same code 43, so a connect or close failure still reaches
            // the owner.
            e.printStackTrace();
            owner.handleTagResult(intent, 43);
        }

    }
}
