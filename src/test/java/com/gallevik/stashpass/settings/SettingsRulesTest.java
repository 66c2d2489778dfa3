package com.gallevik.stashpass.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevik.stashpass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.util.FileCryptoUtil;
import cardsim.ShadowSimNfcA;
import prefs.AppPreferences;
import sharing.SettingsFragment;

/** The rules under the settings jobs, in phone storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class SettingsRulesTest {

    @Test
    public void restoreTakesOnlyTheBackupsPasswordAndGivesBackTheSameAccounts() throws Exception {
        Stash s = new Stash(null);
        s.add("Acme", "acme.com", "work", "ann", "pw1");
        s.add("Bank", null, "home", "bob", "pa\"ss,2");
        List<String> backedUp = s.accounts();
        SettingsFragment f = s.open();
        File file = s.backup(f, "secret");
        s.add("Club", "club.com", "play", "cat", "pw3");
        List<String> changed = s.accounts();

        f.getView().findViewById(R.id.restore_btn).performClick();
        Stash.password("wrong");
        s.pick(Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Invalid Password!\nPlease try again! ", ShadowToast.getTextOfLatestToast());
        assertEquals(changed, s.accounts());

        f.getView().findViewById(R.id.restore_btn).performClick();
        Stash.password("secret");
        s.pick(Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals(backedUp, s.accounts());
        assertFalse(new AppPreferences(s.activity).isRestorePending());
    }

    @Test
    public void backupKeepsAnAccountWithAnEmptyUsername() throws Exception {
        Stash s = new Stash(null);
        s.add("Acme", null, "work", "", "pw1"); // as an import with a nickname column stores it
        File file = s.backup(s.open(), "secret");
        String backup = new String(FileCryptoUtil.decryptStream("secret".toCharArray(), new FileInputStream(file)), "UTF-8");
        assertTrue(backup.contains("\"Username\",\"Password\",\"aID\"\n\"\",\"pw1\",\"1\"\n"));
    }

    @Test
    public void pendingRestoreShowsTheRetryPrompt() {
        Stash s = new Stash(null);
        new AppPreferences(s.activity).setRestorePending(true);
        SettingsFragment f = s.open();
        for (int button : new int[]{R.id.backup_btn, R.id.import_btn}) {
            f.getView().findViewById(button).performClick();
            Stash.idle();
            assertEquals(s.activity.getString(R.string.restore_card_incomplete_process_alert),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stash.idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.password_textInputEditText));
    }

    /** Chooses the spreadsheet source and picks the file; returns the row selection dialog. */
    static AlertDialog importRows(Stash s, SettingsFragment f, String csv) throws Exception {
        f.getView().findViewById(R.id.import_btn).performClick();
        ListView sources = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_manager_list);
        sources.performItemClick(null, 0, 0);
        s.pick(Intent.ACTION_OPEN_DOCUMENT, s.file("import.csv", csv));
        return SettingsFragment.importDialog;
    }

    @Test
    public void storageGaugeHidesImportAbove100Percent() throws Exception {
        Stash s = new Stash(null);
        String big = new String(new char[9000]).replace('\0', 'x');
        AlertDialog select = importRows(s, s.open(), "name,url,username,password\nA,a.com,u," + big
                + "\nB,b.com,u," + big + "\nC,c.com,u," + big + "\n");
        TextView gauge = select.findViewById(R.id.storage_val);
        View importButton = select.getButton(DialogInterface.BUTTON_POSITIVE);
        ListView rows = select.getListView();

        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 1);
        assertEquals("Stash storage: 75%", gauge.getText().toString());
        assertEquals(View.VISIBLE, importButton.getVisibility());
        rows.performItemClick(null, 2, 2);
        assertEquals("Stash storage: 112%", gauge.getText().toString());
        assertEquals(View.GONE, importButton.getVisibility());
        assertTrue(select.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString().contains("Too many accounts"));
        rows.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, importButton.getVisibility());
    }

    @Test
    public void selectAllTakesTheCompleteRowsAfterTheStashsOwnAndTheBackupHoldsAll() throws Exception {
        Stash s = new Stash(null);
        s.add("Dock", null, "boat", "dan", "pw4");
        s.add("Echo", null, "ring", "eve", "pw5");
        SettingsFragment f = s.open();
        AlertDialog select = importRows(s, f, "name,url,username,password\n"
                + "Acme,acme.com,ann,pw1\nBank,bank.com,bob,pw2\nClub,club.com,cat,\n");
        select.findViewById(R.id.select_all_chk).performClick();
        ListView rows = select.getListView();
        assertTrue(rows.isItemChecked(0) && rows.isItemChecked(1));
        assertEquals(2, rows.getCount());
        assertEquals("Failed: 1", ((TextView) select.findViewById(R.id.faild_txt)).getText().toString());

        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stash.idle();
        assertEquals(Arrays.asList("Dock|boat|dan|pw4", "Echo|ring|eve|pw5", "Acme|ann|ann|pw1", "Bank|bob|bob|pw2"), s.accounts());
        String backup = new String(FileCryptoUtil.decryptStream("secret".toCharArray(), new FileInputStream(s.backup(f, "secret"))), "UTF-8");
        assertTrue(backup.contains("\"dan\",\"pw4\",\"1\"\n\"eve\",\"pw5\",\"2\"\n\"ann\",\"pw1\",\"3\"\n\"bob\",\"pw2\",\"4\"\n"));
    }

    @Test
    public void cancelOrImportingNothingLeavesTheAccountsAsTheyWere() throws Exception {
        Stash s = new Stash(null);
        s.add("Dock", null, "boat", "dan", "pw4");
        List<String> before = s.accounts();
        SettingsFragment f = s.open();
        String csv = "name,url,username,password\nAcme,acme.com,ann,pw1\nDock,dock.com,bob,pw2\n";
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            AlertDialog select = importRows(s, f, csv);
            if (button == DialogInterface.BUTTON_NEGATIVE) select.getListView().performItemClick(null, 0, 0);
            select.getButton(button).performClick();
            Stash.idle();
            assertEquals(before, s.accounts());
        }
    }

    @Test
    public void csvExportHasCompanyWebsiteNicknameUsernamePassword() throws Exception {
        Stash s = new Stash(null);
        s.add("Acme", "acme.com", "work", "ann", "pw1");
        s.add("Bank", null, "home", "bob", "pw2");
        SettingsFragment f = s.open();
        f.getView().findViewById(R.id.export_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stash.idle();
        File file = new File(s.activity.getCacheDir(), "export.csv");
        s.pick(Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals(Arrays.asList("\"Company\",\"Website\",\"Nickname\",\"Username\",\"Password\"",
                "\"Acme\",\"acme.com\",\"work\",\"ann\",\"pw1\"",
                "\"Bank\",,\"home\",\"bob\",\"pw2\""), Files.readAllLines(file.toPath()));
    }

    @Test
    public void aBackupOrExportThatCannotBeWrittenIsNotReportedComplete() throws Exception {
        Stash s = new Stash(null);
        s.add("Acme", "acme.com", "work", "ann", "pw1");
        SettingsFragment f = s.open();
        File full = new File("/dev/full");
        f.getView().findViewById(R.id.backup_btn).performClick();
        Stash.password("secret");
        s.pick(Intent.ACTION_CREATE_DOCUMENT, full);
        assertEquals("Creating backup file Process is incomplete! Please try again! ", ShadowToast.getTextOfLatestToast());

        f.getView().findViewById(R.id.export_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stash.idle();
        s.pick(Intent.ACTION_CREATE_DOCUMENT, full);
        assertEquals("Export Process is incomplete! Please try again! ", ShadowToast.getTextOfLatestToast());
    }
}
