/*
 * Handles a three-item options list, and every item first cancels the fragment's current dialog.
 * Item 0 sets manual BLE connection mode, turns on auto-send, clears the static pending flag and
 * opens the popup variant for the requested source. Item 1 opens the plain popup. Item 2 closes
 * the connection when a write is pending and disconnects otherwise; other indexes do nothing.
 */
package sharing;

import android.content.DialogInterface;

import app.ble.BleController;

public class CardOptionsDialogListener implements DialogInterface.OnClickListener {
    public final CompanyListFragment fragment;

    public CardOptionsDialogListener(CompanyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                fragment.currentDialog.cancel();
                BleController.connectionMode = "manually";
                fragment.autoSend = true;
                CompanyListFragment.autoSendPending = false;
                fragment.showCompanySelectPopupFor(CompanyListFragment.requestedSource);
                return;
            case 1:
                fragment.currentDialog.cancel();
                fragment.showCompanySelectPopup(CompanyListFragment.requestedSource);
                return;
            case 2:
                fragment.currentDialog.cancel();
                if (BleController.writePending) {
                    CompanyListFragment.closeConnection();
                    return;
                } else {
                    BleController.disconnect();
                    return;
                }
            default:
        }
    }
}
