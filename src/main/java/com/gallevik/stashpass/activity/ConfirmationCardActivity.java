/*
 * Restores an encrypted CSV backup into the SQLite store and then asks the user to tap an NFC card
 * so the rebuilt secret buffer can be written to it. The activity shows a one-page ViewPager and
 * checks subscription state on creation. When the document picker returns, onActivityResult stores
 * the file Uri and calls restoreFromBackup, which needs passcodeChars already set.
 * restoreFromBackup stages and swaps the tables, fills restoreBuffer and opens the tap dialog. The
 * reader callback in onResume hands that buffer to a MemoryLocationTask, and
 * MemoryLocationReceiver handles the task's broadcast result by opening MainActivity or showing
 * the tap request again.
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.log.CardInitFailedToast;
import app.log.Logger;
import app.log.NoStashPassPopupClickListener;
import app.log.OpenProductPageClickListener;
import app.log.ShowLoadingBarTask;
import app.log.ShowPasswordDialogClickListener;
import app.log.ShowSetupDialogClickListener;
import app.log.ShowWelcomeWarningTask;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.CryptoUtils;
import crypto.CryptoEngine;
import app.util.FileCryptoUtil;
import androidx.appcompat.app.AppCompatActivity;
import subscription.StartupDialog;
import au.com.bytecode.opencsv.CSVReader;
import androidx.viewpager.widget.PagerAdapter;
import prefs.AppPreferences;
import errors.CryptoException;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.billing.BillingClientLifecycle;
import com.gallevik.stashpass.billing.SubApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;

public class ConfirmationCardActivity extends AppCompatActivity {

    /**
     * Static handle set in onCreate from DatabaseHelper.database; every statement in
     * restoreFromBackup, including the transaction, runs on it.
     */
    public static SQLiteDatabase db;
    public ViewPager viewPager;
    /**
     * One layout id per pager page; StashPagerAdapter.getCount returns this length, and onCreate
     * sets a single entry, so the pager has exactly one page, index 0.
     */
    public int[] layoutIds;
    public Button nextButton;
    public com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;

    public MemoryLocationReceiver memoryLocationReceiver;
    /**
     * Set false at the start of restoreFromBackup and true in its catch block; the finally block
     * shows the tap request only while it is still false.
     */
    public Boolean restoreFailed;
    public StartupDialog startupDialog;
    /**
     * Only a result carrying this request code together with RESULT_OK starts a restore in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CREATE_DOCUMENT = 42;
    public Uri backupFileUri;
    /**
     * Written by both tap-request methods and by MemoryLocationReceiver from the broadcast extra;
     * it is passed to each new MemoryLocationTask and reused when the tap request is shown again.
     */
    public byte lastRequestCode;
    /**
     * Must hold the backup passcode before restoreFromBackup runs; it is passed to the decryptor
     * and then overwritten with '0' characters so the passcode does not stay in memory.
     */
    public char[] passcodeChars;
    /**
     * Length of restoreBuffer, taken from AccountWriter.computeNextMemoryLocation after the table
     * swap; the reader callback passes it to MemoryLocationTask as the write length.
     */
    public int restoreBufferLength;
    /**
     * Card image rebuilt by restoreFromBackup: each encrypted secret is copied at its account's
     * memory_location, and the whole array is then written from offset 0.
     */
    public byte[] restoreBuffer;
    /**
     * Output of encryptRecord; restoreFromBackup reads the ciphertext back from it under the
     * "Byte_Content" key.
     */
    public Map<String, byte[]> encryptedFields;
    /**
     * Title reused when MemoryLocationReceiver shows the tap request again after a failed write;
     * it is set only after a successful restore.
     */
    public String pendingActionTitle;
    /**
     * Holds three actions, but MemoryLocationReceiver acts only on "MemoryLocationTask.Main".
     */
    public IntentFilter broadcastFilter;
    public AppPreferences prefs;
    public TextView existingCardText;
    public TextView shopCardText;
    public RelativeLayout loadingLayout;
    public LinearLayout centerLayout;
    public TextView loadingTitleText;
    /**
     * True while a tap dialog is showing. The reader callback takes the card-write path only when
     * this is set; otherwise it just tries to initialise the card.
     */
    public boolean waitingForTag = false;
    /**
     * Read by both dialogs' cancel listeners; a dialog is shown again only when this is true at
     * cancel time.
     */
    public boolean cancelRequested = false;
    public MemoryLocationTask cardWriteTask;
    public DatabaseHelper cardStore;
    public NfcAdapter nfcAdapter;
    /**
     * Last tag seen by the reader callback; after a successful write the receiver connects to it
     * again before leaving the activity.
     */
    public Tag currentTag;
    public Dialog tapRequestDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_stash);

        // The database handle read into db below is taken after this getInstance call.
        cardStore = DatabaseHelper.getInstance(this);
        viewPager = findViewById(R.id.view_pager);

        nextButton = findViewById(R.id.btn_next);
        nextButton.setText("Next");
        // Binds the loading views and publishes the progress bar, the percent label and this
        // activity into AppState; ShowLoadingBarTask later runs through AppState.currentActivity.
        bindViews();

        // Null on devices without NFC, which is why onResume checks it before enabling reader
        // mode.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        prefs = new AppPreferences(this);
        db = DatabaseHelper.database;

        // The receiver is created here but registered only in onStart and unregistered in onStop.
        broadcastFilter = new IntentFilter("RVAdapter.GetData");
        broadcastFilter.addAction("DeviceDataTask.Main");
        broadcastFilter.addAction("MemoryLocationTask.Main");

        memoryLocationReceiver = new MemoryLocationReceiver();

        CardSession.bytesToHex(AppState.zeroBytes);

        // Disable swipe for ViewPager - user can only navigate using next button
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Return true to consume touch event and prevent swiping
                return true;
            }
        });

        // A single layout, so page index 0 is the only page the adapter can produce.
        layoutIds = new int[]{R.layout.confirmation_activity};
        Window window = getWindow();
        // The transparent status-bar colour set next only takes effect while the window draws the
        // system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        StashPagerAdapter adapter = new StashPagerAdapter();
        viewPager.setAdapter(adapter);

        // The listener attaches the page-0 button handlers once the adapter has inflated the page.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Set up next button click listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on page index 1. The restore-in-progress flag is cleared before
                // MainActivity starts, and finish() removes this screen from the back stack.
                int currentPage = viewPager.getCurrentItem();
                if (currentPage == 1) {
                    // Navigate to MainActivity
                    Intent restore_btn_complete = new Intent(ConfirmationCardActivity.this, MainActivity.class);
                    prefs.setRestoreInProgress(false);
                    startActivity(restore_btn_complete);
                    finish();
                }
            }
        });

        // Requires the application object to be a SubApp. Observing with this activity as
        // lifecycle owner ties the observer to the activity's lifetime, and any non-null purchase
        // update dismisses the startup dialog if one is showing.
        SubApp subapp = (SubApp) getApplication();
        subapp.getBillingLifecycle().purchaseUpdates.observe(ConfirmationCardActivity.this, (details) -> {
            if (details != null) {
                if (startupDialog != null) {
                    startupDialog.dismiss();
                }
            }
        });

        // Locked, with no subscription and no active trial: a StartupDialog is shown while the
        // store query is still running, otherwise a non-cancelable "no store connection" alert
        // appears. Subscribed or trial users see nothing.
        if (!prefs.isUnlocked()) {
            if (prefs.isSubscribed()
                    || prefs.isTrialActive()
                    ) {
                return;
            } else {
                if (BillingClientLifecycle.skuQueryRunning) {
                    startupDialog = new StartupDialog(this);
                    startupDialog.show();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConfirmationCardActivity.this);
                    alertDialogBuilder.setTitle(R.string.noStoreConnection_title)
                            .setMessage(R.string.noStoreConnection_desc)
                            .setCancelable(false);
                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
                }
                return;
            }
        } else {
            // Read straight from the shared preferences. The positive button clears the redeemed
            // flag, so this welcome-back dialog appears only until it is confirmed once.
            if (AppPreferences.sharedPreferences.getBoolean("IsRedeemed", false)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConfirmationCardActivity.this);
                alertDialogBuilder.setTitle("Welcome Back!")
                        .setMessage("You have redeemed your All-Access code so continue to enjoy Stash for free.")
                        .setPositiveButton("Thank you!", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                prefs.setRedeemed(false);
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false);
                alertDialogBuilder.create();
                alertDialogBuilder.show();
            } else {
                // nothing happens
                return;
            }
        }
    }

    // Sets up the welcome page buttons and the next button visibility
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float v, int i) {
            // The page views exist only after instantiateItem has added them to the pager, so the
            // lookups run here, on a scroll report for page 0. findViewById on the activity
            // reaches them through the pager.
            if (position == 0) {
                TextView passcodeTextView = findViewById(R.id.passcode_txt);
                passcodeTextView.setVisibility(View.GONE);

                existingCardText = findViewById(R.id.restoreScrn_existing_card);
                shopCardText = findViewById(R.id.shop_card_btn);

                TextView setupStashButton = findViewById(R.id.setup_stash_btn);
                setupStashButton.setOnClickListener(new ShowSetupDialogClickListener(ConfirmationCardActivity.this));
                existingCardText.setOnClickListener(new ShowPasswordDialogClickListener(ConfirmationCardActivity.this));
                shopCardText.setOnClickListener(new OpenProductPageClickListener(ConfirmationCardActivity.this));

                TextView freeTrialButton = findViewById(R.id.free_trail_btn);
                freeTrialButton.setOnClickListener(new NoStashPassPopupClickListener(ConfirmationCardActivity.this));
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 1) {
                // Show next button and hide passcode text when on second page
                nextButton.setVisibility(View.VISIBLE);
                TextView passcodeTextView = findViewById(R.id.passcodetxt);
                passcodeTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            // Not implemented
        }
    };

    /**
     * Decrypts the file at backupFileUri, loads each CSV section into a staging table and swaps
     * the staging tables in, then rebuilds restoreBuffer from the secrets rows. On success it
     * shows the tap request that writes the buffer to a card. Any exception is caught here and
     * marks restoreFailed; a BadPaddingException also shows an invalid-password toast.
     */
    public final void restoreFromBackup() {
        restoreFailed = false;

        Cursor cursor = null;
        InputStream backupInputStream = null;
        byte[] backupPlain = null;
        CSVReader backupFileReader = null;

        try {
            // The IOException goes to the catch below like any other failure, so no tables are
            // touched and no tap request appears.
            if (!FileCryptoUtil.isExternalStorageMounted()) {
                throw new IOException("Cannot write to external storage");
            }

            byte[] key;
            byte[] appKey;
            byte[] stub;

            String base64key = prefs.getKey();
            key = Base64.decode(base64key, Base64.DEFAULT);
            CardSession.bytesToHex(key);

            String appBase64key = prefs.getAppKey();
            appKey = Base64.decode(appBase64key, Base64.DEFAULT);
            CardSession.bytesToHex(appKey);

            String appStub = prefs.getAppStub();
            stub = Base64.decode(appStub, Base64.DEFAULT);
            CardSession.bytesToHex(stub);

            String backupTableId = "";

            backupInputStream = getContentResolver().openInputStream(backupFileUri);
            // The whole decrypted file is held in memory; keeping it in backupPlain lets the
            // finally block zero it whatever happens.
            backupPlain = FileCryptoUtil.decryptStream(passcodeChars, backupInputStream);

            // The passcode is overwritten as soon as decryption has used it.
            Arrays.fill(passcodeChars, '0');

            backupFileReader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(backupPlain)));
            String backupStr = Base64.encodeToString(backupPlain, Base64.DEFAULT);

            // The first record is the version header; reading it here makes the loop start at the
            // first section marker.
            String[] headers = backupFileReader.readNext();
            headers[0].equals("ver=3");
            String[] columns = null;
            List<String[]> secretsRowList = new ArrayList<>();
            // Parser state: ignoreLine skips every record of a metadata or unknown section, and
            // nextLineIsColumnNames marks the record after a "table=" marker as column names. For
            // example, the records "table=company", "_id,name,…" and "1,x,…" create
            // backup_company, set the columns, then insert row 1.
            boolean ignoreLine = false;
            boolean nextLineIsColumnNames = false;

            String[] csvLine;
            while ((csvLine = backupFileReader.readNext()) != null) {
                String lineType = csvLine[0];
                // Checked before the generic "table" test below, so the android_metadata section
                // is skipped instead of being treated as an unknown table.
                if (csvLine[0].startsWith("table=" + "android_metadata")) {
                    ignoreLine = true;
                    continue;
                }
                if (csvLine[0].startsWith(("table"))) {
                    ignoreLine = false;
                    nextLineIsColumnNames = true;

                    // Each known section drops and recreates its staging table with a fixed
                    // schema, so a second restore starts from empty staging tables.
                    if (csvLine[0].equals("table=company")) {
                        backupTableId = "backup_company";
                        db.execSQL("DROP TABLE IF EXISTS backup_company");
                        db.execSQL("CREATE TABLE backup_company" + "(_id INTEGER PRIMARY KEY, name TEXT, website INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");
                        continue;
                    }
                    if (csvLine[0].equals("table=account")) {
                        backupTableId = "backup_account";
                        db.execSQL("DROP TABLE IF EXISTS backup_account");
                        db.execSQL("CREATE TABLE backup_account" + "" + "(_id INTEGER PRIMARY KEY, company_id INTEGER, nickname TEXT, account_uuid TEXT, device_id INTEGER, memory_location INTEGER, memory_length INTEGER, alias INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, package BLOB);");
                        continue;
                    }
                    if (csvLine[0].equals("table=source")) {
                        backupTableId = "backup_source";
                        db.execSQL("DROP TABLE IF EXISTS backup_source");
                        db.execSQL("CREATE TABLE backup_source" + "(_id INTEGER PRIMARY KEY, link TEXT, tab INTEGER, company_id INTEGER, created_at TEXT NOT NULL);");
                        continue;
                    }
                    if (csvLine[0].equals("table=device")) {
                        db.execSQL("DROP TABLE IF EXISTS backup_device");
                        db.execSQL("CREATE TABLE backup_device" + "(_id INTEGER PRIMARY KEY, uid BLOB, code BLOB, key BLOB, backup INTEGER, backup_nick_name TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");
                        backupTableId = "backup_device";
                        continue;
                    }
                    // Secrets get no staging table; their rows are kept in memory until after the
                    // swap.
                    if (csvLine[0].equals("table=secrets")) {
                        backupTableId = "backup_secrets";
                    } else {
                        // An unknown section is skipped whole: ignoreLine is tested before the
                        // column-name step, so its header and data rows are both dropped until the
                        // next marker.
                        backupTableId = "unknown";
                        ignoreLine = true;
                    }

                    continue;
                }

                if (ignoreLine) {
                    continue;
                }

                if (nextLineIsColumnNames) {
                    nextLineIsColumnNames = false;

                    // Blank names are dropped, so a trailing comma in "a,b," yields columns [a,
                    // b]. Data rows are matched to names by position, so a data row may not have
                    // more fields than this; an extra field raises an index exception, and the
                    // outer catch turns it into a failed restore.
                    ArrayList<String> tempStrArray = new ArrayList<>();
                    for (String columnName : csvLine) {
                        if (!columnName.trim().isEmpty()) {
                            tempStrArray.add(columnName);
                        }
                    }
                    columns = tempStrArray.toArray(new String[tempStrArray.size()]);
                    continue;
                }

                // Secrets rows are kept whole and in file order for the buffer rebuild after the
                // swap.
                if (backupTableId.equals("backup_secrets")) {
                    secretsRowList.add(csvLine);
                    continue;
                }

                ContentValues rowValues = new ContentValues();
                for (int x = 0; x < csvLine.length; x++) {
                    // Device rows: uid, code and key arrive as Base64 and are stored as BLOBs.
                    // Every other device column is stored as text.
                    if (backupTableId.equals("backup_device")) {
                        if (columns[x].equals("uid") || columns[x].equals("code") || columns[x].equals("key")) {
                            CardSession.bytesToHex(Base64.decode(csvLine[x], Base64.DEFAULT));

                            // Only the key column satisfies this test; its bytes are re-encoded
                            // and also saved as the device key in preferences.
                            if (!columns[x].equals("uid") && !columns[x].equals("code") && columns[x].equals("key")) {
                                String b64Key = Base64.encodeToString(Base64.decode(csvLine[x], Base64.DEFAULT), Base64.DEFAULT);
                                prefs.setDeviceKey(b64Key);
                            }
                            // Names are quoted so one that is also an SQL keyword, such as key, is
                            // still read as a column name.
                            rowValues.put(quoteIdentifier(columns[x]), Base64.decode(csvLine[x], Base64.DEFAULT));

                            String data = columns[x];
                            byte[] dta = Base64.decode(csvLine[x], Base64.DEFAULT);
                        } else {
                            rowValues.put(quoteIdentifier(columns[x]), csvLine[x]);
                        }
                        continue;
                    }
                    // the account's blob was written as Base64 text
                    if (columns[x].equals("package")) {
                        rowValues.put(quoteIdentifier(columns[x]), Base64.decode(csvLine[x], Base64.DEFAULT));
                        continue;
                    }
                    rowValues.put(quoteIdentifier(columns[x]), csvLine[x]);
                }
                // SQLiteDatabase.insert returns -1 instead of throwing, so a row the table rejects
                // (one lacking created_at, say) is dropped without stopping the restore.
                db.insert(backupTableId, null, rowValues);

            }

            // Each live table is dropped and replaced by its staged copy only after the whole file
            // has been read. An exception thrown while parsing therefore never reaches this swap.
            // The swap and the secrets below form one transaction: a failure in either leaves the
            // live tables as they were.
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS company");
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("DROP TABLE IF EXISTS source");
            db.execSQL("DROP TABLE IF EXISTS device");
            // All four staging tables must exist at this point. If one does not, the rename
            // throws, and the finally block ends the transaction without marking it successful.
            db.execSQL("ALTER TABLE backup_company  RENAME TO company");
            db.execSQL("ALTER TABLE backup_account  RENAME TO account");
            db.execSQL("ALTER TABLE backup_source  RENAME TO source");
            db.execSQL("ALTER TABLE backup_device  RENAME TO device");

            // Computed inside the transaction, after the swap.
            restoreBufferLength = AccountWriter.computeNextMemoryLocation(cardStore, 0);
            restoreBuffer = new byte[restoreBufferLength];

            // Each secrets row holds the memory-location id, the credentials and the account id.
            // The loop stops at the first row whose ciphertext length differs from the account's
            // memory_length or whose slot falls outside the buffer. Rows already copied stay in
            // the buffer and the transaction still commits. Example: with a 256-byte buffer and a
            // 48-byte secret, location 200 fits (200 ≤ 208), but 220 does not.
            for (int y = 0; y < secretsRowList.size(); y++) {
                String[] row = secretsRowList.get(y);
                String memoryLocationId = row[0];
                String userCredentials = row[1];
                String account_id = row[2];

                String query = "SELECT _id,memory_length,memory_location FROM account WHERE _id=?";
                // The previous row's cursor is closed before the next query; the last one is
                // closed in the finally block.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery(query, new String[]{String.valueOf(account_id)});
                cursor.moveToFirst();
                int rows = cursor.getCount();

                int stashItemLength = 0;
                int stashItemLocation = 0;
                byte[] secretData = null;
                // With no matching account, length and location stay 0, so any non-empty
                // ciphertext fails the length check below and ends the loop.
                if (rows > 0) {
                    stashItemLength = cursor.getInt(cursor.getColumnIndex("memory_length"));
                    stashItemLocation = cursor.getInt(cursor.getColumnIndex("memory_location"));
                }

                try {
                    encryptRecord(memoryLocationId, userCredentials);
                    secretData = encryptedFields.get("Byte_Content");
                } catch (CryptoException cryptoException) {
                    cryptoException.printStackTrace();
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }

                if (secretData.length != stashItemLength) {
                    break;
                }

                if (stashItemLocation < 0 || stashItemLocation > restoreBuffer.length - secretData.length) {
                    break;
                }

                // Writes secretData into restoreBuffer starting at stashItemLocation; the range
                // check above is what keeps this in bounds.
                this.copyInto(secretData, restoreBuffer, stashItemLocation);
                secretData = null;
            }
            // Reached only when no exception was thrown, so only then does endTransaction commit
            // the swap.
            db.setTransactionSuccessful();
        } catch (Exception backupRestoreException) {
            if (backupRestoreException instanceof BadPaddingException) {
                Toast.makeText(this, "Invalid Password!\nPlease try again! ", Toast.LENGTH_LONG).show();
            }
            backupRestoreException.printStackTrace();
            restoreFailed = true;
        } finally {
            // An exception can come before beginTransaction, so endTransaction runs only while one
            // is open. Without a success mark it rolls the transaction back.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (backupFileReader != null) {
                try {
                    backupFileReader.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // The decrypted plaintext is zeroed in place whatever the outcome.
            if (backupPlain != null) {
                wipeBytes(backupPlain);
            }

            if (backupInputStream != null) {
                try {
                    backupInputStream.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // Only on success: the restore flag is set, pendingActionTitle is stored for a
            // possible retry after a failed write, and the tap dialog opens with request code 73.
            if (!restoreFailed) {
                prefs.setRestoreInProgress(true);
                pendingActionTitle = "Restore Stash Card Data";
                showTapRequest((byte) 73,
                        getString(R.string.backupScrn_restore_tap_request_title));
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Encrypts one secrets row into encryptedFields. The row's memory-location id and the encoded
     * credentials are joined with a tab before encryption.
     */
    public final void encryptRecord(String memoryLocationId, String userCredentials) throws UnsupportedEncodingException, CryptoException {

        CryptoUtils cryptoUtils = new CryptoUtils();
        // The content is the id, a tab and the encoded credentials, as UTF-8; id "12" gives "12\t"
        // followed by the encoded text.
        byte[] content = (memoryLocationId+"\t"+cryptoUtils.encode(userCredentials)).getBytes("UTF-8");

        CryptoEngine cryptoEngine = new CryptoEngine(2);

        byte[] key = null;
        // Each device row is read in turn and key keeps the last row's blob, so with several cards
        // the last row decides the key.
        Cursor deviceCursor = DeviceCardDao.queryAllCards(cardStore);
        if (deviceCursor.getCount() == 0) {
            deviceCursor.close();
        } else {
            while (deviceCursor.moveToNext()) {
                key = deviceCursor.getBlob(deviceCursor.getColumnIndex("key"));
            }
            deviceCursor.close();
        }
        // A null or empty key is treated as missing and raises CryptoException, so no encryption
        // is attempted.
        if ((key != null) && (key.length > 0)) {
            // The engine's result replaces encryptedFields entirely; the caller reads
            // "Byte_Content" from it.
            encryptedFields = cryptoEngine.encrypt(key, content, null);
            content = null;
            key = null;
        } else {
            throw new CryptoException("Encryption Key Not Found Exception");
        }
    }

    /**
     * Records the request code, then builds a non-cancelable alert whose only way out is the
     * Cancel button or a cancel() call from the tag callback. Its cancel listener clears
     * waitingForTag and shows the dialog again with the same code and title only when
     * cancelRequested is true. The Cancel button sets that flag false first, so cancelling by the
     * button closes the dialog for good.
     */
    public final void showTapRequest(byte requestCode, final String title) {
        lastRequestCode = requestCode;
        cancelRequested = false;
        tapRequestDialog = new Dialog(this);

        try {
            // A failure to load the cards is logged and ignored, so the dialog still appears.
            DeviceCardDao.loadCardsFromActivity(cardStore, this);
        } catch (Exception exception) {
            Logger.logError("exception:", exception);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme_ReqTap);
        builder.setTitle(title);

        int msg = R.string.backupScrn_tap_request_description;

        builder.setMessage(msg);

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelRequested = false;
                // Cancelling also clears the shared message text in AppState.
                AppState.messageText = "";
                tapRequestDialog.cancel();
            }
        };

        builder.setNegativeButton("Cancel", cancelListener);

        if (title.equalsIgnoreCase("Retrieve Stash Card Data")) {
        } else if (title.equalsIgnoreCase("Export")) {
        }
        // Back presses and outside touches do not dismiss the dialog; only the Cancel button or
        // tapRequestDialog.cancel() closes it.
        builder.setCancelable(false);
        tapRequestDialog = builder.create();
        tapRequestDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                waitingForTag = false;
                if (cancelRequested == true) {
                    showTapRequest(requestCode, title);
                }
            }
        });
        // Set just before showing, so a tag read while the dialog is up takes the card-write path
        // in the reader callback.
        waitingForTag = true;
        tapRequestDialog.show();
    }

    /**
     * Same flow as showTapRequest, but it hides the soft keyboard, does not load cards first, and
     * on Cancel restores the layout visibility changed while loading. loadingLayout and
     * centerLayout must already be bound by bindViews.
     */
    public final void showTapRequestWithLayout(byte requestCode, final String title) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        lastRequestCode = requestCode;
        cancelRequested = false;
        tapRequestDialog = new Dialog(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme_ReqTap);
        builder.setTitle(title);
        int msg = R.string.backupScrn_tap_request_description;

        builder.setMessage(msg);

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelRequested = false;
                loadingLayout.setVisibility(View.GONE);
                centerLayout.setVisibility(View.VISIBLE);
                tapRequestDialog.cancel();
            }
        };

        builder.setNegativeButton("Cancel", cancelListener);

        builder.setCancelable(false);
        tapRequestDialog = builder.create();
        tapRequestDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                waitingForTag = false;
                if (cancelRequested == true) {
                    showTapRequestWithLayout(requestCode, title);
                }
            }
        });
        waitingForTag = true;
        tapRequestDialog.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_CODE_CREATE_DOCUMENT
                && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // Stored in the field because restoreFromBackup reads the Uri from there.
                backupFileUri = resultData.getData();
                String myData = backupFileUri.toString();
                try {
                    restoreFromBackup();
                } catch (Exception backupExportException) {
                    // restoreFromBackup catches its own exceptions; if one escapes anyway, the
                    // passcode is still overwritten here.
                    Arrays.fill(passcodeChars, '0');
                    backupExportException.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            // Reader mode is limited to NFC-A, without platform sounds and without the NDEF check,
            // so the tag reaches the callback unprocessed.
            int readerFlags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    currentTag = tag;
                    // Tags are handled only while the pager shows page 0. UI work from this
                    // callback is posted through runOnUiThread.
                    if (viewPager.getCurrentItem() == 0) { //Welcome Start Page
                        MemoryLocationTask.vibrate3(ConfirmationCardActivity.this);

                        // Write path. If the tag matches a stored card and its code is non-empty,
                        // the session is authenticated with that code and the stored code is then
                        // zeroed. Otherwise the tag's id is stored as the uid of
                        // DeviceCardDao.cardId and the card is initialised.
                        if (waitingForTag) {
                            if (DeviceCardDao.findCardByTagId(cardStore, tag)) {
                                byte[] uid = DeviceCardDao.cardCode;
                                if (uid.length > 0) {
                                    CardSession.authenticate(tag, uid);
                                    DeviceCardDao.updateCodeById(cardStore, DeviceCardDao.cardId, AppState.zeroBytes);
                                }
                            } else {
                                byte[] uid = DeviceCardDao.cardCode;
                                AppState.oldCardDataKey = "Optional_Stash_Card";
                                byte[] newCardCode = tag.getId();
                                DeviceCardDao.updateUidById(cardStore, DeviceCardDao.cardId, newCardCode);

                                CardSession.initializeCard(ConfirmationCardActivity.this, tag, AppState.zeroBytes);
                            }

                            int deviceUidLength = DeviceCardDao.cardCode.length;

                            tapRequestDialog.cancel();

                            boolean deviceFound = DeviceCardDao.findCardByTagId(cardStore, tag);

                            // Uses the buffer and length built by restoreFromBackup, starting at
                            // offset 0, so a restore must have finished before a tap reaches this
                            // point.
                            cardWriteTask = new MemoryLocationTask(ConfirmationCardActivity.this, lastRequestCode, tag, 0, restoreBufferLength, restoreBuffer, DeviceCardDao.cardCode);

                            // The loading bar is shown only when the task reports ready. bindViews
                            // runs again first so AppState.currentActivity and the progress views
                            // point at this activity.
                            if (cardWriteTask.isReady()) {
                                cardWriteTask.execute();
                                tapRequestDialog.cancel();
                                bindViews();
                                // 	show the rotating progress bar
                                AppState.currentActivity.runOnUiThread(new ShowLoadingBarTask(ConfirmationCardActivity.this));
                            }
                        } else {

                            if (CardSession.initializeCard(ConfirmationCardActivity.this, tag, AppState.zeroBytes)) {
                                AppState.zeroBytes.toString();

                                MemoryLocationTask.vibrate3(ConfirmationCardActivity.this);
                                runOnUiThread(new ShowWelcomeWarningTask(ConfirmationCardActivity.this));
                            } else {
                                MemoryLocationTask.vibrate3(ConfirmationCardActivity.this);
                                runOnUiThread(new CardInitFailedToast(ConfirmationCardActivity.this));
                            }
                        }
                    }
                }
            }, readerFlags, null);
        }
    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so task results broadcast while the activity
        // is stopped are not delivered to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(memoryLocationReceiver, broadcastFilter);
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(memoryLocationReceiver);
        super.onStop();
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it; my"col becomes "my""col".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Overwrites the array in place with zeros, so every holder of the same reference sees the
     * wiped bytes.
     */
    public final void wipeBytes(byte[] wipeThis) {
        for (int i = 0; i < wipeThis.length; i++) {
            wipeThis[i] = 0;
        }
    }

    /**
     * Copies data into buffer starting at location; 3 bytes at location 5 fill buffer[5..7]. There
     * is no bounds check here, so callers must check the range first, as restoreFromBackup does.
     */
    public final void copyInto(byte[] data, byte[] buffer, int location) {
        for (int i = 0; i < data.length; i++) {
            buffer[i + location] = data[i];
        }
    }

    /**
     * Each page is inflated from layoutIds. instantiateItem returns the view itself, which is why
     * isViewFromObject can compare by identity.
     */
    public class StashPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        public Object instantiateItem(ViewGroup container, int i) {
            View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(layoutIds[i], container, false);
            container.addView(v);
            // Show/hide next button based on current page
            if (viewPager.getCurrentItem() == 0) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            return v;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

    }

    /**
     * Must run after setContentView, because it looks up views in the activity layout. It also
     * makes this activity the AppState.currentActivity used by the loading-bar task.
     */
    public final void bindViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.stash_loadingbar_confirm);
        centerLayout = (LinearLayout) findViewById(R.id.center_layout);
        loadingTitleText = (TextView) findViewById(R.id.loading_title_stash);

        AppState.progressBar = (ProgressBar) findViewById(R.id.horizontal_progress_bar_stash);
        AppState.percentLabel = (TextView) findViewById(R.id.backup_status_txt_stash);
        AppState.currentActivity = this;
    }

    public class MemoryLocationReceiver extends BroadcastReceiver {

        public MemoryLocationReceiver() {
        }

        /**
         * Handles only the MemoryLocationTask result. The request code defaults to 0x30 when the
         * extra is missing. On success it clears the pending-write flag and, if a tag was seen,
         * reconnects to it and then opens MainActivity. On failure it shows any card error and
         * opens the tap request again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("MemoryLocationTask.Main")) {
                MemoryLocationTask.vibrate3(getApplicationContext());

                lastRequestCode = intent.getByteExtra("MemoryLocationTask.Request", (byte) 0x30);

                boolean success = intent.getBooleanExtra("MemoryLocationTask.Success", false);
                if (success) {
                    loadingLayout.setVisibility(View.GONE);
                    centerLayout.setVisibility(View.VISIBLE);
                    prefs.setPendingCardWrite(false);

                    ConfirmationCardActivity confirmationCardActivity = ConfirmationCardActivity.this;
                    Objects.toString(confirmationCardActivity.currentTag);
                    Tag cardTag = confirmationCardActivity.currentTag;

                    // With no tag recorded, the activity stays open after a successful write.
                    if (cardTag != null) {
                        try {
                            NfcA mfc = NfcA.get(cardTag);
                            mfc.connect();

                            boolean sessionConnected;
                            do {
                                sessionConnected = mfc.isConnected();
                                System.out.println(1);
                            } while (sessionConnected != false);

                            mfc.close();

                            // The restore flag is cleared before MainActivity starts. The
                            // IOException branch does the same, so a connection error still leaves
                            // this screen.
                            Intent mainTap = new Intent(ConfirmationCardActivity.this, MainActivity.class);
                            prefs.setRestoreInProgress(false);
                            startActivity(mainTap);
                            finish();

                        } catch (IOException e) {
                            e.printStackTrace();
                            Intent mainTap = new Intent(ConfirmationCardActivity.this, MainActivity.class);
                            prefs.setRestoreInProgress(false);
                            startActivity(mainTap);
                            finish();
                        }
                    }

                    if (lastRequestCode == 79
                            || lastRequestCode == 73) {
                        return;
                    }

                } else {
                    loadingLayout.setVisibility(View.GONE);
                    centerLayout.setVisibility(View.VISIBLE);

                    boolean nak = intent.getBooleanExtra("MemoryLocationTask.NAK", false);
                    if (nak) {
                        byte cardErrorCode = intent.getByteExtra("MemoryLocationTask.Error", (byte) 0x00);
                        // The error extra is a signed byte, so codes from 0x80 upward read as
                        // negative and show no toast.
                        if (cardErrorCode > 0) {
                            String message = cardWriteTask.errorMessage(cardErrorCode);
                            final Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }

                    // Retries with the code from the broadcast and the title saved by
                    // restoreFromBackup.
                    showTapRequest(lastRequestCode, pendingActionTitle);
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
    }
}
