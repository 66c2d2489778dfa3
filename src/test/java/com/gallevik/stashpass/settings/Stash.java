package com.gallevik.stashpass.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.TestState;
import com.gallevik.stashpass.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.data.SourceLinkDao;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import cardsim.SimCard;
import crypto.CryptoEngine;
import prefs.AppPreferences;
import sharing.SettingsFragment;
import util.CryptoUtils;

/** Set-up for the settings tests: a stash in phone or card mode, the screen opened from the drawer. */
final class Stash {
    static final byte[] CODE = {1, 2, 3, 4};

    final MainActivity activity;
    final SimCard card;
    final DatabaseHelper db;

    /** card == null: phone storage (as "continue without a card" sets it up). */
    Stash(SimCard card) {
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
        TestState.reset();
        AppState.messageText = "";
        AppState.visible = null;
        this.card = card;
        MainActivity.advertiser = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (card != null) SimCard.enableNfc(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = DatabaseHelper.getInstance(activity);
        if (card == null) {
            new AppPreferences(activity).editor.putBoolean("IsFreeTrail", true).commit();
            DeviceCardDao.resetPrimaryCard(db, new byte[]{0}, new byte[]{0}, new CryptoEngine(2).generateKey());
        } else {
            CardSession.initializeCard(activity, card.tag, CODE);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account stored as the app stores it: the record in account.package or on the card. */
    void add(String company, String link, String nick, String user, String pass) throws Exception {
        byte[] record = new CryptoEngine(2).encrypt(key(), (user + "\t" + CryptoUtils.encode(pass)).getBytes("UTF-8"), null)
                .get("Byte_Content");
        int location = AccountWriter.computeNextMemoryLocation(db, 0);
        CompanyDao.addCompany(db, company);
        int companyId = AppState.progressStep;
        if (link != null) {
            SourceLinkDao.insertSourceDefaultTab(db, companyId, link);
            CompanyDao.updateWebsite(db, companyId, AppState.totalCount);
        }
        AccountWriter.insertAccount(db, nick, null, companyId, location, record.length, card == null ? record : new byte[0]);
        if (card != null) System.arraycopy(record, 0, card.storage, location, record.length);
    }

    byte[] key() {
        Cursor c = DeviceCardDao.queryAllCards(db);
        c.moveToLast();
        byte[] key = c.getBlob(c.getColumnIndex("key"));
        c.close();
        return key;
    }

    /** Every account as "company|nickname|username|password", decrypted from where it is stored. */
    List<String> accounts() throws Exception {
        List<String> out = new ArrayList<>();
        Cursor c = DatabaseHelper.database.rawQuery("SELECT name, nickname, memory_location, memory_length, package FROM account"
                + " JOIN company ON company._id = account.company_id ORDER BY account._id", null);
        while (c.moveToNext()) {
            byte[] record = new byte[c.getInt(3)];
            System.arraycopy(card == null ? c.getBlob(4) : card.storage, card == null ? 0 : c.getInt(2), record, 0, record.length);
            Map<String, byte[]> m = new HashMap<>();
            m.put("Key", key());
            m.put("Byte_Content", record);
            String[] plain = new CryptoEngine(2).decrypt(m, null).split("\t");
            out.add(c.getString(0) + "|" + c.getString(1) + "|" + plain[0] + "|" + CryptoUtils.decode(plain[1]));
        }
        c.close();
        return out;
    }

    SettingsFragment open() {
        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Types the password into the latest password popup and presses OK. */
    static void password(String password) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.password_textInputEditText)).setText(password);
        d.findViewById(R.id.ok_textView).performClick();
        idle();
    }

    /**
     * Taps c as the phone delivers it: on the reader thread. Waits for the card transfer it starts
     * and its result on the screen.
     */
    void tap(SimCard c, SettingsFragment f) throws Exception {
        MemoryLocationTask before = f.nfcTask;
        Thread reader = new Thread(() -> c.tap(activity));
        reader.start();
        reader.join();
        idle();
        if (f.nfcTask != before) f.nfcTask.get(20, TimeUnit.SECONDS);
        idle();
    }

    /** Runs the backup job to the file; in card mode the card is read and then taken away. */
    File backup(SettingsFragment f, String password) throws Exception {
        f.getView().findViewById(R.id.backup_btn).performClick();
        password(password);
        if (card != null) {
            tap(card, f);
            card.removeAfterPolls(3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        File file = new File(activity.getCacheDir(), "backup.csv");
        pick(Intent.ACTION_CREATE_DOCUMENT, file);
        return file;
    }

    File file(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** The document picker answers the latest request with the file. */
    void pick(String action, File file) {
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, sent.getAction());
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }
}
