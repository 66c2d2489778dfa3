/*
 * OK handler for the password dialog on the confirmation screen: an empty entry gets an inline
 * error on the given input layout; otherwise the trimmed passcode is saved on the activity, the
 * dialog closes and the action mode picks the next step. Mode 0 sets the loading title, computes
 * restoreBufferLength and asks for a card tap; mode 3 opens the file picker; other modes only
 * close the dialog.
 */
package app.log;

import android.app.Dialog;
import android.content.Intent;
import android.database.SQLException;
import android.view.View;
import android.widget.FrameLayout;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.data.AccountWriter;
import androidx.transition.TransitionManager;

import java.util.ArrayList;

public class PasswordSubmitClickListener implements View.OnClickListener {
    public final FrameLayout layout;
    public final Dialog passwordDialog;
    public final ConfirmationCardActivity activity;
    public final TextInputEditText passwordInput;
    public final int actionMode;
    public final TextInputLayout inputLayout;

    public PasswordSubmitClickListener(ConfirmationCardActivity activity, FrameLayout layout, TextInputEditText passwordInput, TextInputLayout inputLayout, Dialog passwordDialog, int actionMode) {
        this.activity = activity;
        this.layout = layout;
        this.passwordInput = passwordInput;
        this.inputLayout = inputLayout;
        this.passwordDialog = passwordDialog;
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(View v) {
        TransitionManager.beginDelayedTransition(layout, null);

        // Only the untrimmed text is tested, so an entry such as three spaces passes and becomes
        // an empty char array.
        if (passwordInput.getText().toString().isEmpty()) {
            inputLayout.setError(activity.getResources().getString(R.string.invalid_password));
        } else {
            activity.passcodeChars = passwordInput.getText().toString().trim().toCharArray();
            passwordDialog.dismiss();

            switch (actionMode) {
                case 0:
                    activity.pendingActionTitle = "Retrieve Stash Card Data";
                    try {
                        // The returned cursor is closed at once, so the query has no effect on later
                        // steps.
                        ConfirmationCardActivity.db.rawQuery("SELECT _id,memory_length,memory_location FROM account", null).close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    new ArrayList<>();
                    // The value from computeNextMemoryLocation over the card store, counting from
                    // location 0, is kept as restoreBufferLength before the tap request is shown.
                    activity.restoreBufferLength = AccountWriter.computeNextMemoryLocation(activity.cardStore, 0);
                    activity.showTapRequestWithLayout((byte) 79, activity.getString(R.string.backupScrn_tap_request_title));

                    break;
                case 3:
                    // The picker accepts any MIME type and returns through onActivityResult with
                    // request code 42.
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
