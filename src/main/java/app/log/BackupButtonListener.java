/*
 * Handles a button click by preparing the backup activity for a primary-card read: it sets the
 * pending action, the global message key and two flags, then shows a tap request.
 */
package app.log;

import android.view.View;

import app.data.AccountWriter;
import app.nfc.AppState;
import com.gallevik.stashpass.activity.BackupActivity;

public class BackupButtonListener implements View.OnClickListener {
    public final BackupActivity activity;

    public BackupButtonListener(BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pendingAction = "Read Primary Card";
        AppState.messageText = "read_primary_card";
        // Set true here and false by ExportButtonListener, which shows a similar tap request.
        activity.exportMode = true;
        activity.restoreRequested = true;
        activity.cardDataLength = AccountWriter.computeNextMemoryLocation(activity.dbHelper, 0);
        activity.showTapRequest((byte) 79, activity.pendingAction);
    }
}
