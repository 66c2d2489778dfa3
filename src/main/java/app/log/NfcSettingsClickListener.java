/*
 * Dialog button handler that opens the system NFC settings screen, where NFC can be switched on;
 * the new-task flag starts that screen in its own task.
 */
package app.log;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.gallevik.stashpass.activity.BackupActivity;

public class NfcSettingsClickListener implements DialogInterface.OnClickListener {
    public final BackupActivity activity;

    public NfcSettingsClickListener(BackupActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }
}
