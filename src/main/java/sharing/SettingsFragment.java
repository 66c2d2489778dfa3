package sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.ble.BleController;
import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.data.SourceLinkDao;
import app.log.Logger;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcI2cChannel;
import app.util.FileCryptoUtil;
import crypto.CryptoEngine;
import errors.CryptoException;
import prefs.AppPreferences;
import util.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * Settings screen: back up, restore, export, copy the card, import from a password manager, and
 * the advertising and autofill switches. Its backup half is the fragment twin of BackupActivity.
 */
public class SettingsFragment extends Fragment {

    public static final String TAG = SettingsFragment.class.getSimpleName();
    public static SQLiteDatabase database;
    public static String pendingAction = "";
    public static ProgressDialog progressDialog;
    public static Switch advertisingSwitch, autofillSwitch;
    public static ArrayList<Integer> accountIds;
    public static AlertDialog importDialog;
    public static Integer totalDataPercent = 0, stashPercent = 0, importPercent = 0, totalDataSize = 0, invalidCount = 0;

    public DatabaseHelper stashDb;
    public AppPreferences prefs;
    public NfcAdapter nfcAdapter;
    public Tag nfcTag;
    public BleController advertiser;
    public String operation = "Export";
    public boolean exporting = false;
    public boolean secondaryRead = false;
    public ArrayList<String[]> secretEntries, secretRows;
    public Cursor accountCursor;
    public int memoryLocation = 0, memoryLength, accountId;
    public byte[] byteContent;
    public Map<String, byte[]> cryptoResult = new HashMap<>();
    public String accountName, decryptedPassword;
    public char[] password;
    public TextInputEditText passwordInput;
    public TextInputLayout passwordInputLayout;

    // import from a password manager: one entry per row of the chosen export
    public ArrayList<String> importNames;
    public List<String> importCompanies, importNicknames, importUsers, importPasswords, importWebLinks;
    public ArrayList<Integer> selectedRows, companyIds;
    public int usedBytes;
    public ArrayList<String> pendingUsernames, pendingPasswords, pendingCompanyNames, pendingNicknames, pendingWebLinks;
    public ArrayList<Integer> pendingAccountIds, pendingOffsets, pendingLengths;

    public byte requestCode;
    public Dialog tapDialog;
    public boolean tapPending = false, newCardRequested = false, newStashCardMode = false;
    public byte[] sessionSeed;
    public MemoryLocationTask nfcTask;
    public View loadingLayer;
    public MemoryLocationReceiver memoryReceiver = new MemoryLocationReceiver();

    public class MemoryLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MemoryLocationTask.vibrate3(getActivity());
            requestCode = intent.getByteExtra("MemoryLocationTask.Request", (byte) 0x30);
            loadingLayer.setVisibility(View.GONE);
            if (intent.getBooleanExtra("MemoryLocationTask.Success", false)) {
                if (requestCode == 0x4F) {
                    byteContent = nfcTask.data;
                    onReadComplete();
                } else if (requestCode == 0x49) {
                    onWriteComplete();
                }
            } else {
                // failed memory location command
                if (intent.getBooleanExtra("MemoryLocationTask.NAK", false)) {
                    final byte errCode = intent.getByteExtra("MemoryLocationTask.Error", (byte) 0x00);
                    if (errCode > 0) {
                        Toast.makeText(getActivity(), nfcTask.errorMessage(errCode), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showIncompleteToast(SettingsFragment.this, operation);
                }
                showTapRequest(requestCode, operation);
            }
        }
    }

    public class PasswordManagerAdapter extends ArrayAdapter<String> {
        public PasswordManagerAdapter(Context context, int resource, List<String> names) {
            super(context, resource, names);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // the resource given is the list dialog's own layout, so each row is a plain list item
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            row.setText(getItem(position));
            return row;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().setTitle("Settings");
        AppState.currentActivity = getActivity();
        AppState.messageText = "";
        prefs = new AppPreferences(getActivity());
        stashDb = DatabaseHelper.getInstance(getActivity());
        database = DatabaseHelper.database;
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        advertiser = MainActivity.advertiser;

        // the progress bar shows while the card is read or written
        loadingLayer = view.findViewById(R.id.settings_progress_bar);
        loadingLayer.setVisibility(View.INVISIBLE);

        view.findViewById(R.id.backup_btn).setOnClickListener(new BackupClickListener(this));
        view.findViewById(R.id.restore_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestore();
            }
        });
        view.findViewById(R.id.export_btn).setOnClickListener(new ExportDataClickListener(this));
        view.findViewById(R.id.copy_card_btn).setOnClickListener(new ReadPrimaryCardClickListener(this));
        view.findViewById(R.id.import_btn).setOnClickListener(new ImportPasswordManagerClickListener(this));
        view.findViewById(R.id.wipe_database_chk).setOnClickListener(new WipeDatabaseCheckListener(this));

        advertisingSwitch = view.findViewById(R.id.advertising_switch);
        advertisingSwitch.setChecked(prefs.isSharingEnabled());
        advertisingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!advertisingSwitch.isChecked()) {
                    // stays on until the user confirms
                    advertisingSwitch.setChecked(true);
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Stop advertising to your computer?")
                            .setPositiveButton("Stop", new AdvertisingStopListener(SettingsFragment.this))
                            .setNegativeButton("Cancel", new NoOpClickListener(SettingsFragment.this))
                            .show();
                } else if (!adapter.isEnabled()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Bluetooth is off. Turn on Bluetooth to advertise to your computer?")
                            .setPositiveButton("Turn On", new BluetoothEnableListener(SettingsFragment.this))
                            .setNegativeButton("Cancel", new EmptyDialogListener(SettingsFragment.this))
                            .show();
                } else {
                    if (advertiser != null) advertiser.startAdvertising();
                    prefs.setAdvertising(true);
                }
            }
        });

        autofillSwitch = view.findViewById(R.id.autofill_switch);
        autofillSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the system's own screen picks the autofill service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                }
            }
        });
        view.findViewById(R.id.autofill_txt).setOnClickListener(new ButtonClickRelay(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(memoryReceiver, new IntentFilter("MemoryLocationTask.Main"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(memoryReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.setFabHidden(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            autofillSwitch.setChecked(getActivity().getSystemService(AutofillManager.class).hasEnabledAutofillServices());
        }
        if (nfcAdapter != null) {
            nfcAdapter.enableReaderMode(getActivity(), new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    handleCardTag(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    public static void showPasswordDialog(SettingsFragment fragment, int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        View view = fragment.getLayoutInflater().inflate(R.layout.password_input_popup, null);
        builder.setView(view);
        FrameLayout rootLayout = view.findViewById(R.id.rootLayout);
        fragment.passwordInputLayout = view.findViewById(R.id.password_textInputLayout);
        fragment.passwordInput = view.findViewById(R.id.password_textInputEditText);
        Dialog dialog = builder.create();
        view.findViewById(R.id.cancel_textView).setOnClickListener(new HideKeyboardDismissClickListener(fragment, dialog));
        view.findViewById(R.id.ok_textView).setOnClickListener(new BackupPasswordClickListener(fragment, rootLayout, dialog, mode));
        dialog.show();
    }

    public final void startRestore() {
        // keep the current card's id, password and key for the restored device table
        if (!prefs.isStored()) {
            try {
                DeviceCardDao.loadCardsFromActivity(stashDb, getActivity());
            } catch (Exception e) {
                e.toString();
            }

            if (DeviceCardDao.cardUid != null) {
                prefs.setCode(Base64.encodeToString(DeviceCardDao.cardCode, Base64.DEFAULT));
                prefs.setUid(Base64.encodeToString(DeviceCardDao.cardUid, Base64.DEFAULT));
                prefs.setKey(Base64.encodeToString(DeviceCardDao.cardKey, Base64.DEFAULT));
            }
        }
        showPasswordDialog(this, 3);
    }

    public void showRestoreRetryDialog() {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_ReqTap)
                .setMessage(R.string.restore_card_incomplete_process_alert)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRestore();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * The master reset was not finished: offers to try it again on the about screen.
     */
    public void showResetIncompleteDialog() {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_ReqTap)
                .setMessage(R.string.master_reset_incomplete_process_alert)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getParentFragmentManager().beginTransaction().replace(R.id.content_frame, new CardResetFragment()).commit();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    public void showEmptyDatabaseToast() {
        Toast toast = Toast.makeText(getActivity(), "Database is empty.\nNothing to back up.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showIncompleteToast(SettingsFragment fragment, String aAction) {
        Toast toast = Toast.makeText(fragment.getActivity(), aAction + " Process is incomplete! Please try again! ", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public final void onReadComplete() {
        if (secondaryRead) {
            showTapRequest((byte) 0x49, getString(R.string.backupScrn_restore_tap_request_title));
            return;
        }

        if (accountCursor.getCount() == 0) {
            showEmptyDatabaseToast();
            return;
        }

        accountCursor.moveToFirst();
        do {
            cryptoResult.clear();
            int location = accountCursor.getInt(accountCursor.getColumnIndex("memory_location"));
            int length = accountCursor.getInt(accountCursor.getColumnIndex("memory_length"));
            accountId = accountCursor.getInt(accountCursor.getColumnIndex("_id"));

            byte[] data = new byte[length];
            System.arraycopy(byteContent, location, data, 0, length);
            cryptoResult.put("Key", readEncryptionKey());
            cryptoResult.put("Byte_Content", data);

            try {
                String decryptedString = decryptRecord();
                if (decryptedString != null) {
                    if (decryptedString.indexOf("\t") < 0) {
                        showIncompleteToast(this, operation);
                        if (!prefs.isNfcReady()) {
                            showTapPrompt((byte) 0x4F, getString(R.string.backupScrn_tap_request_title));
                        }
                        return;
                    }

                    String[] split = decryptedString.split("\t");
                    if (split.length >= 2) {
                        accountName = split[0];
                        decryptedPassword = CryptoUtils.decode(split[1]);
                        secretRows.add(new String[]{accountName, decryptedPassword, "" + accountId});
                    }
                }
            } catch (Exception e) {
                showIncompleteToast(this, operation);
                e.printStackTrace();
            }
        } while (accountCursor.moveToNext());

        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_TITLE, backupFileName());

        if (exporting) {
            Toast toast = Toast.makeText(getActivity(), "Backup File Created!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // the file picker opens once the card has left the field
            new NfcReadTimer(this, 1000, 1000, i).start();
        } else {
            startActivityForResult(i, 43);
            // see onActivityResult (requestCode == 43)
        }
    }

    public final void onWriteComplete() {
        Toast.makeText(getActivity(), "Completed Successfully!", Toast.LENGTH_LONG).show();
        loadingLayer.setVisibility(View.GONE);

        prefs.setRestorePending(false);
        prefs.setCode("");
        prefs.setUid("");
        prefs.setKey("");
    }

    public void handleTagResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public final void encryptRecord(String user, String pass) throws UnsupportedEncodingException, CryptoException {
        byte[] rowBytes = (user + "\t" + CryptoUtils.encode(pass)).getBytes("UTF-8");
        byte[] key = readEncryptionKey();
        if (key == null || key.length <= 0) {
            throw new CryptoException("Encryption Key Not Found Exception");
        }

        cryptoResult = new CryptoEngine(2).encrypt(key, rowBytes, null);
    }

    /**
     * Encrypts one record and leaves it in byteContent, whose length the import needs.
     */
    public static void encryptAndStore(SettingsFragment fragment, String user, String pass) {
        try {
            fragment.encryptRecord(user, pass);
            fragment.byteContent = fragment.cryptoResult.get("Byte_Content");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String decryptRecord() throws GeneralSecurityException, UnsupportedEncodingException {
        return new CryptoEngine(2).decrypt(cryptoResult, null);
    }

    public final byte[] readEncryptionKey() {
        Cursor cardCursor = DeviceCardDao.queryAllCards(stashDb);

        byte[] keyArray = null;
        while (cardCursor.moveToNext()) {
            keyArray = cardCursor.getBlob(cardCursor.getColumnIndex("key"));
        }
        cardCursor.close();
        return keyArray;
    }

    public final void loadAccountCursor() {
        accountCursor = null;

        try {
            accountCursor = database.rawQuery("SELECT _id,memory_length,memory_location FROM account", null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public final void enableNfcReader() {
        sessionSeed = new byte[4];
        new SecureRandom().nextBytes(sessionSeed);

        if (nfcAdapter != null) {
            final Activity activity = getActivity();
            nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    boolean success = false;
                    if (AppState.messageText.equalsIgnoreCase("read_primary_card")) {
                        // the new card becomes a secondary card with the primary card's key
                        int result = CardSession.checkTag(tag, sessionSeed);
                        boolean authenticated = result == 0;
                        if (result == 1) {
                            try {
                                CardSession.nfcChannel = new NfcI2cChannel(tag);
                                CardSession.nfcChannel.nfc.connect();
                                authenticated = CardSession.authenticate(CardSession.nfcChannel, sessionSeed) == 0;
                                CardSession.nfcChannel.nfc.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (authenticated) {
                            CardSession.databaseHelper = DatabaseHelper.getInstance(activity);
                            DeviceCardDao.getFirstCardInfo(CardSession.databaseHelper);
                            success = DeviceCardDao.initializeCardToCard(CardSession.databaseHelper, tag.getId(), sessionSeed, DeviceCardDao.firstCardKey);
                            if (!success) {
                                CardSession.authenticate(tag, sessionSeed);
                            }
                        }
                    } else {
                        success = CardSession.initializeCard(activity, tag, sessionSeed);
                    }

                    if (success) {
                        showLoadingState();
                    } else {
                        MemoryLocationTask.vibrate3(activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Failed to initialize card!\nPlease try again.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    handleCardTag(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    public final void showLoadingState() {
        AppState.percentLabel = getView().findViewById(R.id.settings_percent_txt);
        AppState.progressBar = getView().findViewById(R.id.settings_progress_bar);
        AppState.currentActivity = getActivity();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tapDialog.cancel();
                loadingLayer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tap dialog with the "New Stash Card" button. In phone storage a write needs no card.
     */
    public final void showTapRequest(final byte requestCode, final String aAction) {
        if (prefs.isNfcReady() && requestCode == 0x49) {
            onWriteComplete();
            return;
        }
        this.requestCode = requestCode;
        newCardRequested = false;

        try {
            DeviceCardDao.loadCardsFromActivity(stashDb, getActivity());
        } catch (Exception e) {
            Logger.logError("exception:", e);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_ReqTap);

        if (!newStashCardMode) {
            builder.setTitle(aAction);
            builder.setMessage(R.string.backupScrn_tap_request_description);
        } else {
            builder.setTitle(R.string.backupScrn_restore_tap_request_title_new);
            builder.setMessage("Tap and hold new Stash card until complete. This may take up to 20 SECONDS.");
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                newCardRequested = false;
                loadingLayer.setVisibility(View.GONE);

                AppState.messageText = "";
                tapDialog.cancel();
            }
        });

        if (!(aAction.equalsIgnoreCase("Read All Card Content") || aAction.equalsIgnoreCase("Export")) && !newStashCardMode) {
            builder.setPositiveButton("New Stash Card", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int whichButton) {
                    newCardRequested = true;
                    newStashCardMode = true;

                    tapDialog.cancel();

                    AppState.oldCardDataKey = "Optional_Stash_Card";

                    // restart reader mode
                    enableNfcReader();
                }
            });
        }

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
     * Tap dialog for reading the card. In phone storage the records are read from account.package.
     */
    public final void showTapPrompt(final byte requestCode, final String aAction) {
        if (prefs.isNfcReady()) {
            byteContent = new byte[memoryLength];
            Cursor cursor = database.rawQuery("SELECT memory_length,memory_location,package FROM account", null);
            while (cursor.moveToNext()) {
                System.arraycopy(cursor.getBlob(2), 0, byteContent, cursor.getInt(1), cursor.getInt(0));
            }
            cursor.close();
            onReadComplete();
            return;
        }
        this.requestCode = requestCode;
        newCardRequested = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_ReqTap);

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
                    showTapPrompt(requestCode, aAction);
                }
            }
        });
        tapPending = true;

        tapDialog.show();
    }

    public void handleCardTag(final Tag tag) {
        nfcTag = tag;
        if (tapPending) {
            boolean cardExists = DeviceCardDao.findCardByTagId(stashDb, tag);
            MemoryLocationTask.vibrate3(getActivity());

            if (cardExists) {

                if (AppState.visible != null && AppState.visible == true) {
                    // switch to a new Stash card
                    newCardRequested = true;
                    newStashCardMode = true;

                    tapDialog.cancel();

                    AppState.oldCardDataKey = "Optional_Stash_Card";

                    // restart reader mode
                    enableNfcReader();
                }

                nfcTask = new MemoryLocationTask(getActivity(), requestCode, tag, memoryLocation, memoryLength,
                        byteContent, DeviceCardDao.cardCode);

                if (nfcTask.isReady()) {
                    nfcTask.execute();
                    tapDialog.cancel();
                    showLoadingState();
                }
            } else {
                getActivity().runOnUiThread(new CardSession.CardSessionRunnable(getActivity()));
                tapDialog.cancel();
                // go back to main view
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayer.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    public static String backupFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
        String date = dateFormat.format(new Date());
        return "stash_backup_" + date + ".csv";
    }

    public static List<String> listTableNames(SQLiteDatabase db) {
        ArrayList<String> tables = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tables;
    }

    public final void writeBackupFile(Uri fileUri) {
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        CSVWriter writer = null;
        Cursor c = null;

        try {
            if (!FileCryptoUtil.isExternalStorageMounted()) {
                throw new IOException("Cannot write to external storage");
            }

            pfd = getActivity().getContentResolver().openFileDescriptor(fileUri, "w");
            fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writer = new CSVWriter(new OutputStreamWriter(bos));

            writer.writeNext(new String[]{"ver=3"});

            database.execSQL("DROP TABLE IF EXISTS backup_company");
            database.execSQL("DROP TABLE IF EXISTS backup_account");
            database.execSQL("DROP TABLE IF EXISTS backup_source");
            database.execSQL("DROP TABLE IF EXISTS backup_device");

            for (String table : listTableNames(database)) {
                writer.writeNext(new String[]{"table=" + table});

                c = database.rawQuery("SELECT * FROM " + table, null);
                // first row = names of Selected columns
                writer.writeNext(c.getColumnNames());

                while (c.moveToNext()) {
                    String[] rowStrings = new String[c.getColumnCount()];
                    for (int k = 0; k < rowStrings.length; k++) {
                        if (c.getType(k) == Cursor.FIELD_TYPE_BLOB) {
                            // blobs are written as Base64 text and decoded again on restore
                            rowStrings[k] = Base64.encodeToString(c.getBlob(k), Base64.DEFAULT);
                        } else {
                            rowStrings[k] = c.getString(k);
                        }
                    }
                    writer.writeNext(rowStrings);
                }
                c.close();
            }

            writer.writeNext(new String[]{"table=secrets"});
            writer.writeNext(new String[]{"Username", "Password", "aID"});
            for (String[] row : secretRows) {
                writer.writeNext(row);
            }
            writer.flush();

            // Encrypt CSV File before save
            FileCryptoUtil.encryptToStream(bos.toByteArray(), password, fileOutputStream);

            Arrays.fill(password, '0');

        } catch (Exception ex) {
            ex.printStackTrace();
            loadingLayer.setVisibility(View.GONE);
            showIncompleteToast(this, operation);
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

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (accountCursor != null) {
                accountCursor.close();
            }

            if (c != null) {
                c.close();
            }
        }

        loadingLayer.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Backup Complete", Toast.LENGTH_SHORT).show();
    }

    public final void writeExportFile(Uri fileUri) {
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        CSVWriter writer = null;

        try {
            if (!FileCryptoUtil.isExternalStorageMounted()) {
                throw new IOException("Cannot write to external storage");
            }

            pfd = getActivity().getContentResolver().openFileDescriptor(fileUri, "w");
            fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

            writer = new CSVWriter(new OutputStreamWriter(fileOutputStream));

            // write account entry row
            writer.writeNext(new String[]{"Company", "Website", "Nickname", "Username", "Password"});

            for (int i = 0; i < secretEntries.size(); i++) {
                String[] exportValues = secretEntries.get(i);
                String[] secretValues = secretRows.get(i);

                exportValues[3] = secretValues[0];
                exportValues[4] = secretValues[1];

                writer.writeNext(exportValues);
            }

            // the writer keeps its write errors to itself: flush now and ask for them
            writer.flush();
            if (writer.checkError()) {
                throw new IOException("Cannot write the export");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            showIncompleteToast(this, operation);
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

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (accountCursor != null) {
                accountCursor.close();
            }
        }

        Toast.makeText(getActivity(), "Export Complete", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return;
        }

        if (requestCode == 42) {
            try {
                restoreBackupFile(resultData.getData());
            } catch (Exception e) {
                Arrays.fill(password, '0');
                e.printStackTrace();
            }
        } else if (requestCode == 43) {
            if (exporting) {
                writeBackupFile(resultData.getData());
            } else {
                writeExportFile(resultData.getData());
            }
        } else if (requestCode == 44) {
            readImportFile(resultData.getData());
        }
    }

    public final void restoreBackupFile(Uri fileUri) {
        boolean restoreFailed = false;
        InputStream is = null;
        CSVReader reader = null;
        byte[] allValues = null;
        Cursor cursor = null;

        try {
            if (!FileCryptoUtil.isExternalStorageMounted()) {
                throw new IOException("Cannot write to external storage");
            }

            is = getActivity().getContentResolver().openInputStream(fileUri);

            // Decrypt csv file
            allValues = FileCryptoUtil.decryptStream(password, is);

            Arrays.fill(password, '0');

            reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(allValues)));

            // a "table=" row starts a new temp table, the next row holds its columns
            // and every row after that is inserted into it
            String[] header = reader.readNext();

            boolean skipTable = false;
            String assignedTable = "";
            boolean hasColumns = true;
            String[] columns = null;
            ArrayList<String[]> secrets = new ArrayList<>();

            String[] currRow;

            while ((currRow = reader.readNext()) != null) {

                if (currRow[0].startsWith("table")) {
                    skipTable = false;
                    if (currRow[0].equals("table=company")) {
                        assignedTable = "backup_company";
                        database.execSQL("DROP TABLE IF EXISTS backup_company");
                        database.execSQL("CREATE TABLE backup_company(_id INTEGER PRIMARY KEY, name TEXT, website INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");
                    } else if (currRow[0].equals("table=account")) {
                        assignedTable = "backup_account";
                        database.execSQL("DROP TABLE IF EXISTS backup_account");
                        database.execSQL("CREATE TABLE backup_account(_id INTEGER PRIMARY KEY, company_id INTEGER, nickname TEXT, account_uuid TEXT, device_id INTEGER, memory_location INTEGER, memory_length INTEGER, alias INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, package BLOB);");
                    } else if (currRow[0].equals("table=source")) {
                        assignedTable = "backup_source";
                        database.execSQL("DROP TABLE IF EXISTS backup_source");
                        database.execSQL("CREATE TABLE backup_source(_id INTEGER PRIMARY KEY, link TEXT, tab INTEGER, company_id INTEGER, created_at TEXT NOT NULL);");
                    } else if (currRow[0].equals("table=device")) {
                        assignedTable = "backup_device";
                        database.execSQL("DROP TABLE IF EXISTS backup_device");
                        database.execSQL("CREATE TABLE backup_device(_id INTEGER PRIMARY KEY, uid BLOB, code BLOB, key BLOB, backup INTEGER, backup_nick_name TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");
                    } else if (currRow[0].equals("table=secrets")) {
                        // table for secrets, with plain-text usernames/passwords
                        assignedTable = "backup_secrets";
                    } else {
                        // android_metadata and the other tables are skipped
                        skipTable = true;
                    }

                    // the next row holds the columns of the new table
                    hasColumns = false;
                    continue;
                }

                if (skipTable) {
                    continue;
                }

                if (!hasColumns) {
                    List<String> colList = new ArrayList<>();
                    for (String col : currRow) {
                        if (!col.trim().isEmpty())
                            colList.add(col);
                    }
                    columns = colList.toArray(new String[0]);
                    hasColumns = true;
                    continue;
                }

                if (assignedTable.equals("backup_secrets")) {
                    secrets.add(currRow);
                    continue;
                }

                ContentValues values = new ContentValues();
                for (int j = 0; j < currRow.length; ++j) {
                    if (assignedTable.equals("backup_device")
                            && (columns[j].equals("uid") || columns[j].equals("code") || columns[j].equals("key"))) {
                        byte[] value = Base64.decode(currRow[j], Base64.DEFAULT);
                        if (columns[j].equals("key")) {
                            prefs.setKey(Base64.encodeToString(value, Base64.DEFAULT));
                        } else if (!"".equals(prefs.getCode()) && columns[j].equals("uid") && !"".equals(prefs.getUid())) {
                            // preferences hold the current card's values
                            value = Base64.decode(prefs.getUid(), Base64.DEFAULT);
                        } else if (!"".equals(prefs.getCode()) && columns[j].equals("code")) {
                            value = Base64.decode(prefs.getCode(), Base64.DEFAULT);
                        }
                        values.put(columns[j], value);
                    } else {
                        values.put(columns[j], currRow[j]);
                    }
                }
                database.insert(assignedTable, null, values);
            }

            database.execSQL("DROP TABLE IF EXISTS company");
            database.execSQL("DROP TABLE IF EXISTS account");
            database.execSQL("DROP TABLE IF EXISTS source");
            database.execSQL("DROP TABLE IF EXISTS device");

            database.execSQL("ALTER TABLE backup_company  RENAME TO company");
            database.execSQL("ALTER TABLE backup_account  RENAME TO account");
            database.execSQL("ALTER TABLE backup_source  RENAME TO source");
            database.execSQL("ALTER TABLE backup_device  RENAME TO device");

            memoryLength = AccountWriter.computeNextMemoryLocation(stashDb, 0);
            byteContent = new byte[memoryLength];

            for (String[] userRow : secrets) {
                String id = userRow[2];
                int location = 0;
                int length = 0;

                cursor = database.rawQuery("SELECT _id,memory_length,memory_location FROM account WHERE _id=?", new String[]{id});
                if (cursor.moveToFirst()) {
                    length = cursor.getInt(cursor.getColumnIndex("memory_length"));
                    location = cursor.getInt(cursor.getColumnIndex("memory_location"));
                }
                cursor.close();

                encryptRecord(userRow[0], userRow[1]);
                byte[] backupData = cryptoResult.get("Byte_Content");

                if (backupData.length != length) {
                    break;
                }

                if (prefs.isNfcReady()) {
                    // phone storage keeps each record in account.package
                    AccountWriter.updateMemory(stashDb, id, location, length, backupData, prefs);
                }
                copyBytes(backupData, byteContent, location);
            }

        } catch (Exception ex) {
            if (ex instanceof BadPaddingException) {
                Toast.makeText(getActivity(), "Invalid Password!\nPlease try again! ", Toast.LENGTH_LONG).show();
            }
            ex.printStackTrace();
            restoreFailed = true;
        } finally {
            // important: close all streams below
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (allValues != null) {
                Arrays.fill(allValues, (byte) 0);
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!restoreFailed) {
                prefs.setRestorePending(true);
                operation = "Overwrite Card Content";
                memoryLocation = 0;
                showTapRequest((byte) 0x49, getString(R.string.backupScrn_restore_tap_request_title));
            }
        }
    }

    public final void copyBytes(byte[] source, byte[] destination, int location) {
        System.arraycopy(source, 0, destination, location, source.length);
    }

    /**
     * Reads the chosen export. The columns are found by the names in its header row, and every row
     * is stored at once after the stash's records, so that the selection can keep or drop it.
     * An incomplete row is only counted.
     */
    public final void readImportFile(Uri fileUri) {
        importCompanies = new ArrayList<>();
        importNicknames = new ArrayList<>();
        importUsers = new ArrayList<>();
        importPasswords = new ArrayList<>();
        importWebLinks = new ArrayList<>();
        accountIds = new ArrayList<>();
        companyIds = new ArrayList<>();
        selectedRows = new ArrayList<>();
        invalidCount = 0;
        byteContent = new byte[0];
        usedBytes = AccountWriter.computeNextMemoryLocation(stashDb, 0);
        int offset = usedBytes;

        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(getActivity().getContentResolver().openInputStream(fileUri)));
            String[] header = reader.readNext();
            // company, website, nickname, username, password
            int[] col = {-1, -1, -1, -1, -1};
            for (int i = 0; i < header.length; i++) {
                String name = header[i].replace("\uFEFF", "").trim().toLowerCase();
                if (name.equals("company") || name.equals("name") || name.equals("title") || name.equals("account")) {
                    col[0] = i;
                } else if (name.equals("website") || name.equals("url") || name.equals("web site")) {
                    col[1] = i;
                } else if (name.equals("nickname")) {
                    col[2] = i;
                } else if (name.equals("username") || name.equals("login name")) {
                    col[3] = i;
                } else if (name.equals("password")) {
                    col[4] = i;
                }
            }

            String[] row;
            while ((row = reader.readNext()) != null) {
                String company = cell(row, col[0]);
                String link = cell(row, col[1]);
                String user = cell(row, col[3]);
                String nick = col[2] >= 0 ? cell(row, col[2]) : user;
                String pass = cell(row, col[4]);
                if (company.isEmpty() || nick.isEmpty() || pass.isEmpty()) {
                    invalidCount++;
                    continue;
                }

                // an existing company of that name takes the account
                int companyId;
                Cursor cursor = database.rawQuery("SELECT _id FROM company WHERE name=?", new String[]{company});
                if (cursor.moveToFirst()) {
                    companyId = cursor.getInt(0);
                } else {
                    CompanyDao.addCompany(stashDb, company);
                    companyId = AppState.progressStep;
                    if (!link.isEmpty()) {
                        SourceLinkDao.insertSourceDefaultTab(stashDb, companyId, link);
                        CompanyDao.updateWebsite(stashDb, companyId, AppState.totalCount);
                    }
                }
                cursor.close();

                encryptAndStore(this, user, pass);
                AccountWriter.insertAccount(stashDb, nick, null, companyId, offset, byteContent.length, new byte[0]);
                offset += byteContent.length;
                cursor = database.rawQuery("SELECT MAX(_id) FROM account", null);
                cursor.moveToFirst();
                accountIds.add(cursor.getInt(0));
                cursor.close();

                importCompanies.add(company);
                importNicknames.add(nick);
                importUsers.add(user);
                importPasswords.add(pass);
                importWebLinks.add(link);
                companyIds.add(companyId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (importCompanies.isEmpty()) {
            Toast.makeText(getActivity(), "No accounts found!", Toast.LENGTH_SHORT).show();
            return;
        }
        showAccountSelection();
    }

    public static String cell(String[] row, int index) {
        return index >= 0 && index < row.length ? row[index].trim() : "";
    }

    /**
     * The imported rows as a multi-choice list under the storage gauge. Nothing is selected at
     * first, so every row starts in the unselected lists.
     */
    public final void showAccountSelection() {
        final boolean[] checkedStates = new boolean[importCompanies.size()];
        final ArrayList<Integer> unselectedIds = new ArrayList<>(accountIds);
        final ArrayList<Integer> unselectedCompanyIds = new ArrayList<>(companyIds);
        String[] labels = new String[importCompanies.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = importCompanies.get(i) + " - " + importNicknames.get(i);
        }

        View header = getLayoutInflater().inflate(R.layout.import_storage_header, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_multilist);
        builder.setCustomTitle(header);
        builder.setMultiChoiceItems(labels, checkedStates,
                new AccountMultiChoiceListener(this, checkedStates, unselectedIds, unselectedCompanyIds, header));
        builder.setPositiveButton("Import", new TransferConfirmListener(this, unselectedIds, unselectedCompanyIds));
        builder.setNegativeButton("Cancel", (d, w) -> new TransferConfirmListener(this, accountIds, companyIds).removeRows());
        builder.setCancelable(false);
        importDialog = builder.create();
        importDialog.setOnShowListener(new ButtonVisibilityListener(this));
        header.findViewById(R.id.select_all_chk).setOnClickListener(
                new SelectAllListener(this, unselectedIds, unselectedCompanyIds, checkedStates, header));

        refreshImportTotals();
        showViewOnUiThread(this, header);
        importDialog.show();
    }

    /**
     * Bytes of the selected rows; the gauge adds them to the bytes already in the stash.
     */
    public void refreshImportTotals() {
        int total = 0;
        for (Integer row : selectedRows) {
            Cursor cursor = database.rawQuery("SELECT memory_length FROM account WHERE _id=?", new String[]{"" + accountIds.get(row)});
            if (cursor.moveToFirst()) {
                total += cursor.getInt(0);
            }
            cursor.close();
        }
        totalDataSize = total;
    }

    public static void showViewOnUiThread(SettingsFragment fragment, View view) {
        fragment.getActivity().runOnUiThread(new StorageProgressUpdater(fragment, view));
    }
}
