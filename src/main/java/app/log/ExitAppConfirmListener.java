/*
 * Dialog button handler that ends the whole process with exit status 0; the activity passed in is
 * not kept.
 */
package app.log;

import android.content.DialogInterface;

import com.gallevik.stashpass.activity.BackupActivity;

public class ExitAppConfirmListener implements DialogInterface.OnClickListener {
    public ExitAppConfirmListener(final BackupActivity activity) {
    }

    public void onClick(DialogInterface dialog, int id) {
        System.exit(0);
    }
}
