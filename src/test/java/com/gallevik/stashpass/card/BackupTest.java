package com.gallevik.stashpass.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.gallevik.stashpass.activity.BackupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import app.data.CompanyDao;
import app.data.AccountWriter;
import app.nfc.AppState;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import crypto.CryptoEngine;
import util.CryptoUtils;

/** BackupActivity, run by its intent: backup, export and restore of the card's stash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class BackupTest {
    static final String INCOMPLETE = " Process is incomplete! Please try again! ";
    SimCard card;

    @Before
    public void setUp() {
        card = Cards.fresh();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Cards.register(card, new byte[] {0});
    }

    BackupActivity open(String mode) {
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class,
                new Intent(Cards.app(), BackupActivity.class).putExtra("initialize", mode)).setup().get();
        Cards.idle();
        return a;
    }

    /** One account: its record on the card (under the card's key, all zeros), its row in the stash. */
    void account(byte[] record) {
        CompanyDao.addCompany(Cards.db(), "Mail");
        AccountWriter.insertAccount(Cards.db(), "me", "u-1", AppState.progressStep, 0, record.length, new byte[0]);
        System.arraycopy(record, 0, card.storage, 0, record.length);
    }

    static byte[] record() throws Exception {
        byte[] plain = ("alice\t" + CryptoUtils.encode("secret")).getBytes("UTF-8");
        return new CryptoEngine(2).encrypt(new byte[32], plain, null).get("Byte_Content");
    }

    void readCard(BackupActivity a) throws Exception {
        card.tap(a);
        a.nfcTask.get();
        Cards.idle();
    }

    void backUp(BackupActivity a) throws Exception {
        a.backupButton.performClick();
        a.passwordInput.setText("pw");
        a.passwordOkText.performClick();
        readCard(a);
    }

    /** The document picker answers with a file in a folder that is gone. */
    static void pickGoneFile(BackupActivity a) {
        pick(a, new File(a.getCacheDir(), "gone/stash.csv"));
    }

    static void pick(BackupActivity a, File file) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aRecordThatDoesNotDecryptStopsTheBackup() throws Exception {
        account(new byte[40]);
        BackupActivity a = open("Backup");
        backUp(a);
        assertEquals("Read All Card Content" + INCOMPLETE, ShadowToast.getTextOfLatestToast());
        assertTrue(a.tapDialog.isShowing());
    }

    @Test
    public void aBackupThatCannotBeWrittenIsNotReportedComplete() throws Exception {
        account(record());
        BackupActivity a = open("Backup");
        backUp(a);
        card.removeAfterPolls(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pickGoneFile(a);
        assertEquals("Read All Card Content" + INCOMPLETE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExportThatCannotBeWrittenIsNotReportedComplete() throws Exception {
        account(record());
        BackupActivity a = open("Backup");
        // a folder that is gone, then, tried again, a disk that is full when the rows are written
        for (File file : new File[] {null, new File("/dev/full")}) {
            a.exportButton.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Cards.idle();
            readCard(a);
            if (file == null) pickGoneFile(a); else pick(a, file);
            assertEquals("Export" + INCOMPLETE, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anUnknownCardIsToldOnTheScreen() throws Exception {
        BackupActivity a = open("Backup");
        a.cardButton.performClick();
        Throwable[] thrown = new Throwable[1];
        Thread reader = new Thread(() -> new SimCard(new byte[] {4, 9, 9, 9, 9, 9, 9}).tap(a));
        reader.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        reader.start();
        reader.join();
        Cards.idle();
        assertNull(thrown[0]);
        assertEquals("Unknown card!\nPlease tap your registered card.", ShadowToast.getTextOfLatestToast());
    }

    void restore(BackupActivity a, List<String[]> rows) throws Exception {
        Uri file = Uri.parse("content://docs/backup" + rows.size() + ".stash");
        shadowOf(a.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(OnboardingTest.encrypted("pw", rows)));
        a.completeButton.performClick();
        a.passwordInput.setText("pw");
        a.passwordOkText.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(file));
    }

    @Test
    public void aFailedRestoreKeepsTheStashAndAGoodOneBringsBackItsBlobs() throws Exception {
        CompanyDao.addCompany(Cards.db(), "Old");
        BackupActivity a = open("ExistingCard");
        List<String[]> noCardRow = OnboardingTest.backupRows(new byte[32], 16);
        noCardRow.remove(11);
        restore(a, noCardRow);
        assertFalse(a.tapPending);
        assertEquals("Old", Cards.first("SELECT name FROM company"));

        restore(a, OnboardingTest.backupRows(new byte[32], 16));
        assertTrue(a.tapPending);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Cards.first("SELECT package FROM account"));
    }
}
