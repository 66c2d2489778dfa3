/*
 * Checks that the device can use NFC before a tap, returning true only when an adapter exists and
 * is enabled. In the two other cases it shows a dialog and returns false at once, without waiting
 * for the user's choice.
 */
package app.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.gallevik.stashpass.R;

public class NfcDialogHelper {
    public boolean checkNfc(Activity activity, NfcAdapter nfcAdapter){
        AlertDialog.Builder alertBuilder;
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                return true;
            } else {
                // Back presses and outside taps cannot dismiss this dialog. Enable NFC opens the
                // system NFC settings screen, and Cancel only closes the dialog.
                alertBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme_ReqTap)
                        .setTitle("NFC is disabled")
                        .setMessage("Stash requires NFC to tap your StashPass.\nPlease enable NFC to continue.")
                        .setCancelable(false)
                        .setPositiveButton("Enable NFC", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                // NEW_TASK lets the settings screen start as its own task, apart
                                // from the calling activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
            }
        } else {
            // Without an adapter, the dialog only informs the user; its Ok button just closes it.
            alertBuilder = new AlertDialog.Builder(activity)
                    .setTitle("This phone does not have NFC. You cannot perform this task.")
                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {}
                    });
        }
        alertBuilder.show();
        return false;
    }
}
