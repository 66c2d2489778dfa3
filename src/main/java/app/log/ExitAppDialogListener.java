/*
 * Dialog button handler that terminates the process with exit status 0 when pressed; it keeps no
 * reference to the activity.
 */
package app.log;

import android.content.DialogInterface;

import com.gallevik.stashpass.activity.BackupActivity;

public class ExitAppDialogListener implements DialogInterface.OnClickListener {
    public ExitAppDialogListener(final BackupActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        System.exit(0);
    }
}
