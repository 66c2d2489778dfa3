/*
 * Handles the OK tap of the backup password dialog: an empty entry gets an inline error, otherwise
 * the trimmed password is stored on the activity, the dialog closes and the mode given at
 * construction picks the next step. Mode 0 prepares the activity's read state and asks for a card
 * tap, mode 3 opens the system file picker, and any other mode only closes the dialog.
 */
package app.log;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.BackupActivity;

import app.data.AccountWriter;
import androidx.transition.TransitionManager;

import java.util.ArrayList;

public class BackupOptionClickListener implements View.OnClickListener {
    public final FrameLayout layout;
    public final BackupActivity activity;
    public final Dialog passwordDialog;
    public final int actionMode;

    public BackupOptionClickListener(BackupActivity activity, FrameLayout layout, Dialog passwordDialog, int actionMode) {
        this.activity = activity;
        this.layout = layout;
        this.passwordDialog = passwordDialog;
        this.actionMode = actionMode;
    }

    public void onClick(View v) {
        // Starting a delayed transition before the layout changes lets the error text appear
        // animated.
        TransitionManager.beginDelayedTransition(this.layout, null);

        // Only the untrimmed text is tested, so an entry of spaces only passes and becomes an
        // empty char array.
        if (activity.passwordInput.getText().toString().isEmpty()) {
            activity.passwordLayout.setError(activity.getResources().getString(R.string.invalid_password));
        } else {
            activity.passwordChars = activity.passwordInput.getText().toString().trim().toCharArray();
            passwordDialog.dismiss();

            switch (actionMode) {
                case 0:
                    activity.pendingAction = "Read All Card Content";
                    activity.exportMode = true;
                    // The cursor, the fresh row list and cardDataLength are all set before the tap
                    // request, so the read that follows starts from them.
                    activity.queryAccountCursor();
                    activity.importedRows = new ArrayList<>();
                    activity.cardDataLength = AccountWriter.computeNextMemoryLocation(activity.dbHelper, 0);
                    activity.showSimpleTapRequest((byte) 79, activity.getString(R.string.backupScrn_tap_request_title));

                    break;
                // The picker accepts any MIME type and its result comes back through
                // onActivityResult with request code 42.
                case 3:
                    activity.startActivityForResult(
                            new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("*/*"),
                            42);

                default:
                    break;
            }
        }
    }
}
