/*
 * Starts the backup flow. A pending restore leads to the retry dialog, and a set initialized flag
 * leads to the reset dialog. Otherwise NFC must be ready, the stored accounts are loaded, and the
 * password dialog opens with action code 0 when at least one account exists.
 */
package sharing;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.nfc.NfcDialogHelper;
import prefs.AppPreferences;

public class BackupClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public BackupClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.prefs.isRestorePending()) {
            fragment.showRestoreRetryDialog();
        } else if (AppPreferences.isInitialized()) {
            fragment.showResetIncompleteDialog();
        } else {
            // NFC is checked only when preferences do not already mark it ready. A failed check
            // ends the click before the database is opened.
            if (!fragment.prefs.isNfcReady()) {
                if (!new NfcDialogHelper().checkNfc(CompanyListFragment.currentActivity, fragment.nfcAdapter)) {
                    return;
                }
            }
            fragment.stashDb = DatabaseHelper.getInstance(fragment.getActivity());
            AccountWriter.loadDevices(fragment.stashDb);
            // accountCount is the static count filled by loadDevices just above, so those two
            // calls must run in this order. With zero accounts, a centered toast is shown instead
            // of the dialog.
            if (AccountWriter.accountCount > 0) {
                SettingsFragment.showPasswordDialog(fragment, 0);
                return;
            }
            Toast toast = Toast.makeText(fragment.getActivity(), Html.fromHtml("No accounts found!"), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
