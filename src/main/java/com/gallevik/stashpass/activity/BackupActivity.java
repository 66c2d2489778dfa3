/*
 * Runs the backup, export and restore screen for a password store whose encrypted entries live on
 * an NFC card and whose account layout lives in a local SQLite database. A tap dialog sets
 * requestCode and tapPending. The reader-mode callback passes the tag to handleCardTag, which
 * starts a MemoryLocationTask, and the task's outcome comes back as a local broadcast handled by
 * MemoryLocationReceiver. For a 0x4F read, each account's slice of the card image is decrypted
 * into importedRows, and onActivityResult then writes either a password-encrypted full database
 * backup or a CSV export. Restore decrypts a chosen file, rebuilds the tables, re-encrypts the
 * secrets into cardData, and a 0x49 tap sends that image to the card. Steps share state through
 * public fields and static members of AppState, CardSession and DeviceCardDao.
 */
package com.gallevik.stashpass.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallevik.stashpass.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import crypto.CryptoEngine;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;

import util.CryptoUtils;

import errors.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcI2cChannel;

import prefs.AppPreferences;

import app.util.FileCryptoUtil;

import app.log.BackupButtonListener;
import app.log.BackupRetryTimer;
import app.log.BackupStartListener;
import app.log.BackupTimeoutTimer;
import app.log.DoneButtonListener;
import app.log.ExitAppConfirmListener;
import app.log.ExitAppDialogListener;
import app.log.ExportButtonListener;
import app.log.Logger;
import app.log.NfcSettingsClickListener;
import app.log.PasswordCancelListener;
import app.log.BackupOptionClickListener;
import app.log.RestoreButtonListener;

/**
 * Most fields are public because listener objects from app.log are built with this activity and
 * handed the rest of the flow, so a field's meaning can depend on which listener last set it.
 */
public class BackupActivity extends AppCompatActivity {
    public NfcAdapter nfcAdapter;
    public TextView titleText, cardDescription, cardButton, backupDescription, backupButton, exportDescription, completeButton, restoreDescription;
    public Button doneButton, exportButton;
    public TextInputLayout passwordLayout;
    public TextInputEditText passwordInput;
    public TextView passwordCancelText, passwordOkText;
    public Uri fileUri;
    /**
     * Rows of _id, memory_length and memory_location from queryAccountCursor, walked once per card
     * read; both file writers close it, so a later read needs a fresh query.
     */
    public Cursor accountCursor;
    /**
     * Working map for CryptoEngine, holding "Key" and "Byte_Content"; cleared for each account
     * during a read and replaced wholesale by encryptRow.
     */
    public Map<String, byte[]> cardValues;
    public Dialog tapDialog;
    /**
     * Username and decoded password of the entry decrypted most recently; each account overwrites
     * them.
     */
    public String decodedPassword, decodedUsername;
    /**
     * True only while a tap dialog is showing; handleCardTag ignores every tag while it is false,
     * and the dialog's cancel listener resets it.
     */
    public boolean tapPending = false;
    /**
     * Read by the tap dialogs' cancel listeners: when true at cancel time the same dialog is
     * opened again, which is how the "New Stash Card" switch reopens the request.
     */
    public boolean newCardRequested = false;
    /**
     * Once set, showTapRequest shows the new-card title and text and leaves out the "New Stash
     * Card" button.
     */
    public boolean newStashCardMode = false;
    /**
     * Request byte passed to MemoryLocationTask and sent back in its broadcast; the receiver reads
     * it again from the intent, defaulting to 0x30 when absent.
     */
    public byte requestCode;
    /**
     * Password for the backup file; the file-writing and restore paths overwrite it with '0'
     * characters after the cipher step.
     */
    public char[] passwordChars;
    /**
     * Label reused as dialog title, loading title and prefix of the "incomplete" toast;
     * showTapRequest also compares it with "Export" and "Read All Card Content".
     */
    public String pendingAction = "Export";
    /**
     * After a successful read, true routes the save request through BackupRetryTimer; in
     * onActivityResult under code 43, true writes the encrypted backup and false writes the CSV
     * export.
     */
    public boolean exportMode = false;
    /**
     * When set, a finished 0x4F read goes straight to a 0x49 tap request instead of building
     * backup rows.
     */
    public boolean restoreRequested = false;
    /**
     * Four random bytes made anew by each enableNfcReader call and used to authenticate or
     * initialise a card.
     */
    public byte[] sessionSeed;
    public static SQLiteDatabase database;
    public MemoryLocationTask nfcTask;
    /**
     * Whole card image: filled from the task after a read, rebuilt by restoreBackupFile before
     * being written back, and passed to each new MemoryLocationTask.
     */
    public byte[] cardData;
    public int cardDataLength, accountId;
    /**
     * importedRows holds String[3] of username, password and account id; exportRows holds
     * String[5] rows whose username and password slots are filled at export time.
     */
    public ArrayList importedRows, exportRows;
    public DatabaseHelper dbHelper;
    public TextView restoreButton;
    /**
     * Boxed flag set by restoreBackupFile; its finally block asks for the card write only when it
     * stays false.
     */
    public Boolean restoreFailed;
    public AppPreferences prefs;
    public MemoryLocationReceiver memoryReceiver;
    public IntentFilter receiverFilter;
    public AlertDialog backupDialog;
    public RelativeLayout loadingLayer;
    /**
     * Value of the "initialize" extra; "ExistingCard" opens the restore view at once.
     */
    public String startMode;


    /**
     * Receives the local broadcasts that MemoryLocationTask sends when a card command ends, and
     * moves the flow on according to the request byte.
     */
    public class MemoryLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also admits "RVAdapter.GetData" and "DeviceDataTask.Main", but only this
            // action does anything here.
            if (intent.getAction().equals("MemoryLocationTask.Main")) {
                // Vibrates for every finished command, whether it succeeded or failed.
                MemoryLocationTask.vibrate3(BackupActivity.this);
                requestCode = intent.getByteExtra("MemoryLocationTask.Request", (byte) 0x30);
                if (intent.getBooleanExtra("MemoryLocationTask.Success", false)) {
                    loadingLayer.setVisibility(View.GONE);
                    byte reqCode = requestCode;
                    // 0x4F is the read that feeds backup and export; 0x49 is the write that ends a
                    // restore.
                    if (reqCode == 0x4F) {
                        cardData = nfcTask.data;

                        // A restore that first needs the card's content stops after the read and
                        // asks at once for the 0x49 tap.
                        if (restoreRequested) {
                            showTapRequest((byte) 0x49, getString(R.string.backupScrn_restore_tap_request_title));
                            return;
                        }

                        // With no account rows there is nothing to decrypt, so no file request is
                        // made.
                        if (accountCursor.getCount() == 0) {
                            Toast toast = Toast.makeText(BackupActivity.this, "Database is empty.\nNothing to back up.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }

                        // Cleared so that a second read does not append duplicate rows to the
                        // backup.
                        importedRows.clear();
                        accountCursor.moveToFirst();
                        // do-while because moveToFirst already placed the cursor on the first row,
                        // and the count check above makes sure one exists.
                        do {
                            cardValues.clear();
                            int location = accountCursor.getInt(accountCursor.getColumnIndex("memory_location"));
                            int length = accountCursor.getInt(accountCursor.getColumnIndex("memory_length"));

                            accountId = accountCursor.getInt( accountCursor.getColumnIndex("_id") );

                            final byte[] data = new byte[length];

                            final byte[] dataArray = cardData;
                            // Copies the account's slice out of the card image; for example
                            // location 32 and length 48 copy cardData[32..79] into data[0..47].
                            for (int i = 0; i < length; i++) {
                                data[i] = dataArray[i + location];
                            }

                            // The key is looked up again for every account because the map was
                            // cleared at the top of the loop.
                            cardValues.put("Key", readEncryptionKey());
                            cardValues.put("Byte_Content", data);

                            // Decrypt card values using secret key
                            try {
                                CryptoEngine cryptoEngine = new CryptoEngine(2);
                                String decryptedString = null;
                                try {
                                    decryptedString = cryptoEngine.decrypt(cardValues, null);
                                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                                        | InvalidAlgorithmParameterException | IllegalBlockSizeException
                                        | BadPaddingException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    // A decrypt failure ends the whole pass, with no file request,
                                    // and reopens a plain 0x4F tap dialog so the user can read the
                                    // card again.
                                    showIncompleteToast(BackupActivity.this, pendingAction);
                                    showSimpleTapRequest((byte) 0x4F, getString(R.string.backupScrn_tap_request_title));
                                    return;
                                }
                                if (decryptedString != null) {

                                    // The plaintext must be username, tab, encoded password; a
                                    // missing tab (-1) or an empty username (tab at 0) is treated
                                    // like a failed decrypt.
                                    int tabChar = decryptedString.indexOf("\t");
                                    if (tabChar <= 0) {
                                        showIncompleteToast(BackupActivity.this, pendingAction);
                                        showSimpleTapRequest((byte) 0x4F, getString(R.string.backupScrn_tap_request_title));
                                        return;
                                    }

                                    // String.split drops trailing empty strings, so "user\t" gives
                                    // one element and that entry is left out of importedRows
                                    // without a message.
                                    String[] split = decryptedString.split("\t");
                                    if (split != null && split.length >= 2) {
                                        decodedUsername = split[0];
                                        // Undoes the CryptoUtils encoding that encryptRow applies
                                        // before encrypting, so importedRows holds the plain
                                        // password.
                                        decodedPassword = CryptoUtils.decode(split[1]);
                                        // The account id travels with the secret so restore can
                                        // find that account's memory_location and memory_length
                                        // again.
                                        String[] userRow = {decodedUsername, decodedPassword, "" + accountId};
                                        importedRows.add(userRow);
                                        userRow.toString();
                                    }
                                }
                            } catch (CryptoException e) {
                                showIncompleteToast(BackupActivity.this, pendingAction);
                                e.printStackTrace();
                            }
                        } while (accountCursor.moveToNext());

                        String msg = pendingAction;

                        // Both branches build the same save-document request titled by
                        // createBackupFileName; they differ only in who launches it.
                        if (exportMode) {
                            Toast toast = Toast.makeText(BackupActivity.this, "Backup File Created!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");

                            i.putExtra(Intent.EXTRA_TITLE, createBackupFileName());

                            // The document request is handed to BackupRetryTimer instead of being
                            // started here.
                            BackupRetryTimer backupRetryTimer = new BackupRetryTimer(BackupActivity.this, 1000, 1000, i);
                            backupRetryTimer.start();
                        } else {
                            // show save file dialog

                            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");

                            i.putExtra(Intent.EXTRA_TITLE, createBackupFileName());

                            // The chosen destination comes back in onActivityResult under code 43.
                            startActivityForResult(i, 43);
                            // see onActivityResult (requestCode == 43)
                        }

                    } else if (reqCode == 0x49) {
                        // A successful 0x49 write is the last step of restore.
                        Toast.makeText(BackupActivity.this, "Restore Successfully!" , Toast.LENGTH_LONG).show();

                        loadingLayer.setVisibility(View.GONE);

                        // Clears the pending flag that restoreBackupFile set before asking for
                        // this tap.
                        prefs.setRestorePending(false);

                        // Each of the three stored strings is emptied and committed one after
                        // another.
                        prefs.editor.putString("ISPASSCODE", "");
                        prefs.editor.commit();
                        prefs.editor.putString("ISID", "");
                        prefs.editor.commit();
                        prefs.editor.putString("ISKEY", "");
                        prefs.editor.commit();

                        CountDownTimer timer = new CountDownTimer(1000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                long sec = millisUntilFinished / 1000L;
                            }

                            @Override
                            public void onFinish() {
                            }
                        };
                        timer.start();
                    }
                } else {
                    // failed memory location command
                    loadingLayer.setVisibility(View.GONE);
                    byte reqCode = requestCode;
                    // A NAK carries an error byte; since a Java byte is signed, only codes 1 to
                    // 127 produce the task's error message.
                    if (intent.getBooleanExtra("MemoryLocationTask.NAK", false)) {
                        final byte errCode = intent.getByteExtra("MemoryLocationTask.Error", (byte) 0x00);
                        if (errCode > 0) {
                            Toast.makeText(BackupActivity.this, nfcTask.errorMessage(errCode), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Other failures show the generic incomplete toast.
                        showIncompleteToast(BackupActivity.this, pendingAction);
                    }
                    // Reopens the full tap dialog with the same request byte, so the user can
                    // simply tap again.
                    showTapRequest(requestCode, pendingAction);
                }
            }
        }
    }

    /**
     * Builds the password dialog and stores its views in the activity's fields, where
     * BackupOptionClickListener can read the typed password; mode is passed through to that
     * listener unchanged.
     */
    public static void showPasswordPopup(BackupActivity activity, int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.password_input_popup, null);
        builder.setView(view);
        FrameLayout rootLayout = (FrameLayout) view.findViewById(R.id.rootLayout);
        activity.passwordLayout = (TextInputLayout) view.findViewById(R.id.password_textInputLayout);
        activity.passwordInput = (TextInputEditText) view.findViewById(R.id.password_textInputEditText);
        activity.passwordCancelText = (TextView) view.findViewById(R.id.cancel_textView);
        activity.passwordOkText = (TextView) view.findViewById(R.id.ok_textView);
        Dialog dialog = builder.create();
        activity.passwordCancelText.setOnClickListener(new PasswordCancelListener(activity, dialog));
        activity.passwordOkText.setOnClickListener(new BackupOptionClickListener(activity, rootLayout, dialog, mode));
        dialog.show();
    }

    /**
     * Builds the same plaintext the receiver splits (username, tab, CryptoUtils-encoded password,
     * as UTF-8) and encrypts it with the key from readEncryptionKey; the resulting map replaces
     * cardValues, and restore takes the ciphertext from its "Byte_Content" entry.
     */
    public final void encryptRow(String user, String password) throws UnsupportedEncodingException, CryptoException {
        byte[] rowBytes = (user + "\t" + new CryptoUtils().encode(password)).getBytes("UTF-8");
        CryptoEngine cryptoEngine = new CryptoEngine(2);
        byte[] key = readEncryptionKey();
        // A missing or empty key is reported as CryptoException, which restoreBackupFile catches
        // separately.
        if (key == null || key.length <= 0) {
            throw new CryptoException("Encryption Key Not Found Exception");
        }

        this.cardValues = (Map<String, byte[]>) (Map) cryptoEngine.encrypt(key, rowBytes, null);
    }

    /**
     * Scans every device row and keeps the last key blob, so with two cards stored the second
     * card's key is returned; with none it closes the cursor and returns null.
     */
    public final byte[] readEncryptionKey() {
        Cursor cardCursor = DeviceCardDao.queryAllCards(dbHelper);

        if (cardCursor.getCount() == 0) {
            cardCursor.close();
            return null;
        }

        byte[] keyArray = null;
        while (cardCursor.moveToNext()) {
            keyArray = cardCursor.getBlob(cardCursor.getColumnIndex("key"));
        }
        cardCursor.close();
        return keyArray;
    }

    /**
     * Makes a fresh random session seed and installs a reader-mode callback that first initialises
     * or resets a card and then passes the tag to handleCardTag; calling enableReaderMode again
     * puts this callback in place of the one set in onResume.
     */
    public final void enableNfcReader() {
        sessionSeed = new byte[4];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(sessionSeed);
        CardSession.bytesToHex(sessionSeed);

        if (nfcAdapter != null) {
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    Runnable task;
                    boolean success = false;
                    // AppState.messageText picks between the primary-card initialisation path and
                    // the reset path in the else branch.
                    if (AppState.messageText.equalsIgnoreCase("read_primary_card")) {
                        byte[] seed = sessionSeed;
                        byte[] id = tag.getId();

                        // checkTag returning 0 counts as authenticated at once; 1 means a second
                        // attempt over an I2C channel; any other value leaves the card
                        // unauthenticated.
                        int result = CardSession.checkTag(tag, seed);
                        boolean authenticated = result == 0;
                        if (result == 1) {
                            try {
                                CardSession.nfcChannel = new NfcI2cChannel(tag);
                                CardSession.nfcChannel.nfc.connect();
                                int auth = CardSession.authenticate(CardSession.nfcChannel, seed);
                                CardSession.nfcChannel.nfc.close();
                                authenticated = auth == 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (authenticated) {
                            CardSession.databaseHelper = DatabaseHelper.getInstance(BackupActivity.this);
                            DeviceCardDao.getFirstCardInfo(CardSession.databaseHelper);
                            byte[] deviceKey = DeviceCardDao.firstCardKey;
                            // Initialises the tapped card with the key of the first stored card;
                            // on failure the card is authenticated again with the same seed.
                            success = DeviceCardDao.initializeCardToCard(CardSession.databaseHelper, id, seed, deviceKey);
                            if (!success) {
                                CardSession.authenticate(tag, seed);
                            }
                        }

                        // onTagDiscovered is not called on the UI thread, so the UI step is built
                        // as a Runnable and posted further down.
                        if (success) {
                            task = new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingState();
                                    CardSession.bytesToHex(sessionSeed);
                                }
                            };
                        } else {
                            MemoryLocationTask.vibrate3(BackupActivity.this);
                            task = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BackupActivity.this, "Failed to initialize card!\nPlease try again.", Toast.LENGTH_LONG).show();
                                }
                            };
                        }
                    } else {
                        // Reset path: records the tag id in preferences and tries to authenticate
                        // with the session seed and then with the code already saved.
                        byte[] seed = sessionSeed;
                        AppPreferences appPrefs = new AppPreferences(BackupActivity.this);

                        byte[] command = tag.getId();

                        // A tag with an empty id skips authentication, leaves success false and
                        // ends in the failure toast.
                        if (command.length != 0) {
                            appPrefs.setUid(Base64.encodeToString(command, 0));
                            CardSession.bytesToHex(command);

                            // The seed is saved as the card code only when preferences have
                            // nothing stored yet, so later taps can still try the earlier code.
                            if (appPrefs.isStored() == false) {
                                appPrefs.setCode(Base64.encodeToString(seed, 0));
                            }

                            int result = CardSession.checkTag(tag, seed);
                            boolean authenticated = result == 0;
                            if (result == 1) {
                                try {
                                    CardSession.nfcChannel = new NfcI2cChannel(tag);
                                    CardSession.nfcChannel.nfc.connect();

                                    // Outcome 0 authenticates; outcome 1, or no saved code, gives
                                    // up; any other outcome retries with the saved code.
                                    int auth = CardSession.authenticate(CardSession.nfcChannel, seed);
                                    if (auth == 0) {
                                        CardSession.nfcChannel.nfc.close();
                                        authenticated = true;
                                    } else if (auth == 1 || "".equals(appPrefs.getCode())) {
                                        CardSession.nfcChannel.nfc.close();
                                    } else {
                                        // retry with the code saved in the preferences
                                        boolean retried = false;
                                        int storedAuth = CardSession.authenticate(CardSession.nfcChannel, Base64.decode(appPrefs.getCode(), 0));
                                        // If the saved code works it replaces the seed, so
                                        // resetPrimaryCard is given the code the card already
                                        // accepts.
                                        if (storedAuth == 0) {
                                            seed = Base64.decode(appPrefs.getCode(), 0);
                                            retried = true;
                                        } else if (storedAuth == 1 || "".equals(appPrefs.getCode())) {
                                            CardSession.nfcChannel.nfc.close();
                                        } else {
                                            // When the saved code fails with neither 0 nor 1,
                                            // checkTag with that code decides: 0 or 1 counts as
                                            // authenticated.
                                            int storedResult = CardSession.checkTag(tag, Base64.decode(appPrefs.getCode(), 0));
                                            retried = storedResult == 0 || storedResult == 1;
                                        }

                                        if (retried) {
                                            CardSession.nfcChannel.nfc.close();
                                            CardSession.nfcChannel.nfc.close();
                                            authenticated = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (authenticated) {
                                // nfc connected and authenticated
                                final byte[] useKey;
                                CryptoEngine cryptoEngine = new CryptoEngine(2);
                                // For a replacement card the key saved in preferences is reused,
                                // so data encrypted under it keeps the same key; otherwise a new
                                // key comes from generateKey.
                                if (AppState.oldCardDataKey.equalsIgnoreCase("Optional_Stash_Card")) {
                                    final String secretKey = appPrefs.getKey();
                                    useKey = Base64.decode(secretKey, 0);
                                } else {
                                    // generate a new secret key
                                    useKey = cryptoEngine.generateKey();
                                    CardSession.bytesToHex(useKey);
                                }

                                CardSession.bytesToHex(useKey);
                                String keyB64 = Base64.encodeToString(useKey, Base64.DEFAULT);

                                CardSession.databaseHelper = DatabaseHelper.getInstance(BackupActivity.this);
                                // Writes the tag id, the seed that worked and the chosen key
                                // through DeviceCardDao; on failure the card is authenticated
                                // again with that seed.
                                success = DeviceCardDao.resetPrimaryCard(CardSession.databaseHelper, command, seed, useKey);
                                if (!success) {
                                    CardSession.authenticate(tag, seed);
                                }
                            }
                        }

                        if (success) {
                            task = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Reloads the stored devices after a reset, before the
                                        // loading screen shows; an error here is only printed.
                                        dbHelper = DatabaseHelper.getInstance(BackupActivity.this);
                                        AccountWriter.loadDevices(dbHelper);
                                    } catch (Exception e) {
                                        System.out.println("Error " + e.getMessage());
                                    }
                                    showLoadingState();
                                    CardSession.bytesToHex(sessionSeed);
                                }
                            };
                        } else {
                            MemoryLocationTask.vibrate3(BackupActivity.this);
                            task = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BackupActivity.this, "Failed to initialize card!\nPlease try again.", Toast.LENGTH_LONG).show();
                                }
                            };
                        }
                    }

                    // Posts the success or failure UI step, then handleCardTag runs on this
                    // callback thread whatever the outcome.
                    BackupActivity.this.runOnUiThread(task);

                    handleCardTag(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    /**
     * Publishes the progress label and this activity through AppState and switches from the tap
     * dialog to the loading layer; the view work is posted because the NFC callbacks call this off
     * the UI thread.
     */
    public final void showLoadingState() {
        final TextView title = (TextView) findViewById(R.id.loading_title);
        AppState.percentLabel = (TextView) findViewById(R.id.status_txt);
        AppState.currentActivity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int place = MemoryLocationTask.updateCount;
                // Cancelling fires the dialog's cancel listener, which clears tapPending and
                // reopens the dialog only if newCardRequested is set.
                tapDialog.cancel();
                loadingLayer.setVisibility(View.VISIBLE);
                title.setText(pendingAction);
            }
        });
    }

    /**
     * Leaves accountCursor null when the query throws; the receiver's backup loop reads exactly
     * these three columns.
     */
    public final void queryAccountCursor() {
        accountCursor = null;

        try {
            accountCursor = database.rawQuery("SELECT _id,memory_length,memory_location FROM account", null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the main tap dialog for the given request byte and marks a tap as pending; before that
     * it reloads the stored card data into DeviceCardDao's static fields.
     */
    public final void showTapRequest(final byte requestCode, final String aAction) {
        this.requestCode = requestCode;
        newCardRequested = false;
        tapDialog = new Dialog(this);

        try {
            DeviceCardDao.loadCardsFromActivity(dbHelper, this);
        } catch (Exception e) {
            Logger.logError("exception:", e);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme_ReqTap);

        if (!newStashCardMode) {
            builder.setTitle(aAction);
            builder.setMessage(R.string.backupScrn_tap_request_description);
        } else {
            builder.setTitle(R.string.backupScrn_restore_tap_request_title_new);
            builder.setMessage("Tap and hold new Stash card until complete. This may take up to 20 SECONDS.");
        }

        // Cancel clears newCardRequested before cancelling, so the cancel listener does not reopen
        // the dialog, and it also clears AppState.messageText.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                newCardRequested = false;
                loadingLayer.setVisibility(View.GONE);

                AppState.messageText = "";
                tapDialog.cancel();
            }
        });

        // The "New Stash Card" choice is offered only when the action is neither export nor a full
        // read, and only when new-card mode is not already on.
        if (!(aAction.equalsIgnoreCase("Read All Card Content") || aAction.equalsIgnoreCase("Export")) && !newStashCardMode) {
            builder.setPositiveButton("New Stash Card", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int whichButton) {
                    // Setting both flags before cancel makes the cancel listener reopen this
                    // dialog with the new-card title and text, while enableNfcReader restarts
                    // reader mode with a fresh seed.
                    newCardRequested = true;
                    newStashCardMode = true;

                    tapDialog.cancel();

                    AppState.oldCardDataKey = "Optional_Stash_Card";

                    // restart reader mode
                    enableNfcReader();
                }
            });
        }

        // Not cancelable by back or an outside touch; the buttons close it through cancel(), which
        // still runs the cancel listener.
        builder.setCancelable(false);
        tapDialog = builder.create();
        tapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                tapPending = false;
                if (newCardRequested) {
                    // retry card
                    showTapRequest(requestCode, aAction);
                }
            }
        });
        tapPending = true;

        tapDialog.show();
    }

    /**
     * Same tap dialog without the card reload, the "New Stash Card" button or the messageText
     * reset; used to retry a read after a decrypt error.
     */
    public final void showSimpleTapRequest(final byte requestCode, final String aAction) {
        this.requestCode = requestCode;
        newCardRequested = false;
        tapDialog = new Dialog(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme_ReqTap);

        builder.setTitle(aAction);
        builder.setMessage(R.string.backupScrn_tap_request_description);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                newCardRequested = false;
                loadingLayer.setVisibility(View.GONE);

                tapDialog.cancel();
            }
        });

        builder.setCancelable(false);
        tapDialog = builder.create();
        tapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                tapPending = false;
                if (newCardRequested) {
                    // retry card
                    showSimpleTapRequest(requestCode, aAction);
                }
            }
        });
        tapPending = true;

        tapDialog.show();
    }

    /**
     * Acts only while a tap dialog is open: a known card gets a MemoryLocationTask for the current
     * request byte covering cardDataLength bytes from offset 0; an unknown card gets
     * CardSessionRunnable and the loading layer is hidden.
     */
    public void handleCardTag(final Tag tag) {
        if (tapPending) {
            boolean cardExists = DeviceCardDao.findCardByTagId(dbHelper, tag);
            MemoryLocationTask.vibrate3(BackupActivity.this);

            if (cardExists) {

                // When AppState.visible is true, the known card is treated as the start of a
                // switch to a new card, the same way the dialog button does it, and the task below
                // is still built.
                if (AppState.visible != null && AppState.visible == true) {
                    // switch to a new Stash card
                    newCardRequested = true;
                    newStashCardMode = true;

                    tapDialog.cancel();

                    AppState.oldCardDataKey = "Optional_Stash_Card";

                    // restart reader mode
                    enableNfcReader();
                }

                nfcTask = new MemoryLocationTask(BackupActivity.this, requestCode, tag, 0, cardDataLength,
                        cardData, DeviceCardDao.cardCode);

                // The task starts and the dialog closes only when isReady reports true; otherwise
                // the dialog stays open for another tap.
                if (nfcTask.isReady()) {
                    nfcTask.execute();
                    tapDialog.cancel();
                    showLoadingState();
                }
            } else {
                runOnUiThread(new CardSession.CardSessionRunnable(BackupActivity.this));
                tapDialog.cancel();
                // go back to main view
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayer.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Message is the action followed by " Process is incomplete! Please try again! ", for example
     * "Export Process is incomplete! Please try again! ".
     */
    public static void showIncompleteToast(BackupActivity activity, String aAction) {
        Toast toast = Toast.makeText(activity, aAction + " Process is incomplete! Please try again! ", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Connects to the current task's tag and loops until the connection reports closed, which
     * blocks the calling thread for that whole time; it needs nfcTask to be set.
     */
    public void cancelPendingNfcOperation() throws IOException {
        // wait until the card leaves the field
        NfcA nfcA = NfcA.get(nfcTask.tag);
        nfcA.connect();
        while (nfcA.isConnected()) {
        }
        nfcA.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view lookup below depends on activity_backup being set first.
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        (toolbar).setBackgroundColor(AppState.themeColor);
        setSupportActionBar(toolbar);

        // The receiver and filter are only built here; onStart registers them and onStop
        // unregisters them.
        receiverFilter = new IntentFilter("RVAdapter.GetData");
        receiverFilter.addAction("DeviceDataTask.Main");
        receiverFilter.addAction("MemoryLocationTask.Main");

        memoryReceiver = new MemoryLocationReceiver();

        // Clears any leftover mode so a new tap takes the reset path of enableNfcReader unless set
        // otherwise.
        prefs = new AppPreferences(BackupActivity.this);

        AppState.messageText = "";

        dbHelper = DatabaseHelper.getInstance(BackupActivity.this);

        ProgressBar progressbar = (ProgressBar) findViewById(R.id.horizontal_progress_bar);

        loadingLayer = (RelativeLayout) findViewById(R.id.stash_loadingbar_layer);
        // The loading layer starts hidden and is shown by showLoadingState.
        loadingLayer.setVisibility(View.INVISIBLE);

        // Static copy of the helper's database, used by the account query, the backup writer and
        // restore.
        database = DatabaseHelper.database;

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (backupDialog != null) {
            backupDialog.cancel();
        }

        // With NFC present but off, a non-cancelable dialog offers the settings or leaving; with
        // no NFC at all only the exit choice is shown.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                backupDialog = alertBuilder.setTitle("NFC is not enabled!")
                        .setMessage("Stash requires NFC. Please enable NFC to continue.")
                        .setCancelable(false)
                        .setPositiveButton("Enable NFC", new NfcSettingsClickListener(this))
                        .setNegativeButton("No", new ExitAppDialogListener(this))
                        .show();
            }
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setTitle("No NFC available. App is going to be closed.")
                    .setNeutralButton("Ok", new ExitAppConfirmListener(this)).show();
        }

        // Starts the map empty so the receiver's first clear() has an object to work on.
        Map hashMap = new HashMap();
        this.cardValues = hashMap;
        // The JCE "crypto.policy" property lifts key-size limits; it is set here, before this
        // screen uses any cipher.
        Security.setProperty("crypto.policy", "unlimited");

        titleText = (TextView) findViewById(R.id.backupScrn_title);
        cardDescription = (TextView) findViewById(R.id.backupScrn_card_description);
        cardDescription.setVisibility(View.GONE);

        cardButton = (TextView) findViewById(R.id.backupScrn_card_btn);
        cardButton.setOnClickListener(new BackupButtonListener(BackupActivity.this));
        cardButton.setVisibility(View.VISIBLE);

        backupDescription = (TextView) findViewById(R.id.backupScrn_backup_description);

        backupButton = (TextView) findViewById(R.id.backupScrn_backup_btn);
        backupButton.setOnClickListener(new BackupStartListener(BackupActivity.this));

        exportDescription = (TextView) findViewById(R.id.backupScrn_export_description);

        exportButton = (Button) findViewById(R.id.backupScrn_export_btn);
        exportButton.setOnClickListener(new ExportButtonListener(BackupActivity.this));

        restoreDescription = (TextView) findViewById(R.id.backupScrn_restore_description);
        restoreDescription.setVisibility(View.GONE);

        completeButton = (TextView) findViewById(R.id.backupScrn_complete_btn);
        completeButton.setVisibility(View.GONE);

        doneButton = (Button) findViewById(R.id.backupScrn_done_btn);
        doneButton.setOnClickListener(new DoneButtonListener(BackupActivity.this));

        // Restore button: shows only the restore text and its continue button, hides every backup
        // and export control, and copies the stored card's code, uid and key into preferences when
        // none are stored yet.
        restoreButton = (TextView) findViewById(R.id.backupScrn_restore_btn);
        restoreButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View it) {
                titleText.setText(R.string.backupScrn_title_restore);

                restoreDescription.setVisibility(View.VISIBLE);
                completeButton.setVisibility(View.VISIBLE);
                completeButton.setOnClickListener((new RestoreButtonListener(BackupActivity.this)));
                restoreButton.setVisibility(View.GONE);

                cardDescription.setVisibility(View.GONE);
                cardButton.setVisibility(View.GONE);
                backupDescription.setVisibility(View.GONE);
                backupButton.setVisibility(View.GONE);
                exportDescription.setVisibility(View.GONE);
                exportButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.INVISIBLE);

                if (!prefs.isStored()) {

                    try {
                        DeviceCardDao.loadCardsFromActivity(dbHelper, BackupActivity.this);
                    } catch (Exception e) {
                        e.toString();
                    }

                    // Card values are copied only when a card was loaded; each value is Base64
                    // with flag 0, the same form that restore and the reset path decode.
                    if (DeviceCardDao.cardUid != null) {
                        String code = Base64.encodeToString(DeviceCardDao.cardCode, 0);
                        String uid = Base64.encodeToString(DeviceCardDao.cardUid, 0);
                        String key = Base64.encodeToString(DeviceCardDao.cardKey, 0);

                        prefs.setCode(code);
                        prefs.setUid(uid);
                        prefs.setKey(key);
                    }
                }
            }
        }));

        // The starting intent must carry the "initialize" extra; without it getString yields null
        // and equals throws.
        startMode = getIntent().getExtras().getString("initialize");
        if (startMode.equals("ExistingCard")) {
            // Opening with an existing card goes straight to the restore view through the same
            // click handler, with the toolbar hidden.
            restoreButton.performClick();
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Name is "stash_backup_" plus the local time as year-month-day, an underscore, hours and
     * minutes, plus ".csv".
     */
    public static String createBackupFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
        String date = dateFormat.format(new Date());
        return "stash_backup_" + date + ".csv";
    }

    /**
     * Returns the name of every table in sqlite_master, including android_metadata; any error is
     * swallowed and the list gathered so far is returned.
     */
    public static List<String> listTableNames(SQLiteDatabase db) {
        ArrayList tables = new ArrayList();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=\'table\'", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    tables.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tables;
    }

    /**
     * Writes a one-cell row; section markers such as "ver=3" and "table=..." use it, and restore
     * detects them by their first cell.
     */
    public static void writeSectionRow(CSVWriter writer, String value) {
        writer.writeNext(new String[]{value});
    }

    /**
     * Builds the whole backup CSV in memory ("ver=3", then each table's name, column row and data
     * rows, then a "secrets" section from importedRows) and writes it encrypted with passwordChars
     * to fileUri.
     */
    public final void writeBackupFile() {

        ParcelFileDescriptor pfd = null;
        FileOutputStream mFileOutputStream = null;
        CSVWriter writer = null;
        Cursor c = null;

        try {
            if (FileCryptoUtil.isExternalStorageMounted() != true) {
                throw new IOException("Cannot write to external storage");
            }

            pfd = getContentResolver().openFileDescriptor(fileUri, "w");
            mFileOutputStream = new FileOutputStream(pfd.getFileDescriptor());


            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writer = new CSVWriter(new OutputStreamWriter(bos));

            writeSectionRow(writer, "ver=3");

            // get all table names
            SQLiteDatabase db = database;
            // Drops leftover restore staging tables so they are not listed and written into the
            // file.
            database.execSQL("DROP TABLE IF EXISTS backup_company");
            database.execSQL("DROP TABLE IF EXISTS backup_account");
            database.execSQL("DROP TABLE IF EXISTS backup_source");
            database.execSQL("DROP TABLE IF EXISTS backup_device");

            List<String> tables = listTableNames(db);

            for (String table : tables) {

                writeSectionRow(writer, "table=" + table);

                String selectQuery = "SELECT * FROM " + table;
                c = db.rawQuery(selectQuery, null);
                // first row = names of Selected columns
                writer.writeNext(c.getColumnNames());

                // iterate rows of the table
                while (c.moveToNext()) {

                    // Each row gets its own array sized to this table's column count.
                    int cols = c.getColumnCount();
                    String rowStrings[] = new String[cols];

                    for (int k = 0; k < cols; k++) {
                        if (c.getType(k) == Cursor.FIELD_TYPE_BLOB) {
                            // blobs are written as Base64 text and decoded again on restore
                            final byte[] final_bytes = c.getBlob(k);
                            // Base64.DEFAULT inserts line breaks; CSVWriter quotes the field, so
                            // the value still reads back as one cell.
                            final String encodedBase64 = Base64.encodeToString(final_bytes, Base64.DEFAULT);
                            rowStrings[k] = encodedBase64;
                        } else {
                            rowStrings[k] = c.getString(k);
                        }
                    }

                    writer.writeNext(rowStrings);
                }
            }


            // The secrets section carries decrypted usernames and passwords with their account id;
            // restore reads it back into its secrets list.
            writeSectionRow(writer, "table=secrets");

            String backupText[] = new String[3];
            backupText[0] = "Username";
            backupText[1] = "Password";
            backupText[2] = "aID";
            writer.writeNext(backupText);

            for (int r = 0; r < importedRows.size(); r++) {
                writer.writeNext((String[]) importedRows.get(r));
            }

            writer.flush();

            // The buffered CSV is encrypted and written in one step, so the plain CSV never
            // reaches the file.
            int csvSize = bos.size();

            // Encrypt CSV File before save
            FileCryptoUtil.encryptToStream(bos.toByteArray(), passwordChars, mFileOutputStream);

            Arrays.fill(passwordChars, '0');

        } catch (Exception ex) {
            ex.printStackTrace();
            loadingLayer.setVisibility(View.GONE);
            showIncompleteToast(this, pendingAction);
            return;
        } finally {
            // important: close all streams below
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The account cursor is closed here, so the next card read needs queryAccountCursor
            // again.
            if (accountCursor != null) {
                accountCursor.close();
            }

            // close database cursor
            if (c != null) {
                c.close();
            }
        }

        // Reached only on success, since the catch block returns after hiding the loading layer
        // and showing its own toast.
        loadingLayer.setVisibility(View.GONE);
        Toast.makeText(this, "Backup Complete", Toast.LENGTH_SHORT).show();
    }

    /**
     * Code 42 brings the file chosen for restore; code 43 brings the destination chosen after a
     * card read. A missing result intent ends the handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42
                && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData == null) {
                return;
            }

            fileUri = resultData.getData();
            String sUri = fileUri.toString();
            try {
                restoreBackupFile();
            } catch (Exception e) {
                // The password is overwritten here only when restoreBackupFile itself throws.
                Arrays.fill(passwordChars, '0');
                e.printStackTrace();
            }
        }

        if (requestCode == 43
                && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData == null) {
                return;
            }

            fileUri = resultData.getData();
            String sUri = fileUri.toString();
            // exportMode decides whether code 43 writes the encrypted full backup or the CSV
            // export below.
            if (exportMode == true) {
                try {
                    writeBackupFile();
                } catch (Exception e) {
                    Arrays.fill(passwordChars, '0');
                    e.printStackTrace();
                }
            } else {

                // Writes a CSV with Company, Website, Nickname, Username and Password straight to
                // the file, without encryption.
                ParcelFileDescriptor pfd = null;
                FileOutputStream mFileOutputStream = null;
                CSVWriter writer = null;

                try {
                    if (FileCryptoUtil.isExternalStorageMounted() != true) {
                        throw new IOException("Cannot write to external storage");
                    }

                    pfd = getContentResolver().openFileDescriptor(fileUri, "w");
                    mFileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

                    writer = new CSVWriter(new OutputStreamWriter(mFileOutputStream));

                    // write account entry row
                    String secrets[] = new String[5];
                    secrets[0] = "Company";
                    secrets[1] = "Website";
                    secrets[2] = "Nickname";
                    secrets[3] = "Username";
                    secrets[4] = "Password";

                    writer.writeNext(secrets);

                    // Rows are paired by index: exportRows[i] gets username and password from
                    // importedRows[i], so both lists must be in the same account order and
                    // importedRows must be at least as long.
                    for (int i = 0; i < exportRows.size(); i++) {
                        String[] exportValues = (String[]) exportRows.get(i);
                        String[] secretValues = (String[]) importedRows.get(i);

                        exportValues[3] = new String(secretValues[0]);
                        exportValues[4] = new String(secretValues[1]);

                        writer.writeNext(exportValues);
                    }

                    // the writer keeps its write errors to itself: flush now and ask for them
                    writer.flush();
                    // CSVWriter keeps write errors to itself, so checkError turns a failed write
                    // into the incomplete toast.
                    if (writer.checkError()) {
                        throw new IOException("Cannot write the export");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showIncompleteToast(this, pendingAction);
                    return;
                } finally {
                    // important: close all streams below
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (mFileOutputStream != null) {
                        try {
                            mFileOutputStream.flush();
                            mFileOutputStream.close();
                            pfd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Closes the cursor walked by the read, as writeBackupFile does.
                    if (accountCursor != null) {
                        //close database cursor
                        accountCursor.close();
                    }
                }

                // Reached only when the try block finished without returning.
                Toast.makeText(this, "Export Complete", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets every byte to zero in place; restore uses it on the decrypted file bytes.
     */
    public final void wipeBytes(final byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
    }

    /**
     * Decrypts the chosen file with passwordChars, loads each known section into a backup_* table,
     * then in one transaction swaps them in for the live tables and re-encrypts each secret into a
     * new cardData image; on success it asks for a 0x49 tap to write the image to the card.
     */
    public final void restoreBackupFile() {
        restoreFailed = false;
        InputStream is = null;
        CSVReader reader = null;
        byte[] allValues = null;
        Cursor cursor = null;

        try {
            if (FileCryptoUtil.isExternalStorageMounted() != true) {
                throw new IOException("Cannot write to external storage");
            }

            String uid = prefs.getUid();
            CardSession.bytesToHex(Base64.decode(uid, 0));
            CardSession.bytesToHex(Base64.decode(prefs.getCode(), 0));
            CardSession.bytesToHex(Base64.decode(prefs.getKey(), 0));

            is = getContentResolver().openInputStream(fileUri);

            // Decrypt csv file
            allValues = FileCryptoUtil.decryptStream(passwordChars, is);

            // Overwritten right after decryption, so the password is gone before parsing starts.
            Arrays.fill(passwordChars, '0');

            // read the decrypted csv file bytes

            InputStreamReader mStreamReader = new InputStreamReader(new ByteArrayInputStream(allValues));
            reader = new CSVReader(mStreamReader);

            // a "table=" row starts a new temp table, the next row holds its columns
            // and every row after that is inserted into it

            String[] header = reader.readNext();
            // The first row is the version marker; an empty file makes header null and fails the
            // restore through the catch block.
            int headerLength = header.length;

            for (int i = 0; i < headerLength; ++i) {
                String value = header[i];
            }

            header[0].equals("ver=3");

            // isEntity true skips rows of the current section; hasColumns false makes the next row
            // the column names.
            boolean isEntity = false;
            String assignedTable = "";
            boolean hasColumns = true;
            String[] columns = null;
            ArrayList secrets = new ArrayList<>();

            String[] currRow;

            while ((currRow = reader.readNext()) != null) {

                // android_metadata rows are skipped until the next "table=" row resets isEntity.
                if (currRow[0].startsWith("table=android_metadata")) {
                    // this metadata is skipped
                    isEntity = true;
                    continue;
                }

                if (currRow[0].startsWith("table")) {

                    // value of entity name
                    String entityPrefix = currRow[0];

                    // Each known section drops and recreates its staging table with a fixed
                    // schema, so a restore that was cut off earlier does not leave rows behind.
                    if (currRow[0].equals("table=company")) {
                        assignedTable = "backup_company";
                        database.execSQL("DROP TABLE IF EXISTS backup_company");
                        database.execSQL("CREATE TABLE backup_company(_id INTEGER PRIMARY KEY, name TEXT, website INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");
                        isEntity = false;
                    } else if (currRow[0].equals("table=account")) {
                        assignedTable = "backup_account";
                        database.execSQL("DROP TABLE IF EXISTS backup_account");
                        database.execSQL("CREATE TABLE backup_account(_id INTEGER PRIMARY KEY, company_id INTEGER, nickname TEXT, account_uuid TEXT, device_id INTEGER, memory_location INTEGER, memory_length INTEGER, alias INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, package BLOB);");
                        isEntity = false;
                    } else if (currRow[0].equals("table=source")) {
                        assignedTable = "backup_source";
                        database.execSQL("DROP TABLE IF EXISTS backup_source");
                        database.execSQL("CREATE TABLE backup_source(_id INTEGER PRIMARY KEY, link TEXT, tab INTEGER, company_id INTEGER, created_at TEXT NOT NULL);");
                        isEntity = false;
                    } else if (currRow[0].equals("table=device")) {

                        // drop if exist, create now
                        database.execSQL("DROP TABLE IF EXISTS backup_device");
                        database.execSQL("CREATE TABLE backup_device(_id INTEGER PRIMARY KEY, uid BLOB, code BLOB, key BLOB, backup INTEGER, backup_nick_name TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");

                        assignedTable = "backup_device";
                        isEntity = false;

                    } else if (currRow[0].equals("table=secrets")) {
                        // table for secrets, with plain-text usernames/passwords
                        assignedTable = "backup_secrets";
                        isEntity = false;
                    } else {
                        // Unknown sections are read past without storing anything.
                        assignedTable = "unknown";
                        isEntity = true;
                    }

                    // the next row holds the columns of the new table
                    hasColumns = false;
                    continue;
                }

                if (!isEntity) {

                    if (!hasColumns) {
                        // Blank column names are dropped, so columns can be shorter than the
                        // header row.
                        List<String> colList = new ArrayList<>();
                        for (String col : currRow) {
                            if (!col.trim().isEmpty())
                                colList.add(col);
                        }

                        columns = colList.toArray(new String[0]);
                        hasColumns = true;
                        continue;
                    }

                    // Secret rows are kept in memory and never written to a table.
                    if (assignedTable.equals("backup_secrets")) {
                        // add each row to array
                        secrets.add(currRow);
                    } else {

                        ContentValues values = new ContentValues();
                        for (int j = 0; j < currRow.length; ++j) {

                            // For the device table, uid, code and key are written as bytes; every
                            // other column is copied as text.
                            if (assignedTable.equals("backup_device")) {
                                // check for encryption keys
                                if (!columns[j].equals("uid") && !columns[j].equals("code") && !columns[j].equals("key")) {
                                    values.put(columns[j], currRow[j]);
                                } else if (!"".equals(prefs.getCode())) {
                                    // preferences has already stored values
                                    String result;
                                    if (columns[j].equals("uid") && !"".equals(prefs.getUid())) {
                                        values.put(columns[j], Base64.decode(prefs.getUid(), 0));
                                        prefs.getUid();
                                        result = prefs.getUid();
                                    } else if (columns[j].equals("code") && !"".equals(prefs.getCode())) {
                                        values.put(columns[j], Base64.decode(prefs.getCode(), 0));
                                        prefs.getCode();
                                        result = prefs.getCode();
                                    } else {
                                        CardSession.bytesToHex(Base64.decode(currRow[j], 0));
                                        if (!columns[j].equals("key")) {
                                            continue;
                                        }
                                        prefs.setKey(Base64.encodeToString(Base64.decode(currRow[j], 0), 0));
                                        values.put(columns[j], Base64.decode(currRow[j], 0));
                                        prefs.getKey();
                                        result = prefs.getKey();
                                    }
                                    byte[] fromPrefs = Base64.decode(result, 0);
                                } else {
                                    // nothing stored yet, take the values from the backup
                                    CardSession.bytesToHex(Base64.decode(currRow[j], 0));

                                    if (columns[j].equals("key")) {
                                        prefs.setKey(Base64.encodeToString(Base64.decode(currRow[j], 0), 0));
                                    }

                                    // put values to backup
                                    values.put(columns[j], Base64.decode(currRow[j], 0));
                                    final String column = columns[j];
                                    final byte[] arrBytes = Base64.decode(currRow[j], 0);
                                }

                            } else {
                                // The account table's package blob was written as Base64 text, so
                                // it is decoded back to bytes.
                                if (columns[j].equals("package")) {
                                    // the account's blob was written as Base64 text
                                    values.put(columns[j], Base64.decode(currRow[j], 0));
                                    continue;
                                }
                                values.put(columns[j], currRow[j]);

                            }
                        }

                        long rowID = database.insert(assignedTable, null, values);
                    }
                }
            }

            // the swap and the secrets below form one transaction: a failure in either leaves the
            // live tables as they were
            database.beginTransaction();
            // The renames below need all four staging tables; a file without one of the sections
            // makes a rename throw, and the transaction ends without being marked successful.
            database.execSQL("DROP TABLE IF EXISTS company");
            database.execSQL("DROP TABLE IF EXISTS account");
            database.execSQL("DROP TABLE IF EXISTS source");
            database.execSQL("DROP TABLE IF EXISTS device");

            database.execSQL("ALTER TABLE backup_company  RENAME TO company");
            database.execSQL("ALTER TABLE backup_account  RENAME TO account");
            database.execSQL("ALTER TABLE backup_source  RENAME TO source");
            database.execSQL("ALTER TABLE backup_device  RENAME TO device");


            // cardData is allocated at the length this call returns for the restored accounts, and
            // each secret is copied in at its account's memory_location.
            cardDataLength = AccountWriter.computeNextMemoryLocation(dbHelper, 0);
            cardData = new byte[cardDataLength];

            for (int i = 0; i < secrets.size(); ++i) {

                String[] userRow = (String[]) secrets.get(i);
                String user = userRow[0];
                String pass = userRow[1];
                String id = userRow[2];
                int location = 0;
                int length = 0;

                if (cursor != null)
                    cursor.close();
                // An id that is not in the restored account table leaves location and length at 0.
                cursor = database.rawQuery("SELECT _id,memory_length,memory_location FROM account WHERE _id=?", new String[]{id});
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    length = cursor.getInt(cursor.getColumnIndex("memory_length"));
                    location = cursor.getInt(cursor.getColumnIndex("memory_location"));
                }

                byte[] backupData;

                try {
                    // Re-encrypts with the key readEncryptionKey returns, then takes the
                    // ciphertext from the map that encryptRow put in cardValues.
                    encryptRow(user, pass);
                    backupData = cardValues.get("Byte_Content");
                } catch (CryptoException exc) {
                    exc.printStackTrace();
                    backupData = null;
                } catch (UnsupportedEncodingException exc) {
                    exc.printStackTrace();
                    backupData = null;
                }

                // A ciphertext whose length differs from the account's memory_length ends the
                // loop, so secrets after it are not copied; the transaction is still committed.
                if (backupData.length != length) {
                    break;
                }

                copyInto(backupData, cardData, location);
            }
            // Only reached when every step above succeeded; the finally block then commits, and
            // otherwise rolls back.
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            if (ex instanceof BadPaddingException) {
                Toast.makeText(this, "Invalid Password!\nPlease try again! ", Toast.LENGTH_LONG).show();
            }
            ex.printStackTrace();
            restoreFailed = true;
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            // important: close all streams below

            // close reader
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The decrypted CSV bytes are zeroed whether or not the restore worked.
            if (allValues != null) {
                wipeBytes(allValues);
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // After a successful restore the pending flag and label are set, and the new card
            // image waits for a 0x49 tap.
            if (!restoreFailed) {
                prefs.setRestorePending(true);
                pendingAction = "Overwrite Card Content";
                showTapRequest((byte) 0x49, getString(R.string.backupScrn_restore_tap_request_title));
            }

            // close database cursor
            if (cursor != null)
                cursor.close();

        }
    }

    /**
     * Copies source into destination starting at location; with location 16 and a 32-byte source
     * it fills destination[16..47], so destination must hold location plus source.length bytes.
     */
    public final void copyInto(byte[] source, byte[] destination, int location) {
        for (int i = 0; i < source.length; i++) {
            destination[i + location] = source[i];
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        // Unregistered here and registered again in onStart, so task broadcasts sent while the
        // screen is stopped are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(memoryReceiver);

        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Clears the three stored card strings when preferences do not report stored values.
        if (prefs.isStored() == false) {
            prefs.editor.putString("ISPASSCODE", "");
            prefs.editor.commit();
            prefs.editor.putString("ISID", "");
            prefs.editor.commit();
            prefs.editor.putString("ISKEY", "");
            prefs.editor.commit();
        }

        CountDownTimer timer;

        if (startMode.equals("ExistingCard")) {
            // Leaving is left to BackupTimeoutTimer; super.onBackPressed is not called.
            timer = new BackupTimeoutTimer(this, 1000, 1000);
        } else {
            timer = new BackupTimeoutTimer(this, 1000, 1000);
        }

        timer.start();
    }

    @Override
    public void onStart() {
        // Registered before any card command can run, matching the unregistration in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(memoryReceiver, receiverFilter);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            // This callback only passes tags to handleCardTag; enableNfcReader puts its
            // initialising callback in place when a card setup is needed.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    handleCardTag(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's home button opens MainActivity and closes this screen.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
