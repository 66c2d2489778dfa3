package sharing;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import com.gallevik.stashpass.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

import app.data.CompanyDao;
import app.data.AccountWriter;
import errors.CryptoException;
import util.DebugLog;

/**
 * Confirms the transfer of the selected import accounts into the stash.
 */
public class TransferConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Lists of ids taken from the dialog; accountIds and companyIds are read by the same index k.
     */
    public final SettingsFragment fragment;
    public final ArrayList accountIds;
    public final ArrayList companyIds;

    public TransferConfirmListener(SettingsFragment fragment, ArrayList accountIds, ArrayList companyIds) {
        this.fragment = fragment;
        this.accountIds = accountIds;
        this.companyIds = companyIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String TAG1 = SettingsFragment.TAG;
        fragment.selectedRows.size();
        if (fragment.selectedRows.size() > 0) {
            fragment.pendingUsernames = new ArrayList<>();
            fragment.pendingPasswords = new ArrayList<>();
            fragment.pendingAccountIds = new ArrayList<>();
            fragment.pendingCompanyNames = new ArrayList<>();
            fragment.pendingNicknames = new ArrayList<>();
            fragment.pendingWebLinks = new ArrayList<>();
            fragment.pendingOffsets = new ArrayList<>();
            fragment.pendingLengths = new ArrayList<>();
            // Starting offset is the byte total already in the stash, where readImportFile stored the rows.
            int offset = AccountWriter.computeNextMemoryLocation(fragment.stashDb, -1);
            offset = fragment.usedBytes;

            for (int j = 0; j < fragment.selectedRows.size(); j++) {
                String TAG3 = SettingsFragment.TAG;

                int index = fragment.selectedRows.get(j);
                String com = fragment.importCompanies.get(index);
                String nick = fragment.importNicknames.get(index);
                String user = fragment.importUsers.get(index);
                String password = fragment.importPasswords.get(index);
                String link = fragment.importWebLinks.get(index);
                String linkArr= Objects.toString(fragment.importWebLinks);
                String TAG4 = SettingsFragment.TAG;
                // The company of this name is removed before its account is stored again.
                CompanyDao.selectCompanyByName(fragment.stashDb, com);
                // Length is taken before encryptAndStore replaces byteContent, so it is the
                // previous account's size.
                int sizebSFar = fragment.byteContent.length;
                SettingsFragment.encryptAndStore(fragment, user, password);
                fragment.pendingUsernames.add(user);
                fragment.pendingPasswords.add(password);
                fragment.pendingCompanyNames.add(com);
                fragment.pendingNicknames.add(nick);
                fragment.pendingWebLinks.add(link);
                fragment.pendingAccountIds.add(SettingsFragment.accountIds.get(index));
                // Offsets add up: with a base of 100 and accounts of 20 and 30 bytes, the second
                // starts at 120.
                if(j!=0) {
                    offset= offset+sizebSFar;
                }
                fragment.pendingLengths.add(fragment.byteContent.length);
                fragment.pendingOffsets.add(offset);
                int accountLength = fragment.byteContent.length;

            }

            String TAG2 = SettingsFragment.TAG;
            // The card write covers the selected records only: from the stash's end to the last one's end.
            int totalBytes = offset + fragment.byteContent.length;

            fragment.memoryLocation = fragment.usedBytes;

            fragment.memoryLength = totalBytes - fragment.usedBytes;
            fragment.byteContent = new byte[fragment.memoryLength];
            fragment.accountCursor = null;
            byte[] currentContent = null;
            int i =0;
            // Offsets start after the stash's bytes; the buffer holds only the records from there.
            offset = fragment.usedBytes;
            for (int p = 0; fragment.pendingUsernames.size() > p; p++) {
                String val = String.valueOf(fragment.pendingAccountIds.get(p));
                // Row for the account id stored in pendingAccountIds at the same index.
                Cursor myCursor = SettingsFragment.database.rawQuery("SELECT _id,memory_length,memory_location FROM account WHERE _id=?", new String[]{val});
                myCursor.moveToFirst();
                int count = myCursor.getCount();
                myCursor.close();

                String newUsername = String.valueOf(fragment.pendingUsernames.get(p));
                String newPassword = String.valueOf(fragment.pendingPasswords.get(p));
                /*
                * Now transfer the content into writeAccount
                * */
                int previousLength = 0;
                try {
                    fragment.encryptRecord(newUsername,newPassword);
                    if(currentContent!=null) {
                        // Length of the previous record, needed before currentContent is
                        // overwritten.
                        previousLength = currentContent.length;
                    }
                    currentContent=fragment.cryptoResult.get("Byte_Content");
                    currentContent=fragment.cryptoResult.get("Byte_Content");
                } catch (CryptoException e) {
                    currentContent=null;
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    currentContent=null;
                    e.printStackTrace();
                }
                if (currentContent == null) {
                    // A record that cannot be encrypted stops the import, and its rows go as on Cancel.
                    new TransferConfirmListener(fragment, SettingsFragment.accountIds, fragment.companyIds).removeRows();
                    SettingsFragment.showIncompleteToast(fragment, fragment.operation);
                    return;
                }

                int bytesHere = currentContent.length;
                byte[] bytesStored = null;

                // Bytes are passed on only when prefs is ready; otherwise null is written with the
                // length.
                if(fragment.prefs.isReady()){
                    fragment.prefs.isReady();
                    if (currentContent !=null) {
                        bytesStored =  currentContent;
                    }
                }else{
                    fragment.prefs.isReady();
                    if (currentContent !=null) {
                        bytesStored = null;
                    }
                }

                // Each record starts where the previous one ended; the first at the stash's end.
                if (i == 0) {
                    offset = fragment.usedBytes;
                    AccountWriter.updateMemory(fragment.stashDb, val, offset,  bytesHere, bytesStored,fragment.prefs);
                } else {
                    offset += previousLength;
                    if (i == 1) {
                        AccountWriter.updateMemory(fragment.stashDb, val, offset,  bytesHere, bytesStored,fragment.prefs);
                    } else {
                        AccountWriter.updateMemory(fragment.stashDb, val, offset,  bytesHere, bytesStored,fragment.prefs);
                    }
                }
                String TAG5 = SettingsFragment.TAG;
                currentContent.toString();

                // The record is copied into the buffer at its place in the region.
                fragment.copyBytes(currentContent,fragment.byteContent, offset - fragment.usedBytes);

                i++;
            }
            removeRows();

            // After the writes the user is asked to tap, with code 73.
            fragment.showTapRequest((byte) 73, fragment.getString(R.string.transfer_subtitle));
        }else{
            // Nothing is written when no row is selected, and the rows readImportFile stored go.
            removeRows();
            Toast.makeText(fragment.getActivity(), "Please select some account list", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Deletes the stored import rows given (the ones not taken), or the whole company when it has
     * no other account.
     */
    public void removeRows() {
        Objects.toString(accountIds);
        for (int k = 0; accountIds.size() > k; k++) {
            final ArrayList<String> name = AccountWriter.loadNicknames(fragment.stashDb, (Integer) companyIds.get(k),  fragment.getActivity());
            final Cursor cursorData = AccountWriter.cursor;
            fragment.accountCursor = cursorData;
            if (name.size() > 1){
                AccountWriter.deleteAccountAndTouchCompany(fragment.stashDb, (Integer) companyIds.get(k),(Integer) accountIds.get(k));
                String TAG6 = SettingsFragment.TAG;
                DebugLog.message("Account deleted!=>:").append(accountIds.get(k));
            }
            else{
                CompanyDao.deleteCompany(fragment.stashDb, (Integer) companyIds.get(k));
                String TAG7 = SettingsFragment.TAG;
                DebugLog.message("Company deleted!=>:").append(companyIds.get(k));
            }

        }
    }
}
