package sharing;

import android.content.DialogInterface;

import app.ble.BleController;

public class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final CompanyListFragment fragment;

    public ConfirmDialogListener(CompanyListFragment accountsFragment) {
        this.fragment = accountsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The autofill request is cleared first, whichever way the BLE link is then closed.
        fragment.clearAutofillRequest();
        // With a write pending, the connection is closed through the fragment; otherwise BLE is
        // disconnected directly.
        if (BleController.writePending) {
            CompanyListFragment.closeConnection();
        } else {
            BleController.disconnect();
        }
    }


}
