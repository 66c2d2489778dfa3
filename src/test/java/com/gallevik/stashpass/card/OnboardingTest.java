package com.gallevik.stashpass.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.TestState;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.billing.BillingClientLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.CompanyDao;
import app.data.DeviceCardDao;
import app.util.FileCryptoUtil;
import au.com.bytecode.opencsv.CSVWriter;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import crypto.CryptoEngine;
import prefs.AppPreferences;
import util.CryptoUtils;

/** The first-run jobs of ConfirmationCardActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class OnboardingTest {
    SimCard card;

    @Before
    public void setUp() {
        card = Cards.fresh();
    }

    ConfirmationCardActivity start() {
        ConfirmationCardActivity a = Robolectric.buildActivity(ConfirmationCardActivity.class).setup().get();
        Cards.idle();
        return a;
    }

    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunUnpaidMeetsTheGate() {
        // no store: a notice without buttons that cannot be cancelled
        start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(Cards.app().getString(R.string.noStoreConnection_title), shadowOf(notice).getTitle().toString());
        notice.onBackPressed();
        assertTrue(notice.isShowing());

        // store reachable, prices not yet in: the subscription sheet, closed only by a purchase
        BillingClientLifecycle.skuQueryRunning = true;
        ConfirmationCardActivity a = start();
        assertTrue(a.startupDialog.isShowing());
        BillingClientLifecycle.instance.purchaseUpdates.setValue(new ArrayList<>());
        assertFalse(a.startupDialog.isShowing());
    }

    @Test
    public void newCardIsSetUpThenMain() {
        TestState.paid();
        ConfirmationCardActivity a = start();
        a.findViewById(R.id.setup_stash_btn).performClick();
        card.tap(a);

        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.ok_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(DeviceCardDao.findCardByTagId(Cards.db(), card.tag));
        assertArrayEquals(new byte[] {0}, DeviceCardDao.cardCode);
    }

    @Test
    public void cardTappedBeforeSetupIsSetUpThenMain() {
        TestState.paid();
        ConfirmationCardActivity a = start();
        card.tap(a);

        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(DeviceCardDao.findCardByTagId(Cards.db(), card.tag));
    }

    @Test
    public void phoneWithoutCardStoresDeviceKeyThenMain() {
        TestState.paid();
        ConfirmationCardActivity a = start();
        a.findViewById(R.id.free_trail_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();

        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(new AppPreferences(a).isPhoneStorage());
        DeviceCardDao.loadBackupCard(Cards.db());
        assertArrayEquals(new byte[] {0}, DeviceCardDao.backupCode);
        assertEquals(32, DeviceCardDao.backupKey.length);
    }

    @Test
    public void phoneWithoutCardReplacesSeveralStoredCardsWithTheDeviceKey() {
        TestState.paid();
        Cards.register(card, new byte[] {0});
        DeviceCardDao.matchState = "";
        DeviceCardDao.initializeCardToCard(Cards.db(), new byte[] {4, 9, 9, 9, 9, 9, 9}, new byte[] {0}, new byte[32]);
        ConfirmationCardActivity a = start();
        a.findViewById(R.id.free_trail_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();

        assertEquals(MainActivity.class.getName(), next(a));
        Cursor rows = DeviceCardDao.queryAllCards(Cards.db());
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertArrayEquals(new byte[] {0}, rows.getBlob(rows.getColumnIndex("uid")));
        assertEquals(32, rows.getBlob(rows.getColumnIndex("key")).length);
        rows.close();
    }

    @Test
    public void buyCardOpensTheShop() {
        TestState.paid();
        ConfirmationCardActivity a = start();
        a.findViewById(R.id.shop_card_btn).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https", shop.getData().getScheme());
    }

    @Test
    public void backupFileIsRestoredAndWrittenToTheTappedCard() throws Exception {
        TestState.paid();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] key = new CryptoEngine(2).generateKey();
        String record = "alice\t" + CryptoUtils.encode("secret");
        int length = new CryptoEngine(2).encrypt(key, record.getBytes("UTF-8"), null).get("Byte_Content").length;
        Uri file = Uri.parse("content://docs/backup.stash");
        shadowOf(Cards.app().getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(backupFile("pw", key, length)));

        ConfirmationCardActivity a = start();
        a.findViewById(R.id.restoreScrn_existing_card).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_textInputEditText)).setText("pw");
        password.findViewById(R.id.ok_textView).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));

        // the tables are restored and the tap request is up
        assertTrue(a.waitingForTag);
        assertEquals(length, a.restoreBufferLength);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Cards.first("SELECT package FROM account"));
        card.tap(a);
        a.cardWriteTask.get();
        card.removeAfterPolls(3);
        Cards.idle();

        Map<String, byte[]> stored = new HashMap<>();
        stored.put("Key", key);
        stored.put("Byte_Content", Arrays.copyOf(card.storage, length));
        assertEquals(record, new CryptoEngine(2).decrypt(stored, null));
        assertEquals(MainActivity.class.getName(), next(a));
        assertFalse(new AppPreferences(a).isRestorePending());
    }

    @Test
    public void aRestoreThatFailsLeavesTheStashAsItWas() throws Exception {
        TestState.paid();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] key = new CryptoEngine(2).generateKey();
        List<String[]> noSource = backupRows(key, 16);
        noSource.subList(7, 9).clear();
        List<String[]> noCardRow = backupRows(key, 16);
        noCardRow.remove(11);
        CompanyDao.addCompany(Cards.db(), "Old");
        ConfirmationCardActivity a = start();

        for (List<String[]> rows : Arrays.asList(noSource, noCardRow)) {
            Uri file = Uri.parse("content://docs/backup" + rows.size() + ".stash");
            shadowOf(Cards.app().getContentResolver()).registerInputStream(file,
                    new ByteArrayInputStream(encrypted("pw", rows)));
            a.findViewById(R.id.restoreScrn_existing_card).performClick();
            Dialog password = ShadowDialog.getLatestDialog();
            ((EditText) password.findViewById(R.id.password_textInputEditText)).setText("pw");
            password.findViewById(R.id.ok_textView).performClick();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(file));

            assertFalse(a.waitingForTag);
            assertEquals("Old", Cards.first("SELECT name, (SELECT count(*) FROM source) FROM company"));
        }
    }

    /** A backup as BackupActivity.writeBackupFile writes it: one card, one account, its secret. */
    static byte[] backupFile(String password, byte[] key, int length) throws Exception {
        return encrypted(password, backupRows(key, length));
    }

    /** Its rows: 1 company, 4 account (its blob {1, 2, 3}), 7 source, 9 device (its row at 11), 12 secrets. */
    static List<String[]> backupRows(byte[] key, int length) {
        String d = "Mon Jan 01 00:00:00 UTC 2024";
        return new ArrayList<>(Arrays.asList(
                new String[] {"ver=3"},
                new String[] {"table=company"},
                new String[] {"_id", "name", "website", "created_at", "updated_at"},
                new String[] {"1", "Mail", "0", d, d},
                new String[] {"table=account"},
                new String[] {"_id", "company_id", "nickname", "account_uuid", "device_id", "memory_location",
                        "memory_length", "alias", "created_at", "updated_at", "package"},
                new String[] {"1", "1", "me", "u-1", "1", "0", String.valueOf(length), "0", d, d, "AQID"},
                new String[] {"table=source"},
                new String[] {"_id", "link", "tab", "company_id", "created_at"},
                new String[] {"table=device"},
                new String[] {"_id", "uid", "code", "key", "backup", "backup_nick_name", "created_at", "updated_at"},
                new String[] {"1", Base64.encodeToString(Cards.UID, Base64.DEFAULT),
                        Base64.encodeToString(new byte[] {0}, Base64.DEFAULT), Base64.encodeToString(key, Base64.DEFAULT),
                        "0", "primary card", d, d},
                new String[] {"table=secrets"},
                new String[] {"Username", "Password", "aID"},
                new String[] {"alice", "secret", "1"}));
    }

    static byte[] encrypted(String password, List<String[]> rows) throws Exception {
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        CSVWriter w = new CSVWriter(new OutputStreamWriter(csv));
        w.writeAll(rows);
        w.flush();
        File f = File.createTempFile("backup", ".stash");
        try (FileOutputStream out = new FileOutputStream(f)) {
            FileCryptoUtil.encryptToStream(csv.toByteArray(), password.toCharArray(), out);
        }
        return Files.readAllBytes(f.toPath());
    }
}
