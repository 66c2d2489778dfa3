package sharing;

import android.content.DialogInterface;

import app.ble.BleController;

public class CardOptionsDialogListener implements DialogInterface.OnClickListener {
    public final AccountsFragment fragment;

    public CardOptionsDialogListener(AccountsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                fragment.currentDialog.cancel();
                BleController.connectionMode = "manually";
                fragment.autoSend = true;
                AccountsFragment.autoSendPending = false;
                fragment.resolveSourceCompany(AccountsFragment.requestedSource);
                return;
            case 1:
                fragment.currentDialog.cancel();
                fragment.showCompanySelectPopup(AccountsFragment.requestedSource);
                return;
            case 2:
                fragment.currentDialog.cancel();
                if (BleController.writePending) {
                    AccountsFragment.closeConnection();
                    return;
                } else {
                    BleController.disconnect();
                    return;
                }
            default:
        }
    }
}
