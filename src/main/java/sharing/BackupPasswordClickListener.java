/*
 * Handles the OK button of the password dialog. An empty entry is rejected; otherwise the trimmed
 * password is stored on the fragment and the action code picks the next step. Code 3 opens a
 * document picker for restoring. Code 0 prepares a backup: when NFC is marked ready, it reads the
 * account blobs from the database, decrypts each into name and password rows, and then asks where
 * to create the file. Otherwise it records a memory range and shows a tap prompt. Cursor, rows,
 * crypto map and operation label all live on the shared SettingsFragment, so the order of these
 * assignments matters.
 */
package sharing;

import android.app.Dialog;
import android.content.Intent;
import android.database.SQLException;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import util.CryptoUtils;
import app.data.AccountWriter;
import androidx.transition.TransitionManager;

import com.gallevik.stashpass.R;

import java.util.ArrayList;

public class BackupPasswordClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;
    public final FrameLayout layout;
    public final Dialog dialog;
    public final int action;

    public BackupPasswordClickListener(SettingsFragment fragment, FrameLayout layout, Dialog dialog, int action) {
        this.fragment = fragment;
        this.layout = layout;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // Starts a delayed transition on the dialog layout so the error text set below is animated
        // in.
        TransitionManager.beginDelayedTransition(layout, null);
        // The emptiness test uses the untrimmed text while the stored value is trimmed, so an
        // entry of only spaces passes and yields an empty char array.
        if (fragment.passwordInput.getText().toString().isEmpty()) {
            fragment.passwordInputLayout.setError(fragment.getResources().getString(R.string.invalid_password));
        } else {
            fragment.password = fragment.passwordInput.getText().toString().trim().toCharArray();
            dialog.dismiss();
            int i = action;
            // Only codes 0 and 3 lead anywhere. Any other value just closes the dialog after the
            // password is stored.
            if (i != 0) {
                if (i == 3) {
                    fragment.operation = "Restoring from backup file";
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    // Request code 42 comes back with the result of the picked restore file, and
                    // the type filter accepts any file.
                    fragment.startActivityForResult(intent, 42);
                }
            } else {
                fragment.operation = "Creating backup file";
                fragment.exporting = true;
                if (fragment.prefs.isNfcReady()) {
                    fragment.prefs.isNfcReady();
                    fragment.loadAccountCursor();
                    fragment.secretRows = new ArrayList<>();
                    // The returned value sizes the combined buffer. Every row's memory_location
                    // plus memory_length must fit inside it, or the arraycopy below throws.
                    int len = AccountWriter.computeNextMemoryLocation(fragment.stashDb, 0);
                    // The cursor is closed and reopened with a query that also returns the package
                    // blob needed for the copy.
                    fragment.accountCursor.close();
                    fragment.accountCursor = null;
                    fragment.secretRows = new ArrayList<>();
                    try {
                        fragment.accountCursor = SettingsFragment.database.rawQuery("SELECT _id,memory_length,memory_location,package FROM account", null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // With no rows, an empty-database toast ends the flow before the buffer is
                    // allocated.
                    if (fragment.accountCursor.getCount() == 0) {
                        fragment.showEmptyDatabaseToast();
                        return;
                    }
                    byte[] bytes = new byte[len];
                    fragment.accountCursor.moveToFirst();
                    // First pass: each blob is copied into the combined buffer at its own
                    // memory_location. For example, rows at 0 with length 48 and at 48 with length
                    // 64 fill bytes 0 to 47 and 48 to 111.
                    do {
                        int loc = fragment.accountCursor.getInt(fragment.accountCursor.getColumnIndex("memory_location"));
                        int size = fragment.accountCursor.getInt(fragment.accountCursor.getColumnIndex("memory_length"));
                        byte[] account = fragment.accountCursor.getBlob(fragment.accountCursor.getColumnIndex("package"));
                        System.arraycopy(account, 0, bytes, loc, size);
                    } while (fragment.accountCursor.moveToNext());
                    fragment.accountCursor.close();
                    fragment.accountCursor = null;
                    fragment.secretRows = new ArrayList<>();
                    // The cursor is reopened so the second pass walks the same rows again from the
                    // start.
                    try {
                        fragment.accountCursor = SettingsFragment.database.rawQuery("SELECT _id,memory_length,memory_location,package FROM account", null);
                    } catch (SQLException e2) {
                        e2.printStackTrace();
                    }
                    if (fragment.accountCursor.getCount() == 0) {
                        fragment.showEmptyDatabaseToast();
                        return;
                    }
                    fragment.accountCursor.moveToFirst();
                    do {
                        // cryptoResult is fragment state reused for every row, so it is cleared
                        // before this row's key and bytes are stored, just ahead of decryptRecord.
                        fragment.cryptoResult.clear();
                        fragment.accountId = fragment.accountCursor.getInt(fragment.accountCursor.getColumnIndex("_id"));
                        int loc = fragment.accountCursor.getInt(fragment.accountCursor.getColumnIndex("memory_location"));
                        int size = fragment.accountCursor.getInt(fragment.accountCursor.getColumnIndex("memory_length"));
                        fragment.accountCursor.getBlob(fragment.accountCursor.getColumnIndex("package"));
                        // Slice this account's bytes out of the combined buffer
                        byte[] buffer = new byte[size];
                        // The slice is read back from the combined buffer rather than from the
                        // row's own blob, so any later row whose range overlapped this one has
                        // already overwritten those bytes.
                        int j = 0;
                        while (j < size) {
                            buffer[j] = bytes[j + loc];
                            j++;
                        }
                        fragment.cryptoResult.put("Key", fragment.readEncryptionKey());
                        fragment.cryptoResult.put("Byte_Content", buffer);
                        try {
                            String decryptedContent = fragment.decryptRecord();
                            if (decryptedContent != null) {
                                // A decrypted record needs a tab between name and password. A
                                // record without one aborts the whole backup with an incomplete
                                // toast, while a null result skips the row silently.
                                if (decryptedContent.indexOf("\t") < 0) {
                                    SettingsFragment.showIncompleteToast(fragment, fragment.operation);
                                    fragment.accountCursor.close();
                                    return;
                                }
                                String[] strArr2 = decryptedContent.split("\t");
                                // Only the first two fields are used. The password field goes
                                // through CryptoUtils.decrypt, and each row is stored as name,
                                // password and the account id as text.
                                if (strArr2 != null && strArr2.length >= 2) {
                                    fragment.accountName = strArr2[0];
                                    fragment.decryptedPassword = CryptoUtils.decrypt(strArr2[1]);
                                    String[] Temp = {fragment.accountName, fragment.decryptedPassword, "" + fragment.accountId};
                                    fragment.secretRows.add(Temp);
                                    fragment.secretRows.size();
                                }
                            }
                        } catch (Exception e3) {
                            // Any exception here aborts the whole backup rather than skipping the
                            // row, so no file is requested.
                            e3.printStackTrace();
                            SettingsFragment.showIncompleteToast(fragment, fragment.operation);
                            fragment.accountCursor.close();
                            return;
                        }
                    } while (fragment.accountCursor.moveToNext());
                    // The success toast appears before the user chooses where to save. Request
                    // code 43 marks the create-document result, and backupFileName supplies the
                    // suggested title.
                    Toast pgToast2 = Toast.makeText(fragment.getActivity(), "Backup File Created!", Toast.LENGTH_LONG);
                    pgToast2.setGravity(Gravity.CENTER, 0, 0);
                    pgToast2.show();
                    Intent intentBackup = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intentBackup.addCategory("android.intent.category.OPENABLE");
                    intentBackup.setType("*/*");
                    intentBackup.putExtra("android.intent.extra.TITLE", SettingsFragment.backupFileName());
                    fragment.startActivityForResult(intentBackup, 43);
                    return;
                }
                // Without NFC marked ready, the range from offset 0 to the computed length is
                // stored on the fragment and a tap prompt is shown instead of reading the database
                // here.
                fragment.loadAccountCursor();
                fragment.secretRows = new ArrayList<>();
                int len2 = AccountWriter.computeNextMemoryLocation(fragment.stashDb, 0);
                fragment.memoryLocation = 0;
                fragment.memoryLength = len2;
                fragment.prefs.isNfcReady();
                fragment.showTapPrompt((byte) 79, fragment.getString(R.string.backupScrn_tap_request_title));
            }
        }
    }
}
