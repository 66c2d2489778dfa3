/*
 * Opens the setup bottom sheet only when NfcDialogHelper.checkNfc approves the NFC state for the
 * current activity; otherwise it returns without showing anything. The sheet is stored on the
 * activity so ShowWelcomeWarningTask can cancel it later.
 */
package app.log;

import android.view.View;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.nfc.AppState;
import app.nfc.NfcDialogHelper;

public class ShowSetupDialogClickListener implements View.OnClickListener {
    public final ConfirmationCardActivity activity;

    public ShowSetupDialogClickListener(ConfirmationCardActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        if (
                !new NfcDialogHelper().checkNfc(AppState.currentActivity, activity.nfcAdapter)
        ) {
            return;
        }

        View bottomSheetView = activity.getLayoutInflater().inflate(R.layout.stashpass_setup_bottom_dialog, null);
        activity.bottomSheet = new BottomSheetDialog(AppState.currentActivity);
        activity.bottomSheet.setContentView(bottomSheetView);
        activity.bottomSheet.show();
    }
}
