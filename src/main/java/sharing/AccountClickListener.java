package sharing;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.CryptoUtils;
import errors.CryptoException;
import app.nfc.AppState;

/**
 * Handles the choice of an account from the company account list: loads the
 * account's stored data and opens the matching follow-up dialog.
 */
public class AccountClickListener implements DialogInterface.OnClickListener {
    /**
     * Fragment whose cursor, names and selection this listener reads and writes; every click
     * overwrites its selected account state.
     */
    public final CompanyListFragment owner;

    public AccountClickListener(CompanyListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg) {
        // when a choice was made
        String accountName = owner.accountChoices[arg];
        owner.accountCursor.moveToPosition(arg);
        // The cursor must be moved to the clicked row first, or every column read below comes from
        // the previous position.
        owner.accountId = owner.accountCursor.getInt(owner.accountCursor.getColumnIndex("_id"));
        CompanyListFragment.accountUuid = owner.accountCursor.getString(owner.accountCursor.getColumnIndex("account_uuid"));
        // Selected account is mirrored into AppState so other screens see the same uuid and id.
        AppState.accountUuid = CompanyListFragment.accountUuid;
        AppState.accountId = owner.accountId;
        String nickname = owner.accountCursor.getString(owner.accountCursor.getColumnIndex("nickname"));
        owner.dataMap.put("Key", owner.getAccountKey());
        try {
            // Any exception from here on resets the memory location and length to 0, so a row
            // without stored data still reaches the dialogs below.
            owner.memoryLocation = owner.accountCursor.getInt(owner.accountCursor.getColumnIndex("memory_location"));
            owner.memoryLength = owner.accountCursor.getInt(owner.accountCursor.getColumnIndex("memory_length"));
            if (CompanyListFragment.cardManager.isReady())   {
                byte[] content = owner.accountCursor.getBlob(owner.accountCursor.getColumnIndex("package"));
                owner.dataMap.put("Byte_Content", content);
                owner.username = null;
                owner.password = null;
                try {
                    String encryptedBundle = owner.getEncryptedPayload();
                    // A null payload leaves username and password null, not those of the previous
                    // selection.
                    if (encryptedBundle != null) {
                        // username and encrypted password are tab separated
                        String[] split = encryptedBundle.split("\t");
                        // Fewer than two fields leaves the credentials null instead of
                        // failing on index.
                        if (split != null && split.length >= 2) {
                            owner.username = split[0];
                            owner.password = CryptoUtils.decrypt(split[1]);
                        }
                    }
                } catch (CryptoException e) {
                    Toast.makeText(CompanyListFragment.currentActivity, "Data Decryption Error! Try again.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }
            } else  {
                owner.username = null;
                owner.password = null;
            }
        } catch (Exception e) {
            // this means may not have any data
            owner.memoryLocation = 0;
            owner.memoryLength = 0;
        }

        // Readiness is checked again here, so the dialog shown depends on the state now, not on
        // the branch taken above.
        if (CompanyListFragment.cardManager.isReady()) {
            // the same order as the one-account pick in CompanyListFragment.childClickListener
            if (AppState.autofillRequest) {
                owner.loadCredentialsSecure();
            }
            if (CompanyListFragment.updatePasswordPending) {
                owner.showPasswordUpdateDialog(CompanyListFragment.MEMORY_READ_REQUEST, owner.selectedCompanyName);
                return;
            }
            if (CompanyListFragment.autoSendPending) {
                LocalBroadcastManager.getInstance(CompanyListFragment.appContext)
                        .sendBroadcast(new Intent("MemoryLocationTask.Main").putExtra("MemoryLocationTask.Success", true).putExtra("MemoryLocationTask.Request", CompanyListFragment.MEMORY_READ_REQUEST));
                return;
            }
            owner.showDeviceDataDialog();
        } else {
            if (CompanyListFragment.updatePasswordPending) {
                // Both dialogs are opened with the same read request and the fragment's selected
                // company name.
                owner.showPasswordUpdateDialog(CompanyListFragment.MEMORY_READ_REQUEST, owner.selectedCompanyName);
            } else {
                owner.showTapRequest(CompanyListFragment.MEMORY_READ_REQUEST, owner.selectedCompanyName);
            }
        }
    }
}
