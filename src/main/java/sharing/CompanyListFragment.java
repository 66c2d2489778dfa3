/*
 * Shows the saved companies and runs the flows that read, show, edit, send or delete an account's
 * credentials, which are stored encrypted either in the account table or on an NFC card. Requests
 * arrive in three ways: list taps broadcast to ActionReceiver, Bluetooth messages that
 * messageHandler turns into notifications, and autofill requests checked in onResume. A flow picks
 * a company and then an account. It then either decrypts the stored package at once or opens a tap
 * dialog, and processTag runs the card task, whose result returns as a broadcast. Most state is
 * static and shared with BleController, AppState and the DAOs, so onViewCreated must run first.
 */
package sharing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.shapes.OvalShape;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.service.autofill.Dataset;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.CompanyAdapter;
import adapter.CompanyExpandableAdapter;
import app.ble.BleController;
import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.data.SourceLinkDao;
import app.log.Logger;
import app.nfc.AppState;
import app.nfc.CancelClickListener;
import app.nfc.CardSession;
import app.nfc.CardTypeClickListener;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcDialogHelper;
import app.nfc.NfcI2cChannel;
import bluetooth.BluetoothService;
import crypto.CryptoEngine;
import errors.CryptoException;
import model.CompanyEntry;
import prefs.AppPreferences;
import util.AccountItem;
import util.CompanyGroup;
import util.CryptoUtils;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.AccountAddActivity;
import com.gallevik.stashpass.activity.CompanyEditActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.autofill.service.StashService;
import com.gallevik.stashpass.service.NotificationService;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The lint suppression covers the extra constructor that takes an Activity. The framework
 * recreates fragments only through the no-argument constructor, so nothing the other constructor
 * sets is restored after a recreation.
 */
@SuppressLint("ValidFragment")
public class CompanyListFragment extends Fragment {

    /**
     * Command code handed to MemoryLocationTask as the read request. It comes back in the
     * "MemoryLocationTask.Request" extra, and ActionReceiver compares against it to choose the
     * read branch.
     */
    static final byte MEMORY_READ_REQUEST = 79;
    /**
     * Command code for a card write. When ActionReceiver gets a successful result carrying it, it
     * stores the new memory location and length in the account row.
     */
    private static final byte MEMORY_WRITE_REQUEST = 73;

    /**
     * New password taken from a Bluetooth update request by showUpdateNotification. The update
     * dialog shows it read-only, it is encrypted when the update is written, and it is reset to ""
     * after a successful card write.
     */
    public static String pendingPassword;
    /**
     * Created empty by initBluetooth; sendData sets its length back to zero after each non-empty
     * message.
     */
    public static StringBuffer writeBuffer;
    /**
     * Built by initBluetooth with messageHandler as its handler, so every connection event comes
     * back through that handler. It stays null until onStart or onActivityResult calls
     * initBluetooth.
     */
    public static BluetoothService bluetoothService;
    /**
     * Package of the app that asked for autofill. showCompanySelectDialog compares it against a
     * fixed list of browser packages, and clearAutofillRequest sets it to null on API 26 and
     * later.
     */
    public static String browserPackage = "";
    /**
     * Incremented before each createSharingIntent call, so every PendingIntent gets its own
     * request code and FLAG_CANCEL_CURRENT does not cancel one still held by the autofill
     * framework.
     */
    public static int pendingIntentCounter;
    /**
     * Last tag seen in reader mode. showTapRequestAgain reuses it to write to the card without
     * asking for a second tap.
     */
    public static Tag lastTag;
    /**
     * Filled by showCompanyPicker: one group per company name, in the order the companies were
     * added. companyList holds the same groups in a list, and its indices are the group positions
     * the expandable list reports.
     */
    public static LinkedHashMap<String, CompanyGroup> companiesByName;
    public static ArrayList<CompanyGroup> companyList;
    /**
     * Scratch reference to the account list of the group being filled in showCompanyPicker.
     */
    public static ArrayList<AccountItem> accountsOfCompany;
    /**
     * Built in onViewCreated with four actions and registered with actionReceiver in onStart, so
     * ActionReceiver sees only those actions.
     */
    public static IntentFilter actionFilter;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * isPhoneStorage on this object decides, throughout the class, whether credentials come from
     * the account table or from a card tap.
     */
    public static AppPreferences cardManager;
    /**
     * The three layouts of the sharing bottom sheet, kept static so the sheet's click listeners
     * can switch between them.
     */
    public static LinearLayout sharingParentLayout1;
    public static LinearLayout sharingParentLayout2;
    public static LinearLayout sharingParentLayout3;
    /**
     * UUID of the account picked in loadAccountsForCompany, mirrored into AppState.accountUuid.
     */
    public static String accountUuid;
    /**
     * Text of the last Bluetooth message. onPause checks its prefix to catch an add request that
     * arrived while a reset or restore was unfinished.
     */
    public static String receivedData;
    /**
     * Static so that messageHandler can show or hide the send icons when the connection state
     * changes. They stay null until the device data dialog is first built, which is why the
     * handler wraps their use in try blocks.
     */
    public static ImageView usernameSendIcon;
    public static ImageView passwordSendIcon;
    /**
     * Shared database handle, assigned in onViewCreated and used by every query in the class.
     */
    public static DatabaseHelper database;
    @SuppressLint("StaticFieldLeak")
    public static Activity currentActivity;
    /**
     * The three request fields are parsed out of an add request by showAccountNotification; the
     * write-result branch of ActionReceiver resets them to "".
     */
    public static String requestAccount = "";
    public static String requestPassword = "";
    public static String requestCompany = "";
    /**
     * Progress dialog shown while a card write runs. The write branch of ActionReceiver cancels it
     * once the result arrives.
     */
    public static ProgressDialog progressDialog;
    /**
     * Either "on" or "off". It is "on" while a password-update dialog waits for a tap, and
     * processTag and ActionReceiver skip their vibration in that state.
     */
    public static String tapMode;
    public static Button clearBufferButton;
    public static ActionReceiver actionReceiver;
    /**
     * Set when a sign-in request is opened from onResume. With it set, a successful read sends the
     * credentials to the connected computer instead of opening the device data dialog.
     */
    public static boolean autoSendPending;
    /**
     * Source named by a sign-in or update request, or the autofill package. Lowercased, it is the
     * link looked up in the source table to find the matching company.
     */
    public static String requestedSource;
    public static NotificationManager notificationManager;
    /**
     * Set by a sign-in notification or by fragment arguments, and cleared in onResume once the
     * request has been handled.
     */
    public static boolean signInPending;
    /**
     * When set, onResume offers the manual-send options list instead of opening the company
     * picker; any incoming Bluetooth data clears it.
     */
    public static boolean manualSendMode;
    public static String pendingMessage;
    /**
     * updatePending makes onResume open the picker; updatePasswordPending makes the account choice
     * lead to the password-update dialog and the read result lead to a card write.
     */
    public static boolean updatePending;
    public static boolean updatePasswordPending;
    /**
     * One-byte payload passed as the code when erasing or formatting a card, or when
     * authenticating a card with no stored record.
     */
    public static final byte[] nullPayload = {0};
    public static final String LOG_TAG = CompanyListFragment.class.getSimpleName();

    public static final UUID SERVICE_UUID = UUID.fromString("9ba901e3-e1dd-4114-844e-3ee57ad39a02");

    /**
     * Command of the open tap request. processTag passes it to MemoryLocationTask, and
     * ActionReceiver overwrites it with the request code from the result broadcast.
     */
    public byte command;
    public Spinner companySpinner;
    /**
     * Read by the cancel listeners of the tap and update dialogs: when it is true at cancel time,
     * the same dialog is opened again with the same command and source.
     */
    public boolean retryTap;
    public ArrayList<String> companyExpandableList;
    /**
     * Chosen through the auto-send button of a tap request. The next device data dialog then shows
     * send icons instead of copy icons.
     */
    public boolean autoSend;
    /**
     * Company chosen through the list, a spinner or a source lookup. Its id keys the account
     * queries and its name titles the dialogs.
     */
    public int selectedCompanyId;
    public String selectedCompanyName;
    public int selectedWebsite;
    public TextView titleView;
    public Button sharingButton;
    public Button editingButton;
    /**
     * Most flows cancel the dialog held here. Each new dialog replaces it, so a cancel only
     * reaches the latest one, and processTag cancels it after a card operation.
     */
    public Dialog currentDialog;
    /**
     * True once the device data dialog has been switched to edit mode.
     */
    public boolean editing;
    /**
     * Task started by the last processTag. After a read, ActionReceiver takes its data, and on a
     * NAK it uses its errorMessage.
     */
    public MemoryLocationTask nfcTask;
    /**
     * Encrypted package of the selected account together with its slot on the card (start and
     * length). They are read from the account row, and an update replaces them, moving the slot
     * when the new package is longer.
     */
    public byte[] memoryBytes;
    public int memoryLocation;
    public int memoryLength;
    /**
     * Set by the dump menu items. The next result broadcast then only shows a toast and clears the
     * flag, so no credentials are handled.
     */
    public boolean dumpMode;
    /**
     * Card maintenance modes set from the menu. processTag checks them when no tap dialog is open,
     * and the init-card dialog's cancel listener clears all three.
     */
    public boolean eraseCardMode;
    public boolean readCardMode;
    public boolean formatCardMode;
    public NfcI2cChannel nfcConnection;
    public ClipboardManager clipboard;
    public EditText usernameField;
    /**
     * Tag from the reader callback. After an auto-send, ActionReceiver uses it to wait until the
     * card is taken away.
     */
    public Tag discoveredTag;
    public EditText passwordField;
    public Tag currentTag;
    public LinearLayout passwordRow;
    public CompanyExpandableAdapter expandableAdapter;
    public LinearLayout updateButtonsRow;
    public ExpandableListView companyExpandableListView;
    public TextView cancelSelectButton;
    public AlertDialog companyDialog;
    /**
     * True while a tap or update dialog waits for a card. processTag only runs the read/write task
     * when it is true, and the dialogs' cancel listeners set it back to false.
     */
    public boolean dialogPending;
    public NfcAdapter nfcAdapter;
    /**
     * Nicknames shown in the account chooser when a company has several accounts.
     */
    public String[] accountChoices;
    public ImageView usernameCopyIcon;
    public ImageView passwordCopyIcon;
    public LinearLayout generatorButtons;
    public EditText newPasswordField;
    public SeekBar lengthSeekBar;
    public TextView lengthText;
    public Switch upperSwitch;
    public Switch numberSwitch;
    public Switch symbolSwitch;
    public TextView emptyView;
    /**
     * Cursor of the current account query. Several methods replace it, and the field and decrypt
     * steps read from whichever query ran last.
     */
    public Cursor accountCursor;
    public LinearLayout progressBarLayer;
    public CompanyEntry selectedCompany;
    public CompanyAdapter companyAdapter;
    public RecyclerView companyRecycler;
    /**
     * Map shared with CryptoEngine: "Key" holds the account key and "Byte_Content" holds the
     * encrypted package. encryptCredentials replaces the whole map with the engine's result, so
     * "Byte_Content" must be read after that call.
     */
    public Map<String, byte[]> dataMap;
    /**
     * Number of accounts of the selected company. The delete handler removes only the account when
     * this is above 1, and the whole company otherwise.
     */
    public int accountCount;
    public ArrayList<String> accountNames;
    public String username;
    public String password;
    public boolean autoSendPassword;
    /**
     * Row id of the selected account. The credential loaders, updatePackage and the write-result
     * update all use it as the "_id" key.
     */
    public int accountId;

    /**
     * Handler passed to BluetoothService by initBluetooth. It is created when the class is
     * initialised, so it is tied to the looper of the thread that first loads the class. msg.what
     * 1 reports a state change, 2 incoming data, 4 the peer's name and 5 a toast; the write echo
     * that sendData posts with 3 is not handled.
     */
    public static Handler messageHandler = new Handler() {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {

            // The notification and share methods below need an Activity; if none has been set on
            // the fragment, the one kept in AppState is used.
            if (CompanyListFragment.currentActivity == null) {
                CompanyListFragment.currentActivity = AppState.currentActivity;
            }

            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        // When the connection has ended, pending request notifications are
                        // removed, the socket is closed and the send icons are hidden. The try
                        // block covers icons that are still null because the device data dialog
                        // has not been built.
                        case BluetoothService.STATE_NONE:
                            clearNotifications();
                            closeConnection();
                            try {
                                CompanyListFragment.usernameSendIcon.setVisibility(View.GONE);
                                CompanyListFragment.passwordSendIcon.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            try {
                                CompanyListFragment.usernameSendIcon.setVisibility(View.VISIBLE);
                                CompanyListFragment.passwordSendIcon.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    break;
                case 2:
                    // msg.obj is the raw read buffer and arg1 the number of valid bytes, so only
                    // that prefix is decoded, using the platform default charset.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    CompanyListFragment.receivedData = new String(readBuf, 0, msg.arg1);

                    // Any incoming message ends manual send mode.
                    manualSendMode = false;

                    // Dispatches by prefix. Text that does not start with "@" is a sign-in request
                    // naming its source. The add, update and share requests are recognised by
                    // their marker strings, and anything else closes the connection. An empty
                    // message fails the first test and goes on to the marker checks. writePending
                    // is set for the three request kinds, so later replies go back through
                    // sendData on this same socket.
                    if (!CompanyListFragment.receivedData.isEmpty() && !CompanyListFragment.receivedData.startsWith("@")) {
                        CompanyListFragment.receivedData.substring(0, 1);
                        BleController.writePending = true;
                        try {
                            CompanyListFragment.showSignInNotification(CompanyListFragment.receivedData);
                        } catch (Exception e) {
                            e.toString();
                        }
                    } else if (CompanyListFragment.receivedData.regionMatches(true, 0, CompanyListFragment.currentActivity.getString(R.string.notification_new), 0, 6)) {
                        BleController.writePending = true;
                        CompanyListFragment.showAccountNotification(CompanyListFragment.receivedData);
                    } else if (CompanyListFragment.receivedData.regionMatches(true, 0, CompanyListFragment.currentActivity.getString(R.string.notification_update), 0, 12)) {
                        BleController.writePending = true;
                        CompanyListFragment.showUpdateNotification(CompanyListFragment.receivedData);
                    } else if (CompanyListFragment.receivedData.startsWith(CompanyListFragment.currentActivity.getString(R.string.notification_share))) {
                        CompanyListFragment.showSharedAccount(CompanyListFragment.receivedData, BleController.peerName);
                    } else {
                        BleController.writePending = true;
                        CompanyListFragment.clearNotifications();
                        CompanyListFragment.closeConnection();
                    }
                    break;
                case 4:
                    // Stores the peer name that the notification texts and the "Sent to" toasts
                    // use.
                    BleController.peerName = msg.getData().getString("device_name");
                    if (null != currentActivity) {
                        Toast.makeText(currentActivity, "Connected to "
                                + BleController.peerName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5:
                    if (null != currentActivity) {
                        // Shows the text carried in the message's "toast" extra.
                        Toast.makeText(currentActivity, msg.getData().getString("toast"),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Runs when the user picks an account under a company in showCompanyPicker's dialog. It first
     * loads the source's tab setting for that company, then queries the account row by nickname
     * and company id. It then takes either the decrypted values or a card tap, and opens the next
     * step. Returning false leaves the list's default click handling in place.
     */
    public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View vs, int groupPosition, int childPosition, long id) {
            CompanyGroup companyListGroup = companyList.get(groupPosition);
            AccountItem accountListChild = companyListGroup.accounts.get(childPosition);

            // The company id is read from CompanyDao.companyIds at the same position as the group;
            // both lists are filled by showCompanyPicker.
            SourceLinkDao.loadSourceTabByLink(database, CompanyDao.companyIds.get(groupPosition), CompanyListFragment.requestedSource);

            companyDialog.cancel();

            CompanyListFragment.this.selectedCompanyName = companyListGroup.name;
            String email = accountListChild.nickname;

            String[] args = {email, CompanyDao.companyIds.get(groupPosition)};
            // If several rows share the nickname within the company, the loop body runs once per
            // row. Each pass may open its own dialog, and the fields keep the last row's values.
            CompanyListFragment.this.accountCursor = CompanyListFragment.database.query("account", AccountWriter.ACCOUNT_COLUMNS, "nickname = ?  and company_id=?", args, "_id");
            if (CompanyListFragment.this.accountCursor.moveToFirst()) {
                do {
                    CompanyListFragment.this.accountId = CompanyListFragment.this.accountCursor.getInt(CompanyListFragment.this.accountCursor.getColumnIndex("_id"));
                    CompanyListFragment.this.dataMap.put("Key", CompanyListFragment.this.getAccountKey());
                    try {
                        // If either column cannot be read, both fall back to 0, so a card task
                        // would start at location 0 with length 0.
                        CompanyListFragment.this.memoryLocation = CompanyListFragment.this.accountCursor.getInt(CompanyListFragment.this.accountCursor.getColumnIndex("memory_location"));
                        CompanyListFragment.this.memoryLength = CompanyListFragment.this.accountCursor.getInt(CompanyListFragment.this.accountCursor.getColumnIndex("memory_length"));
                    } catch (Exception e) {
                        CompanyListFragment.this.memoryLocation = 0;
                        CompanyListFragment.this.memoryLength = 0;
                    }

                    // During autofill, loadCredentialsSecure moves the credentials into AppState
                    // and clears the fields. With card storage both fields stay null until a tap
                    // supplies them.
                    if (AppState.autofillRequest) {
                        if (cardManager.isPhoneStorage()) {
                            CompanyListFragment.this.loadCredentialsSecure();
                        } else {
                            CompanyListFragment.this.username = null;
                            CompanyListFragment.this.password = null;
                        }
                    } else if (cardManager.isPhoneStorage()) {
                        CompanyListFragment.this.loadCredentialsFromMemory();
                    } else {
                        CompanyListFragment.this.username = null;
                        CompanyListFragment.this.password = null;
                    }

                    // A pending password update takes priority over showing or sending the
                    // credentials.
                    if (updatePasswordPending) {
                        showPasswordUpdateDialog(MEMORY_READ_REQUEST, CompanyListFragment.this.selectedCompanyName);
                    } else if (cardManager.isPhoneStorage()) {
                        if (autoSendPending) {
                            // With phone storage no tap is needed. A success broadcast is posted
                            // as if a card read had finished, and ActionReceiver then sends the
                            // credentials that were just loaded.
                            LocalBroadcastManager.getInstance(appContext)
                                    .sendBroadcast(new Intent("MemoryLocationTask.Main").putExtra("MemoryLocationTask.Success", true).putExtra("MemoryLocationTask.Request", MEMORY_READ_REQUEST));
                        } else {
                            CompanyListFragment.this.showDeviceDataDialog();
                        }
                    } else {
                        // With card storage the credentials come from the card, so the read
                        // command waits for a tap.
                        CompanyListFragment.this.showTapRequest(MEMORY_READ_REQUEST, CompanyListFragment.this.selectedCompanyName);
                    }
                } while (CompanyListFragment.this.accountCursor.moveToNext());
            }
            return false;
        }
    };

    /**
     * Returning false keeps the default expand and collapse behaviour when a company group is
     * clicked.
     */
    public ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            companyList.get(groupPosition);
            return false;
        }
    };

    /**
     * Sorts companies by name regardless of case, so "apple" comes before "Banana", which plain
     * String order would reverse.
     */
    public Comparator<CompanyEntry> companyComparator = new Comparator<CompanyEntry>() {
        @Override
        public int compare(CompanyEntry first, CompanyEntry second) {
            return String.CASE_INSENSITIVE_ORDER.compare(first.name, second.name);
        }
    };

    /**
     * Constructor the framework uses when it recreates the fragment.
     */
    public CompanyListFragment() {
        new Handler();
    }

    /**
     * A fragment is not yet attached while its constructor runs, so getActivity() returns null
     * here and the else branch replaces the given activity with AppState.currentActivity.
     */
    @SuppressLint("ValidFragment")
    public CompanyListFragment(Activity activity) {
        new Handler();
        CompanyListFragment.currentActivity = activity;

        if (getActivity() != null) {
            AppState.currentActivity = getActivity();
        } else {
            CompanyListFragment.currentActivity = AppState.currentActivity;
        }
    }

    /**
     * Acts only while the service reports a connection. Under the service's lock it closes the
     * connected thread's socket and drops the thread reference. An IOException on close is ignored
     * because the socket is discarded either way. The service's state field is not changed here.
     */
    public static void closeConnection() {
        BluetoothService service = CompanyListFragment.bluetoothService;
        if (service != null && service.getState() == BluetoothService.STATE_CONNECTED) {
            BluetoothService current = CompanyListFragment.bluetoothService;
            synchronized (current) {
                BluetoothService.ConnectedThread connectedThread = current.connectedThread;
                if (connectedThread != null) {
                    try {
                        connectedThread.socket.close();
                    } catch (IOException ignored) {
                    }
                    current.connectedThread = null;
                }
            }
        }
    }

    /**
     * Parses the 6-character marker followed by company, tab, account, tab, password. For example,
     * a marker followed by "Mail\tme\tpw" gives requestCompany "Mail", requestAccount "me" and
     * requestPassword "pw". If a tab is missing, indexOf returns -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException, which the handler's call does not catch.
     */
    public static void showAccountNotification(String message) {

        String temp = message.substring(6);
        int i = temp.indexOf("\t");
        requestCompany = temp.substring(0, i);
        temp = temp.substring(i + 1);
        i = temp.indexOf("\t");
        requestAccount = temp.substring(0, i);
        requestPassword = temp.substring(i + 1);

        // No delay, then one 50 ms vibration.
        long[] vibrationPattern = {0, 50};

        // The notification opens the main screen by default. It opens the add screen only when
        // neither a master reset nor a card restore is unfinished; otherwise the pending tap is
        // cancelled first.
        Intent intent = new Intent(CompanyListFragment.currentActivity, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("NOTIFICATION_ID_REQUEST", 2);

        if (AppPreferences.isMasterResetIncomplete() || cardManager.isRestoreIncomplete()) {
            cancelPendingTap();
        } else {
            intent = new Intent(CompanyListFragment.currentActivity, AccountAddActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("NOTIFICATION_ID_REQUEST", 2);
        }

        Intent cancelNotificationIntent = new Intent(CompanyListFragment.currentActivity, NotificationService.class).putExtra("NOTIFICATION_ID_REQUEST", 2);
        // Each request kind reuses request code 0 with the same intent, so FLAG_CANCEL_CURRENT
        // cancels the previous PendingIntent and the newest request's extras are the ones
        // delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(CompanyListFragment.currentActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent cancelPendingIntent = PendingIntent.getService(CompanyListFragment.currentActivity, 0, cancelNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentActivity, currentActivity.getString(R.string.notification_channel_ID));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.drawable.stashicon_white);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.stashicon_white));
        mBuilder.setColor(currentActivity.getResources().getColor(R.color.colorPrimary));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.addAction(0, currentActivity.getString(R.string.notification_cancel_button), cancelPendingIntent);
        mBuilder.setContentTitle("Tap to add " + CompanyListFragment.requestCompany);
        mBuilder.setContentText("Request from " + BleController.peerName);
        mBuilder.setVibrate(vibrationPattern);
        mBuilder.setAutoCancel(true);
        mBuilder.setColorized(true);

        // Id 2 is used for add requests; clearNotifications cancels ids 1, 2 and 3 together.
        notificationManager.notify(2, mBuilder.build());
    }

    /**
     * Treats the whole message as the name of the source to sign in to. It sets signInPending, so
     * the next onResume opens the company picker for requestedSource. The notification id is 1,
     * and the options action opens the main screen with id 4 in its extras.
     */
    public static void showSignInNotification(String message) {
        signInPending = true;
        CompanyListFragment.requestedSource = message;

        Intent mainActivityIntent = new Intent(CompanyListFragment.currentActivity, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("NOTIFICATION_ID_REQUEST", 1);
        Intent settingsIntent = new Intent(CompanyListFragment.currentActivity, MainActivity.class).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("NOTIFICATION_ID_REQUEST", 4);

        Intent cancelNotificationIntent = new Intent(CompanyListFragment.currentActivity, NotificationService.class).putExtra("NOTIFICATION_ID_REQUEST", 1);

        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(CompanyListFragment.currentActivity, 0, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Both activity intents use request code 0, but only the first has ACTION_MAIN, so they
        // stay separate PendingIntents; extras alone would not keep them apart.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(CompanyListFragment.currentActivity, 0, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent cancelPendingIntent = PendingIntent.getService(CompanyListFragment.currentActivity, 0, cancelNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentActivity, currentActivity.getString(R.string.notification_channel_ID));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.drawable.stashicon_white);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.stashicon_white));
        mBuilder.setColor(currentActivity.getResources().getColor(R.color.colorPrimary));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setContentIntent(mainActivityPendingIntent);
        mBuilder.setContentTitle("Tap to sign in to " + CompanyListFragment.requestedSource);
        mBuilder.setContentText("Request from " + BleController.peerName);
        mBuilder.setVibrate(new long[]{0, 50});
        mBuilder.setAutoCancel(true);
        mBuilder.setColorized(true);
        mBuilder.addAction(0, currentActivity.getString(R.string.notification_option_button), settingsPendingIntent);
        mBuilder.addAction(0, currentActivity.getString(R.string.notification_cancel_button), cancelPendingIntent);

        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Parses the 12-character marker followed by company, tab, a second field that is skipped,
     * tab, and the new password. For example, "Mail\tme\tnew1" after the marker gives
     * requestCompany "Mail" and requestPassword "new1". If the second tab is missing, indexOf
     * returns -1, so the password becomes everything after the first tab. Both update flags are
     * set and requestedSource becomes the company name, so the next onResume looks up the picker
     * by that name.
     */
    public static void showUpdateNotification(String message) {
        String temp = message.substring(12);

        int i = temp.indexOf("\t");
        requestCompany = temp.substring(0, i);
        temp = temp.substring(i + 1);
        requestPassword = temp.substring(temp.indexOf("\t") + 1);

        updatePending = true;
        updatePasswordPending = true;
        pendingPassword = requestPassword;

        CompanyListFragment.requestedSource = requestCompany;

        Intent intent = new Intent(CompanyListFragment.currentActivity, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("NOTIFICATION_ID_REQUEST", 3);

        Intent cancelNotificationIntent = new Intent(CompanyListFragment.currentActivity, NotificationService.class).putExtra("NOTIFICATION_ID_REQUEST", 3);
        PendingIntent contentIntent = PendingIntent.getActivity(CompanyListFragment.currentActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent cancelPendingIntent = PendingIntent.getService(CompanyListFragment.currentActivity, 0, cancelNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentActivity, currentActivity.getString(R.string.notification_channel_ID));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.drawable.stashicon_white);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.stashicon_white));
        mBuilder.setColor(currentActivity.getResources().getColor(R.color.colorPrimary));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.addAction(0, currentActivity.getString(R.string.notification_cancel_button), cancelPendingIntent);
        mBuilder.setContentTitle("Tap to update " + CompanyListFragment.requestCompany);
        mBuilder.setContentText("Request from " + BleController.peerName);
        mBuilder.setVibrate(new long[]{0, 50});
        mBuilder.setAutoCancel(true);
        mBuilder.setColorized(true);
        // Id 3 is reserved for update requests; onResume cancels it once the update is picked up.
        notificationManager.notify(3, mBuilder.build());
    }

    /** A shared account (mark, then company, username, password and uuid a line each) opens the add screen. */
    public static void showSharedAccount(String message, String deviceName) {
        // Drops the 10-character marker and splits on newlines. Lines after the fourth are
        // ignored, and fewer than four lines throw ArrayIndexOutOfBoundsException.
        String[] parts = message.substring(10).split("\n");
        currentActivity.startActivity(new Intent(currentActivity, AccountAddActivity.class).putExtra("company_name", parts[0])
                .putExtra("device_name", deviceName).putExtra("user_name", parts[1]).putExtra("user_pwd", parts[2]).putExtra("user_uuid", parts[3]));
    }

    /**
     * Writes one length-prefixed frame straight to the connected thread's stream. The state is
     * checked first without the lock and then again under the service's lock, where the thread is
     * taken as a snapshot. The labelled block lets a failed second check skip the write but still
     * reset writeBuffer. An IOException is swallowed, so the caller's toast appears even when
     * nothing was sent. An empty message sends nothing and leaves writeBuffer untouched.
     */
    public static void sendData(CompanyListFragment companyListFragment, String message) {
        if (bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(CompanyListFragment.currentActivity, "You are not connected to a device.", Toast.LENGTH_SHORT).show();
        } else if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            BluetoothService service = bluetoothService;
            writeMessage:
            {
                BluetoothService.ConnectedThread connectedThread;
                synchronized (service) {
                    if (service.state != BluetoothService.STATE_CONNECTED) {
                        break writeMessage;
                    }
                    connectedThread = service.connectedThread;
                }
                try {
                    // the message length goes first, as four little-endian bytes
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // For a 3-byte message the prefix is 03 00 00 00, with the low byte first.
                    buffer.putInt(send.length);
                    connectedThread.outputStream.write(buffer.array());
                    connectedThread.outputStream.write(send);
                    // Posts the sent bytes to the service's handler as message 3; messageHandler
                    // has no case for 3.
                    service.handler.obtainMessage(3, -1, -1, send).sendToTarget();
                } catch (IOException ignored) {
                }
            }
            // Reset out string buffer to zero
            writeBuffer.setLength(0);
        }
    }

    /**
     * Encrypts the edited credentials and stores them. It marks that a backup is needed, reads the
     * username and the trimmed new password, encodes the password and encrypts both. It then
     * replaces the password field with a placeholder. Only phone storage writes the row here; with
     * card storage the caller follows up with a write tap, and ActionReceiver stores the slot
     * afterwards. Encryption errors propagate to the caller.
     */
    public static void updateAccount(CompanyListFragment companyListFragment) throws UnsupportedEncodingException, CryptoException {
        CompanyListFragment.cardManager.setBackupNeeded(true);

        companyListFragment.username = companyListFragment.usernameField.getText().toString();
        companyListFragment.password = companyListFragment.newPasswordField.getText().toString().trim();
        companyListFragment.password = new CryptoUtils().encodePassword(companyListFragment.password);

        companyListFragment.encryptCredentials();
        // encryptCredentials has just replaced dataMap, so "Byte_Content" comes from the new map.
        byte[] contentBytes = companyListFragment.memoryBytes = companyListFragment.dataMap.get("Byte_Content");

        companyListFragment.password = "pass";

        // The package moves to a new location only when it has grown. For example, with an old
        // length of 48 a 64-byte package gets a new location and length 64, while a 40-byte one
        // keeps its location and gets length 40.
        if (contentBytes.length > companyListFragment.memoryLength) {
            companyListFragment.memoryLocation = AccountWriter.computeNextMemoryLocation(database, companyListFragment.memoryLocation);
        }
        companyListFragment.memoryLength = companyListFragment.memoryBytes.length;

        if (cardManager.isPhoneStorage()) {
            AccountWriter.updatePackage(database, companyListFragment.accountId, companyListFragment.memoryBytes, companyListFragment.memoryLength, companyListFragment.memoryLocation);

            Toast toast = Toast.makeText(companyListFragment.getActivity(), Html.fromHtml("Account updated successfully!"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            companyListFragment.showBackupSnackbar(companyListFragment.getResources().getString(R.string.makeBackupInfo_msg1));
        }
    }

    /**
     * Gives the shared company, group and account-id lists fresh empty instances. It then opens
     * either the spinner dialog keyed by requestedSource (reload true) or the popup for the given
     * source.
     */
    public static void reloadCompanies(CompanyListFragment companyListFragment, String source, boolean reload) {
        CompanyDao.companyNames = new ArrayList<>();
        CompanyDao.companyIds = new ArrayList<>();

        CompanyDao.companyIds.clear();
        CompanyDao.companyNames.clear();

        companiesByName = new LinkedHashMap<>();
        companyList = new ArrayList<>();

        AccountWriter.accountIds = new ArrayList<>();

        companiesByName.clear();
        companyList.clear();

        //call the company selector dialog
        if (reload) {
            // With reload true, the given source is ignored and requestedSource is used instead.
            companyListFragment.showCompanySelectDialog(CompanyListFragment.requestedSource);
        } else {
            companyListFragment.showCompanySelectPopup(source);
        }
    }

    /**
     * Takes the spinner's company and links the source to it if no such link exists yet, with tab
     * setting "1". It then loads the link's tab setting and moves on to that company's accounts.
     * An empty spinner returns null from getSelectedItem, so at least one company must be listed.
     */
    public static void saveCompanySelection(CompanyListFragment companyListFragment, String source, Dialog currentDialog) {

        companyListFragment.selectedCompany = (CompanyEntry) companyListFragment.companySpinner.getSelectedItem();

        companyListFragment.selectedCompanyId = companyListFragment.selectedCompany.id;
        companyListFragment.selectedCompanyName = companyListFragment.selectedCompany.name;
        companyListFragment.selectedWebsite = companyListFragment.selectedCompany.website;

        SourceLinkDao.loadSourcesByLink(database, source);

        // Links are checked by concatenating id and source, so id 7 with "mail" is looked up as
        // "7mail". The insert stores the source lowercased.
        if (SourceLinkDao.sourceCompanyIds.size() == 0 || !SourceLinkDao.sourceCompanyLinks.contains(String.valueOf(companyListFragment.selectedCompany.id) + source)) {
            SourceLinkDao.insertSourceWithTab(database, companyListFragment.selectedCompanyId, source.toLowerCase(), "1");
        }

        SourceLinkDao.loadSourceTabByLink(database, String.valueOf(companyListFragment.selectedCompanyId), source);

        // The dialog is cancelled before the accounts load, so the account chooser or tap request
        // replaces it as the visible dialog.
        currentDialog.cancel();

        companyListFragment.loadAccountsForCompany();
    }

    /**
     * Removes the sign-in (1), add (2) and update (3) notifications and drops their flags.
     * autoSendPending and manualSendMode are left as they are.
     */
    public static void clearNotifications() {
        notificationManager.cancel(1);
        notificationManager.cancel(3);
        notificationManager.cancel(2);
        signInPending = false;
        updatePending = false;
        updatePasswordPending = false;
    }

    /**
     * A session started by a peer request (writePending) only has its socket closed; otherwise
     * BleController disconnects. The request flags are reset, but the notifications are left for
     * the caller.
     */
    public static void cancelPendingTap() {
        if (BleController.writePending) {
            closeConnection();
        } else {
            BleController.disconnect();
        }
        signInPending = false;
        updatePending = false;
        updatePasswordPending = false;
    }

    /**
     * Builds the sender the autofill framework launches for authentication. It carries either a
     * ready dataset or the hints, ids and auth flag that showDeviceDataDialog reads back under the
     * same keys to build a response. The incremented counter gives each PendingIntent a separate
     * request code.
     */
    public static IntentSender createSharingIntent(Context context, Dataset dataset, String[] hints, AutofillId[] ids, boolean showAuth) {

        final Intent intent = new Intent(context, MainActivity.class);
        if (dataset != null) {
            intent.putExtra("dataset", dataset);
        } else {
            intent.putExtra("hints", hints);
            intent.putExtra("ids", ids);
            intent.putExtra("auth_datasets", showAuth);
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, ++pendingIntentCounter, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent.getIntentSender();
    }

    /**
     * Replaces the service and gives it a fresh empty write buffer.
     */
    public static void initBluetooth() {
        CompanyListFragment.bluetoothService = new BluetoothService(CompanyListFragment.messageHandler);
        CompanyListFragment.writeBuffer = new StringBuffer("");
    }

    /**
     * Works in two modes. For an autofill request it answers the requesting app and finishes the
     * activity; below API 26 nothing happens. Otherwise it builds the credential dialog, with view
     * and edit modes, copy and send icons, delete, update and a password generator. The views it
     * creates are stored in fields that messageHandler and the listeners use.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void showDeviceDataDialog() {
        if (AppState.autofillRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request is consumed first, so a later resume does not treat it as still
                // pending.
                clearAutofillRequest();

                Intent intent = currentActivity.getIntent();
                Intent reply = new Intent();

                // A ready dataset is returned as is. Otherwise each hint is paired with the id at
                // the same index; for example, hints ["username", "password"] and two ids give a
                // two-entry map for buildFillResponse. Missing extras or an ids array shorter than
                // hints throw, and the reply is then sent without a result.
                Dataset dataset = (Dataset) intent.getParcelableExtra("dataset");
                if (dataset != null) {
                    reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset);
                } else {
                    try {
                        String[] hints = intent.getStringArrayExtra("hints");
                        Parcelable[] arrayIds = intent.getParcelableArrayExtra("ids");
                        boolean authDataset = intent.getBooleanExtra("auth_datasets", false);

                        int len = hints.length;
                        ArrayMap<String, AutofillId> allHints = new ArrayMap<>(len);
                        for (int i = 0; i < len; i++) {
                            allHints.put(hints[i], (AutofillId) arrayIds[i]);
                        }
                        reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, StashService.buildFillResponse(currentActivity, allHints, 1, authDataset));
                    } catch (Exception ignored) {
                        // the reply is returned without an authentication result
                    }
                }
                // Finishing with RESULT_OK hands the reply back to the autofill framework.
                currentActivity.setResult(Activity.RESULT_OK, reply);
                currentActivity.finish();
            }
        } else {
            // Each new dialog starts in view mode.
            editing = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            final LayoutInflater inflater = currentActivity.getLayoutInflater();
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.popup_device_data, null);
            builder.setView(dialogView);

            editingButton = (Button) dialogView.findViewById(R.id.editing_btn);
            // Switches the dialog to edit mode. The username becomes editable, the password row
            // and every send and copy icon are hidden, and the update buttons and generator
            // appear. The dialog stops being cancelable, and the new-password field is filled with
            // the decoded password.
            editingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    editing = true;
                    editingButton.setBackground(getResources().getDrawable(R.drawable.ripple_grey));
                    editingButton.setEnabled(false);
                    usernameField.setEnabled(true);
                    usernameSendIcon.setVisibility(View.GONE);
                    usernameCopyIcon.setVisibility(View.GONE);
                    passwordRow.setVisibility(View.GONE);
                    passwordSendIcon.setVisibility(View.GONE);
                    passwordCopyIcon.setVisibility(View.GONE);
                    currentDialog.setCancelable(false);
                    updateButtonsRow.setVisibility(View.VISIBLE);
                    generatorButtons.setVisibility(View.VISIBLE);
                    newPasswordField.setText(password);
                }
            });

            Button closeButton = (Button) dialogView.findViewById(R.id.close_btn);
            // cancel() still fires the cancel listener set on the builder, so closing also clears
            // the clipboard and ends both connections.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    builder.setCancelable(true);
                    currentDialog.cancel();
                }
            });

            //Sharing Operations
            sharingButton = (Button) dialogView.findViewById(R.id.sharing_btn);
            sharingButton.setVisibility(View.GONE);

            // Stores the current account in AppState for the share helpers. It starts a
            // low-latency BLE scan, filtered by BleController's service UUID, that reports to
            // BleController.scanCallback, and opens a bottom sheet that lists the devices found.
            sharingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentDialog.cancel();

                    AppState.companyName = selectedCompanyName;
                    AppState.username = username;
                    AppState.password = password;

                    final Context context = getActivity();

                    BluetoothAdapter mBluetoothAdapter = BleController.bluetoothAdapter;

                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // getBluetoothLeScanner returns null while Bluetooth is off, in which case
                        // no scan starts but the sheet still opens.
                        if ((BleController.scanner = BleController.bluetoothAdapter.getBluetoothLeScanner()) != null) {

                            BleController.deviceListAdapter = new ArrayAdapter<>(context, R.layout.paired_device_name);
                            BleController.deviceListAdapter.clear();

                            ParcelUuid serviceUuid = new ParcelUuid(BleController.SERVICE_UUID);

                            BleController.deviceNames = new ArrayList<>();
                            BleController.deviceAddresses = new ArrayList<>();
                            BleController.scanResults = new ArrayList<>();

                            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(serviceUuid).build();
                            new ScanFilter.Builder().build();

                            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                            // The device lists are emptied first, so each share shows only devices
                            // from this scan.
                            BleController.scanner.startScan(Collections.singletonList(scanFilter), scanSettings, BleController.scanCallback);
                        }
                    } else {
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    }

                    final View bottomSheetView = getLayoutInflater().inflate(R.layout.sharing_bottom_sheet_dialog, null);
                    BottomSheetDialog bottomSheetDialogSheet = new BottomSheetDialog(getActivity());
                    bottomSheetDialogSheet.setContentView(bottomSheetView);
                    bottomSheetDialogSheet.show();

                    // Sharing
                    sharingParentLayout1 = (LinearLayout) bottomSheetView.findViewById(R.id.parent_layout1);
                    sharingParentLayout2 = (LinearLayout) bottomSheetView.findViewById(R.id.parent_layout2);
                    sharingParentLayout3 = (LinearLayout) bottomSheetView.findViewById(R.id.parent_layout3);
                    LinearLayout verticleLayoutButton1 = (LinearLayout) bottomSheetView.findViewById(R.id.layout_bletooth);
                    LinearLayout verticleLayoutButton2 = (LinearLayout) bottomSheetView.findViewById(R.id.layout_wifi);
                    LinearLayout verticleLayoutButton3 = (LinearLayout) bottomSheetView.findViewById(R.id.layout_nfc);
                    TextView sharingCompanyName = (TextView) bottomSheetView.findViewById(R.id.sharing_cName);
                    Button addSharingfriendsButton = (Button) bottomSheetView.findViewById(R.id.add_sharing_friends_btn);
                    Button sendSharingFriendsButton = (Button) bottomSheetView.findViewById(R.id.send_sharing_friends_btn);
                    ListView list = (ListView) bottomSheetView.findViewById(R.id.lvNewDevices);

                    sharingCompanyName.setText(selectedCompanyName);
                    list.setAdapter(BleController.deviceListAdapter);

                    // Shows the first and third layouts and hides the second.
                    sharingParentLayout3.setVisibility(View.VISIBLE);
                    sharingParentLayout1.setVisibility(View.VISIBLE);
                    sharingParentLayout2.setVisibility(View.GONE);
                    sharingParentLayout3.setVisibility(View.VISIBLE);

                    // The device tap, the send button and the list item handler each receive this
                    // fragment and the sheet, so they can read the selection and close the sheet.
                    verticleLayoutButton1.setOnClickListener(new ShareSheetClickListener(CompanyListFragment.this, bottomSheetDialogSheet));

                    sendSharingFriendsButton.setOnClickListener(new CardFragmentSaveClickListener(CompanyListFragment.this));

                    list.setOnItemClickListener(new ShareCredentialsItemClickListener(CompanyListFragment.this, bottomSheetDialogSheet));
                }
            });

            titleView = (TextView) dialogView.findViewById(R.id.title_update_v);
            LinearLayout updatePopup = (LinearLayout) dialogView.findViewById(R.id.popup_device_layout);

            titleView.setText(selectedCompanyName);

            usernameField = (EditText) dialogView.findViewById(R.id.account_username_update_v);
            // Read-only and wrapped over as many lines as needed, so long usernames are shown in
            // full.
            usernameField.setText(username);
            usernameField.setEnabled(false);
            usernameField.setHorizontallyScrolling(false);
            usernameField.setMaxLines(Integer.MAX_VALUE);

            usernameCopyIcon = (ImageView) dialogView.findViewById(R.id.username_copy_v);
            usernameCopyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies with label "u"; the dialog's cancel listener later overwrites both
                    // clips with empty text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("u", usernameField.getText()));
                    Toast.makeText(currentActivity, "Username copied to Clipboard", Toast.LENGTH_LONG).show();
                }
            });

            usernameSendIcon = (ImageView) dialogView.findViewById(R.id.username_send_v);
            usernameSendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A peer-started session (writePending) answers on the BluetoothService socket
                    // through sendData; otherwise the username goes out in chunks over the BLE
                    // link in "manually" mode. The toast is shown whether or not a connection
                    // exists.
                    if (BleController.writePending) {
                        sendData(CompanyListFragment.this, username);
                    } else {
                        BleController.connectionMode = "manually";
                        BleController.outgoingBuffer = username;
                        BleController.sendNextChunk();
                    }
                    Toast.makeText(currentActivity, "Sent username to " + BleController.peerName, Toast.LENGTH_SHORT).show();
                }
            });

            passwordRow = (LinearLayout) dialogView.findViewById(R.id.password_v);

            passwordField = (EditText) dialogView.findViewById(R.id.account_password_update_v);
            passwordField.setText(password);
            passwordField.setEnabled(false);

            passwordCopyIcon = (ImageView) dialogView.findViewById(R.id.password_copy_v);
            passwordCopyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("p", passwordField.getText()));
                    Toast.makeText(currentActivity, "Password copied to Clipboard", Toast.LENGTH_LONG).show();
                }
            });

            passwordSendIcon = (ImageView) dialogView.findViewById(R.id.password_send_v);
            passwordSendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same routing as the username send icon, with the decoded password.
                    if (BleController.writePending) {
                        sendData(CompanyListFragment.this, password);
                    } else {
                        BleController.connectionMode = "manually";
                        BleController.outgoingBuffer = password;
                        BleController.sendNextChunk();
                    }
                    Toast.makeText(currentActivity, "Sent password to " + BleController.peerName, Toast.LENGTH_SHORT).show();
                }
            });

            // Auto-send shows only the send icons and sets autoSendPassword; otherwise only the
            // copy icons are shown.
            if (autoSend) {
                autoSendPassword = true;
                usernameSendIcon.setVisibility(View.VISIBLE);
                passwordSendIcon.setVisibility(View.VISIBLE);
                usernameCopyIcon.setVisibility(View.GONE);
                passwordCopyIcon.setVisibility(View.GONE);
            } else {
                autoSendPassword = false;
                usernameCopyIcon.setVisibility(View.VISIBLE);
                passwordCopyIcon.setVisibility(View.VISIBLE);
                usernameSendIcon.setVisibility(View.GONE);
                passwordSendIcon.setVisibility(View.GONE);
            }

            updateButtonsRow = (LinearLayout) dialogView.findViewById(R.id.update_btns);
            updateButtonsRow.setVisibility(View.GONE);

            TextView deleteButton = (TextView) dialogView.findViewById(R.id.delete_account_btn);
            // Asks for confirmation before deleting. With more than one account only this account
            // is deleted; with one it deletes the whole company and refreshes the empty view. Both
            // paths end by reloading the list.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentDialog.cancel();

                    AlertDialog.Builder alertLogout = new AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme);
                    alertLogout.setTitle("Delete Account?");

                    alertLogout.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            if (accountCount > 1) {
                                AccountWriter.deleteAccountAndTouchCompany(database, selectedCompanyId, accountId);
                                Toast.makeText(currentActivity, "Account deleted!", Toast.LENGTH_SHORT).show();
                            } else {
                                CompanyDao.deleteCompany(database, selectedCompanyId);
                                Toast.makeText(currentActivity, "Company deleted!", Toast.LENGTH_SHORT).show();

                                updateEmptyView();
                                companyAdapter.notifyDataSetChanged();
                            }
                            reloadCompanyList();
                        }
                    });

                    alertLogout.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertLogout.setCancelable(true);
                    alertLogout.create().show();
                }
            });

            TextView updateButton = (TextView) dialogView.findViewById(R.id.update_account_btn);
            // Requires a non-blank username and new password. It then stores the update and closes
            // the dialog. With card storage it opens a write tap request, and ActionReceiver
            // records the new slot after the tap. Any exception is reported as an encryption error
            // and the dialog stays open.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (usernameField.getText().toString().trim().length() == 0) {
                            usernameField.setError("Required input!");
                            return;
                        }
                        if (newPasswordField.getText().toString().trim().length() == 0) {
                            newPasswordField.setError("Required input!");
                            return;
                        }
                        updateAccount(CompanyListFragment.this);
                        currentDialog.cancel();

                        if (!cardManager.isPhoneStorage()) {
                            showTapRequest(MEMORY_WRITE_REQUEST, selectedCompanyName);
                        }

                    } catch (Exception e) {
                        Toast.makeText(currentActivity, "Data Encryption Error! Try again.", Toast.LENGTH_LONG).show();

                        e.printStackTrace();
                    }
                }
            });

            generatorButtons = (LinearLayout) dialogView.findViewById(R.id.pw_gen_buttons);
            generatorButtons.setVisibility(View.GONE);

            newPasswordField = (EditText) dialogView.findViewById(R.id.account_password_add_v);
            newPasswordField.setHorizontallyScrolling(false);
            newPasswordField.setMaxLines(Integer.MAX_VALUE);

            ImageButton buttonPwLengthGen = (ImageButton) dialogView.findViewById(R.id.pw_gen_btn_add);
            // Hides the keyboard, then fills the field with a password whose length comes from the
            // seek bar and whose character classes come from the three switches.
            buttonPwLengthGen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    CryptoUtils cu = new CryptoUtils();
                    String generatedPassword = cu.generatePassword(lengthSeekBar.getProgress(), upperSwitch.isChecked(), numberSwitch.isChecked(), symbolSwitch.isChecked());

                    newPasswordField.setText(generatedPassword);
                }
            });

            lengthSeekBar = (SeekBar) dialogView.findViewById(R.id.pw_length_seekbar);
            // Mirrors the seek bar into lengthText. lengthText is assigned a few lines below,
            // before the dialog is shown, so it is set by the time the user moves the bar.
            lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    lengthText.setText(String.valueOf(i));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            lengthText = (TextView) dialogView.findViewById(R.id.pw_length_text);
            lengthText.setEnabled(false);
            lengthText.setText(String.valueOf(lengthSeekBar.getProgress()));
            upperSwitch = (Switch) dialogView.findViewById(R.id.pw_upper_switch);
            numberSwitch = (Switch) dialogView.findViewById(R.id.pw_number_switch);
            symbolSwitch = (Switch) dialogView.findViewById(R.id.pw_symbol_switch);

            // Not cancelable by back or outside touch. The close, delete and update buttons still
            // call cancel(), which runs the listener below.
            builder.setCancelable(false);
            // Every close wipes both clipboard entries and ends both the socket and the BLE link,
            // so the decoded credentials do not remain shared.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("u", ""));
                    clipboard.setPrimaryClip(ClipData.newPlainText("p", ""));
                    closeConnection();
                    BleController.disconnect();
                }
            });

            currentDialog = builder.create();
            currentDialog.show();
        }
    }

    /**
     * Called from the reader-mode callback, which the platform runs off the main thread. While a
     * tap dialog is open, it runs the read or write task for command on a known card and shows an
     * unknown-card message otherwise. With no tap dialog it runs whichever maintenance mode is
     * set.
     */
    public void processTag(Tag tag) {
        currentTag = tag;

        if (dialogPending) {
            if (DeviceCardDao.findCardByTagId(database, tag)) {
                // A stored card code is used to authenticate, and the stored code is then replaced
                // with AppState.zeroBytes.
                if (DeviceCardDao.cardCode.length > 0) {
                    CardSession.authenticate(tag, DeviceCardDao.cardCode);
                    DeviceCardDao.updateCodeById(database, DeviceCardDao.cardId, AppState.zeroBytes);
                }
                // Vibrates except during a write while tapMode is "on".
                if (command != MEMORY_WRITE_REQUEST || !tapMode.equalsIgnoreCase("on")) {
                    MemoryLocationTask.vibrate3(currentActivity);
                }
                cardManager.getCardType();
                // Looked up again so that the task gets the card code as stored after the update
                // above.
                DeviceCardDao.findCardByTagId(database, tag);
                nfcTask = new MemoryLocationTask(currentActivity, command, tag, memoryLocation, memoryLength, memoryBytes, DeviceCardDao.cardCode);
                // If the task is not ready, the method returns without cancelling the dialog, so
                // the user can tap again.
                if (!nfcTask.isReady()) {
                    return;
                }
                nfcTask.execute();
                // For a password update it returns before the dialog is cancelled, so
                // dialogPending stays true for the write that showTapRequestAgain starts
                // afterwards.
                if (updatePasswordPending) {
                    // the reader thread may not touch views: the dialog is shown on the UI thread
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(currentActivity);
                            progressDialog.setMessage("loading");
                            progressDialog.show();
                        }
                    });
                    return;
                }
            } else {
                MemoryLocationTask.vibrate3(currentActivity);
                CardSession.showUnknownCard(currentActivity);
            }
        } else {
            // Erase authenticates with the one-byte payload. Format opens an I2C channel, formats
            // with that payload and closes it. Read uses the stored code and deletes the card's
            // record when authentication returns 0. With no mode set, it returns before touching
            // the dialog.
            if (eraseCardMode) {
                MemoryLocationTask.vibrate3(currentActivity);
                CardSession.authenticate(tag, nullPayload);
            } else if (formatCardMode) {
                MemoryLocationTask.vibrate3(currentActivity);
                try {
                    nfcConnection = new NfcI2cChannel(tag);
                    nfcConnection.nfc.connect();
                    CardSession.format(nfcConnection, nullPayload);
                    nfcConnection.nfc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!readCardMode) {
                    return;
                }
                MemoryLocationTask.vibrate3(currentActivity);
                if (DeviceCardDao.findCardByTagId(database, tag)) {
                    if (CardSession.authenticate(tag, DeviceCardDao.cardCode) == 0) {
                        DeviceCardDao.deleteCardByUid(database, DeviceCardDao.cardUid);
                    }
                } else {
                    CardSession.authenticate(tag, nullPayload);
                }
            }
            MemoryLocationTask.vibrate3(currentActivity);
        }
        // Cancelling runs the dialog's listener: the init-card dialog clears the three mode flags,
        // and a tap dialog reopens itself if retryTap is set.
        currentDialog.cancel();
    }

    /**
     * Loads the selected company's account nicknames and reuses the cursor left by
     * AccountWriter.loadNicknames. With several accounts it shows a chooser handled by
     * AccountClickListener. With one it takes the first row, loads the key, slot and credentials,
     * then shows, sends, updates or asks for a tap. With no accounts moveToFirst fails and the
     * getInt call throws.
     */
    public final void loadAccountsForCompany() {

        // Clears the key and package of any previous account before the new one is loaded.
        dataMap.clear();
        accountNames = AccountWriter.loadNicknames(database, this.selectedCompanyId, getActivity());
        accountCursor = AccountWriter.cursor;

        accountCount = accountNames.size();

        if (accountCount > 1) {

            accountChoices = new String[accountNames.size()];
            accountChoices = accountNames.toArray(accountChoices);
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme_multilist);
            builder.setTitle(selectedCompanyName);

            // Icon shows the upper-cased first letter, so "mail" gives "M".
            // ColorGenerator.MATERIAL picks the same colour for the same name each time. An empty
            // company name throws at charAt(0).
            String initial = String.valueOf(selectedCompanyName.charAt(0)).toUpperCase();
            int backgroundColour = ColorGenerator.MATERIAL.getColor(selectedCompanyName);


            builder.setIcon(TextDrawable.builder().buildRound(initial, backgroundColour));
            builder.setItems(accountChoices, new AccountClickListener(this));

            builder.setNegativeButton("Cancel", null);
            builder.create().show();

        } else {

            accountCursor.moveToFirst();

            accountId = accountCursor.getInt(accountCursor.getColumnIndex("_id"));

            accountUuid = accountCursor.getString(accountCursor.getColumnIndex("account_uuid"));

            AppState.accountUuid = accountUuid;
            AppState.accountId = accountId;

            // The key must be in dataMap before any decrypt or encrypt; getAccountKey returns null
            // when no device card is stored.
            dataMap.put("Key", getAccountKey());

            try {
                memoryLocation = accountCursor.getInt(accountCursor.getColumnIndex("memory_location"));
                accountCursor.getString(accountCursor.getColumnIndex("nickname"));
                memoryLength = accountCursor.getInt(accountCursor.getColumnIndex("memory_length"));
            } catch (Exception e) {
                memoryLocation = 0;
                memoryLength = 0;
            }

            if (AppState.autofillRequest) {
                if (cardManager.isPhoneStorage()) {
                    loadCredentialsSecure();
                } else {
                    username = null;
                    password = null;
                }
            } else if (cardManager.isPhoneStorage()) {
                loadCredentialsFromMemory();
            } else {
                username = null;
                password = null;
            }

            // The order differs from childClickListener: phone storage is tested before the update
            // flag, so with phone storage a pending update leads to the device data dialog or
            // auto-send rather than the update dialog.
            if (cardManager.isPhoneStorage()) {
                if (autoSendPending) {
                    Intent autoSendIntent = new Intent("MemoryLocationTask.Main").putExtra("MemoryLocationTask.Success", true).putExtra("MemoryLocationTask.Request", MEMORY_READ_REQUEST);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(autoSendIntent);
                } else {
                    showDeviceDataDialog();
                }
            } else if (updatePasswordPending) {
                showPasswordUpdateDialog(MEMORY_READ_REQUEST, selectedCompanyName);
            } else {
                showTapRequest(MEMORY_READ_REQUEST, selectedCompanyName);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels any pending tap and notification, then explains which process is unfinished: a
     * master reset, otherwise a card restore, otherwise an empty message. "Try again" opens
     * CardResetFragment or SettingsFragment in content_frame on the back stack, and does nothing
     * if neither process is unfinished.
     */
    public final void showIncompleteProcessAlert() {
        CompanyListFragment.cancelPendingTap();

        CompanyListFragment.clearNotifications();

        String message;
        if (AppPreferences.isMasterResetIncomplete()) {
            message = getString(R.string.master_reset_incomplete_process_alert);
        } else if (!cardManager.isRestoreIncomplete()) {
            message = "";
        } else {
            message = getString(R.string.restore_card_incomplete_process_alert);
        }

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_ReqTap);

        builder.setMessage(message);

        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentTransaction fragmentTransaction;
                if (AppPreferences.isMasterResetIncomplete()) {
                    CardResetFragment cardResetFragment = new CardResetFragment();
                    FragmentManager fragmentManager = getParentFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, cardResetFragment);
                } else {
                    if (!cardManager.isRestoreIncomplete()) {
                        return;
                    }
                    SettingsFragment settingsFragment = new SettingsFragment();
                    FragmentManager fragmentManager = getParentFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, settingsFragment);
                }
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };

        builder.setPositiveButton("Try again", onPositiveListener);

        DialogInterface.OnClickListener onNegativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        builder.setNegativeButton("Cancel", onNegativeListener);

        builder.create().show();
    }

    /**
     * Maintenance menu. Item 1 writes 8192 '0' bytes from location 0, item 2 reads 2000 bytes from
     * location 30000, item 3 closes and deletes the "accountManager" database, and items 4 to 6
     * arm erase, format or read mode. Items 7 and 8 switch random-buffer mode on and off. Every
     * path returns true, so no item passes on to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_item_1) {
            String message = "";
            // Builds 8192 '0' characters one at a time; each becomes one byte, so memoryBytes and
            // memoryLength agree at 8192.
            for (int i = 0; i < 8192; i++) {
                message = message + "0";
            }

            memoryBytes = message.getBytes();
            memoryLocation = 0;
            memoryLength = 8192;
            dumpMode = true;
            showTapRequest(MEMORY_WRITE_REQUEST, "Write Dump");
            return true;

        } else if (item.getItemId() == R.id.menu_item_2) {
            memoryLocation = 30000;
            memoryLength = 2000;
            dumpMode = true;
            showTapRequest(MEMORY_READ_REQUEST, "Read Dump");

        } else if (item.getItemId() == R.id.menu_item_3) {
            // The static handle stays closed after this; onViewCreated is where it is assigned
            // again.
            CompanyListFragment.database.close();
            CompanyListFragment.currentActivity.deleteDatabase("accountManager");

        } else if (item.getItemId() == R.id.menu_item_4) {
            eraseCardMode = true;

            showInitCardDialog();
            return true;

        } else if (item.getItemId() == R.id.menu_item_5) {
            formatCardMode = true;

            showInitCardDialog();
            return true;

        } else if (item.getItemId() == R.id.menu_item_6) {
            readCardMode = true;

            showInitCardDialog();
            return true;

        } else if (item.getItemId() == R.id.menu_item_7) {

            AppState.currentActivity = getActivity();
            AppState.randomBufferMode = true;

            Toast.makeText(CompanyListFragment.currentActivity, "Random Bufffer ON!" + AppState.randomBufferMode, Toast.LENGTH_SHORT).show();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Are you Sure Do you want to create 32,768 random buffer?");
            builder.setCancelable(true);

            builder.setPositiveButton("Yes", new WriteRandomBufferClickListener(CompanyListFragment.this));

            builder.setNegativeButton("No", new CancelDialogListener3(CompanyListFragment.this));

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else if (item.getItemId() == R.id.menu_item_8) {
            AppState.randomBufferMode = false;
            Toast.makeText(CompanyListFragment.currentActivity, "Random Bufffer OFF!" + AppState.randomBufferMode, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * With card storage, reader mode is turned off, so no tags are handled while the fragment is
     * paused. If the last Bluetooth message began with the add-request prefix while a reset or
     * restore is unfinished, the message is cleared and the alert is shown.
     */
    @Override
    public void onPause() {
        if (!cardManager.isPhoneStorage()) {
            if (nfcAdapter != null && CompanyListFragment.currentActivity != null) {
                nfcAdapter.disableReaderMode(CompanyListFragment.currentActivity);
            }
        }
        super.onPause();

        if (CompanyListFragment.receivedData != null && receivedData.startsWith("@n.e.w")
                && (cardManager.isRestoreIncomplete() || AppPreferences.isMasterResetIncomplete())) {

            CompanyListFragment.receivedData = "";

            clearNotifications();

            showIncompleteProcessAlert();
        }
    }

    /**
     * Refreshes the title, the backup snackbar, the FAB and the list. With card storage it turns
     * on reader mode for NFC-A tags, skipping the NDEF check and platform sounds. It restarts an
     * idle or listening Bluetooth service and starts BLE advertising when that is enabled. Finally
     * it handles sign-in, update and autofill requests left pending by notifications or arguments.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public void onResume() {
        getActivity().setTitle(R.string.fragment_accounts_title);
        showBackupSnackbar(getResources().getString(R.string.makeBackupInfo_msg1));
        super.onResume();
        MainActivity.setFabHidden(false);
        reloadCompanyList();

        if (!cardManager.isPhoneStorage() && nfcAdapter != null) {
            // Each discovered tag is stored in both fields before processTag runs, so the
            // auto-send wait and showTapRequestAgain can reach it later.
            nfcAdapter.enableReaderMode(getActivity(), new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    CompanyListFragment.lastTag = tag;
                    discoveredTag = tag;
                    processTag(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }

        if (bluetoothService != null) {
            bluetoothService.getState();
            // The service is started again only from the idle or listening state, never while a
            // connection is open.
            if (bluetoothService.getState() == BluetoothService.STATE_NONE || bluetoothService.getState() == BluetoothService.STATE_LISTEN) {
                bluetoothService.start();
            }
        }

        if (!cardManager.isPhoneStorage() && cardManager.isBleEnabled() && !BleController.isAdvertising() && MainActivity.advertiser != null) {
            MainActivity.advertiser.startAdvertising();
        }

        // A notification tap can arrive as arguments. The message is blanked once read, so a later
        // resume does not handle it twice.
        Bundle arguments = getArguments();
        if (arguments != null) {
            pendingMessage = arguments.getString("message");
            if (pendingMessage.equalsIgnoreCase("signInNotification")) {
                signInPending = true;
                getArguments().putString("message", "");
            } else if (pendingMessage.equalsIgnoreCase("updatePasswordNotification")) {
                updatePending = true;
                updatePasswordPending = true;
                getArguments().putString("message", "");
            }
        }

        // Consumes the sign-in flag, removes notification 1 and sets autoSendPending, so the read
        // result is sent to the computer. Manual send mode shows an options list instead. With
        // card storage and an unfinished reset or restore, the alert is shown. Otherwise the
        // company is found from requestedSource.
        if (signInPending) {
            signInPending = false;
            notificationManager.cancel(1);
            autoSendPending = true;
            if (manualSendMode) {
                CharSequence[] options = {"Manually send to computer", "Choose a different account", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Stash+ Options").setItems(options, new CardOptionsDialogListener(this)).setCancelable(false);
                currentDialog = builder.create();
                currentDialog.show();
            } else if (!cardManager.isPhoneStorage() && AppPreferences.isMasterResetIncomplete()
                    || !cardManager.isPhoneStorage() && cardManager.isRestoreIncomplete()) {
                showIncompleteProcessAlert();
            } else {
                showCompanySelectPopupFor(CompanyListFragment.requestedSource);
            }
        }

        // Handles an update request the same way but leaves updatePasswordPending set, so the
        // account choice leads to the password-update dialog.
        if (updatePending) {
            updatePending = false;
            notificationManager.cancel(3);
            if (!cardManager.isPhoneStorage() && AppPreferences.isMasterResetIncomplete()
                    || !cardManager.isPhoneStorage() && cardManager.isRestoreIncomplete()) {
                showIncompleteProcessAlert();
            } else {
                showCompanySelectPopupFor(CompanyListFragment.requestedSource);
            }
        }

        int sdk = Build.VERSION.SDK_INT;
        // Runs only on API 26 and later during an autofill request. After
        // AppState.resolveAutofillPackage, browserPackage is compared with this app's own package,
        // so requests from this app are skipped.
        if (sdk >= Build.VERSION_CODES.O && AppState.autofillRequest && browserPackage != null && sdk >= Build.VERSION_CODES.O) {
            AppState.resolveAutofillPackage(currentActivity);
            if (!browserPackage.equalsIgnoreCase(currentActivity.getPackageName()) && AppState.keepAutofillUrl && AppState.autofillRequest) {
                CompanyListFragment.requestedSource = browserPackage;
                // Assigns FALSE to both the field and the local, so this block does not run again
                // on the next resume unless the field is set back.
                Boolean keepUrlOff = AppState.keepAutofillUrl = Boolean.FALSE;
                if (!cardManager.isPhoneStorage() && AppPreferences.isMasterResetIncomplete()
                        || !cardManager.isPhoneStorage() && cardManager.isRestoreIncomplete()) {
                    showIncompleteProcessAlert();
                } else {
                    String source = CompanyListFragment.requestedSource;
                    String link = source.toLowerCase();
                    // Looks up the company linked to the lowercased package; with no row,
                    // sourceIdValue and so selectedCompanyId stay 0.
                    Cursor cursor = database.query("source", new String[]{"company_id"}, "link = ?", new String[]{link}, null);
                    cursor.moveToFirst();
                    SourceLinkDao.sourceIdValue = 0;
                    if (cursor.getCount() > 0) {
                        SourceLinkDao.sourceIdValue = cursor.getInt(cursor.getColumnIndex("company_id"));
                    }
                    cursor.close();
                    int companyId = selectedCompanyId = SourceLinkDao.sourceIdValue;
                    AppState.keepAutofillUrl = Boolean.TRUE;
                    // With no linked company the account ids are reset and, since keepAutofillUrl
                    // was just set back to TRUE, the method goes on to the spinner dialog so the
                    // user can link one. A linked company outside phone storage goes to the picker
                    // instead.
                    if (companyId == 0) {
                        AccountWriter.accountIds = new ArrayList<>();
                        if (!AppState.keepAutofillUrl || !AppState.autofillRequest) {
                            return;
                        }
                    } else if (!AppState.autofillRequest || !cardManager.isPhoneStorage()) {
                        showCompanyPicker(source);
                        return;
                    }
                    // keepAutofillUrl is turned off again before the spinner dialog, which reads
                    // it when choosing what to show as hostname.
                    AppState.keepAutofillUrl = keepUrlOff;
                    showCompanySelectDialog(source);
                }
            }
        }
    }

    /**
     * Registers the receiver built in onViewCreated, which the lifecycle runs before onStart. A
     * disabled Bluetooth adapter only sets MainActivity.isForeground. A missing adapter or an
     * enabled one leads to initBluetooth when no service exists yet.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(CompanyListFragment.actionReceiver, actionFilter);

        BluetoothAdapter adapter = AppState.bluetoothAdapter;
        if (adapter != null && !adapter.isEnabled()) {
            if (!MainActivity.isForeground) {
                MainActivity.isForeground = true;
            }
        } else if (CompanyListFragment.bluetoothService == null) {
            initBluetooth();
        }
    }

    /**
     * Ends any autofill request and unregisters the receiver, so broadcasts reach ActionReceiver
     * only between onStart and onStop; a failure to unregister is only logged.
     */
    @Override
    public void onStop() {
        clearAutofillRequest();

        try {
            LocalBroadcastManager.getInstance(currentActivity).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            Logger.logError("onStop: Exception:", e);
        }
        super.onStop();
    }

    /**
     * Does nothing unless the "IsBackupMakeSure" preference is set; otherwise shows a long
     * snackbar with a Dismiss action.
     */
    public void showBackupSnackbar(String message) {
        if (AppPreferences.prefs.getBoolean("IsBackupMakeSure", false)) {
            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            Spanned actionText = Html.fromHtml("<font color=#ffcc66> Dismiss</font>");
            View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            };
            snackbar.setAction(actionText, dismissListener);
            snackbar.show();
        }
    }

    /**
     * Sets up the shared statics that every other method relies on: context, preferences,
     * database, NFC, clipboard and notification services, the receiver and its filter. It cancels
     * any open autofill session and hides the keyboard. It then wires the list and the search
     * field.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.fragment_accounts_title);
        appContext = getContext();

        cardManager = new AppPreferences(getActivity());

        AppState.keepAutofillUrl = Boolean.TRUE;
        AppState.statusText = "CompanyListFragment";

        database = DatabaseHelper.getInstance(getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager afm = v.getContext().getSystemService(AutofillManager.class);
            if (afm != null) {
                afm.cancel();
            }
        }

        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        showBackupSnackbar(getResources().getString(R.string.makeBackupInfo_msg1));

        emptyView = getView().findViewById(R.id.database_isEmpty);
        emptyView.setVisibility(View.GONE);
        companyRecycler = getView().findViewById(R.id.company_rv);
        progressBarLayer = getView().findViewById(R.id.bar_layer);
        clearBufferButton = getView().findViewById(R.id.buffer_clear);
        AppState.progressBar = getView().findViewById(R.id.delete_progress_bar);
        AppState.percentLabel = getView().findViewById(R.id.write_status_txt);

        progressBarLayer.setVisibility(View.GONE);
        companyRecycler.setVisibility(View.VISIBLE);
        // Hides the progress layer and shows the company list again.
        clearBufferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarLayer.setVisibility(View.GONE);
                companyRecycler.setVisibility(View.VISIBLE);
            }
        });

        /**
         * LinearLayoutManager is used here, this will layout the elements in a similar fashion
         * to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
         * elements are laid out.
         */
        companyRecycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        companyRecycler.setLayoutManager(llm);

        // Each new view gets a fresh map, so no key or package from an earlier view remains.
        dataMap = new HashMap<>();

        actionReceiver = new ActionReceiver();

        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Every view creation resets all request flags and modes, dropping anything left pending
        // by an earlier instance.
        signInPending = false;
        manualSendMode = false;
        updatePending = false;
        updatePasswordPending = false;
        autoSendPending = false;
        autoSend = false;
        tapMode = "off";
        eraseCardMode = false;
        readCardMode = false;
        formatCardMode = false;
        pendingMessage = "none";

        // The four actions that ActionReceiver handles.
        actionFilter = new IntentFilter("RVAdapter.GetData");
        actionFilter.addAction("RVAdapter.DeleteCompany");
        actionFilter.addAction("DeviceDataTask.Main");
        actionFilter.addAction("MemoryLocationTask.Main");

        reloadCompanyList();

        final EditText editText = getView().findViewById(R.id.search_company_txt);
        // On ACTION_UP, a touch over the right drawable clears the search, hides the keyboard and
        // drops focus. Any other touch from the left drawable onwards enables focus for typing.
        // The field must have both left and right compound drawables, since their bounds are read
        // on every touch.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;
                final int DRAWABLE_LEFT = 0;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables returns left, top, right and bottom in that order, so
                    // index 2 is the right drawable and index 0 the left.
                    if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        try {
                            View currentFocus = CompanyListFragment.currentActivity.getCurrentFocus();
                            if (currentFocus != null) {
                                ((InputMethodManager) CompanyListFragment.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        } catch (Exception ignored) {

                        }

                        editText.setCursorVisible(false);
                        editText.getText().clear();
                        editText.setFocusableInTouchMode(false);
                        editText.setFocusable(false);

                        return true;
                    } else if (event.getRawX() >= (editText.getLeft() - editText.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width())) {
                        editText.setCursorVisible(true);
                        editText.setFocusableInTouchMode(true);
                        editText.setFocusable(true);
                    }
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Every edit filters the list again, including the clear done by the right-drawable
            // tap.
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.toString() != null)
                {
                    filterList(s.toString());
                }
            }
        });
    }

    /**
     * Reloads the companies from the database on each call and keeps those whose name contains the
     * text regardless of case. For example, "ma" matches both "Gmail" and "MAP", and an empty text
     * keeps every company. The result keeps database order rather than the comparator's order.
     */
    private void filterList(String name)
    {
        CompanyDao.loadCompanies(database);

        ArrayList<CompanyEntry> filteredList = new ArrayList<CompanyEntry>();

        for (CompanyEntry company : CompanyDao.companies)
        {
            if (company.name.toLowerCase().contains(name.toLowerCase()))
            {
                filteredList.add(company);
            }
        }

        companyAdapter.companies = filteredList;
        companyAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the pending new password read-only. With phone storage the confirm button encrypts it
     * with the current username, stores the package, closes both connections and closes the
     * dialog. With card storage the dialog only asks for a tap, and dialogPending lets processTag
     * read the card with command. Cancel drops the whole update request.
     */
    public final void showPasswordUpdateDialog(final byte command, final String source) {
        this.command = command;
        retryTap = false;

        currentDialog = new Dialog(currentActivity);
        // "on" stops processTag from vibrating during the write that follows.
        CompanyListFragment.tapMode = "on";
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme_ReqTap);

        View noteView = LayoutInflater.from(getContext()).inflate(R.layout.notification_update_pwd, (ViewGroup) getView(), false);
        EditText passwordField = (EditText) noteView.findViewById(R.id.notification_password_update_v);

        builder.setView(noteView);
        passwordField.setEnabled(false);
        passwordField.setText(CompanyListFragment.pendingPassword);

        if (cardManager.isPhoneStorage()) {
            builder.setTitle("Update " + source + " Password \n");
            builder.setPositiveButton(R.string.tap_request_onphone,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The username is the one decrypted when the account was chosen;
                            // encryptCredentials pairs it with the encoded pending password.
                            retryTap = false;

                            CryptoUtils cryptoUtils = new CryptoUtils();

                            //encrypt and save password to database
                            password = cryptoUtils.encodePassword(CompanyListFragment.pendingPassword);

                            // Exceptions are only printed. If encryption fails, dataMap keeps its
                            // old entries and the next line reads the "Byte_Content" already
                            // there.
                            try {
                                encryptCredentials();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (CryptoException e) {
                                e.printStackTrace();
                            }

                            memoryBytes = dataMap.get("Byte_Content");

                            password = "pass";

                            // Same growth rule as updateAccount: a longer package gets a new
                            // location, and the stored length always becomes the new size.
                            if (memoryBytes.length > memoryLength) {
                                memoryLocation = AccountWriter.computeNextMemoryLocation(database, memoryLocation);
                            }

                            memoryLength = memoryBytes.length;

                            AccountWriter.updatePackage(database, accountId, memoryBytes, memoryLength, memoryLocation);

                            Toast toast = Toast.makeText(CompanyListFragment.this.getActivity(), Html.fromHtml("Account updated successfully!"), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            CompanyListFragment.closeConnection();
                            BleController.disconnect();

                            currentDialog.cancel();
                        }
                    });
        } else {
            builder.setTitle("Update " + source + " Password \n");
            builder.setMessage(R.string.title_tap_updaterequest);
        }

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CompanyListFragment.tapMode = "off";
                        CompanyListFragment.autoSendPending = false;
                        retryTap = false;
                        updatePasswordPending = false;
                        CompanyListFragment.clearNotifications();
                        if (BleController.writePending) {
                            CompanyListFragment.closeConnection();
                        }
                        currentDialog.cancel();
                    }
                });

        builder.setCancelable(false);
        currentDialog = builder.create();
        // Clears dialogPending, and reopens the dialog with the same command and source when
        // retryTap is set.
        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dialogPending = false;
                if (retryTap) {
                    CompanyListFragment.this.showPasswordUpdateDialog(command, source);
                }
            }
        });
        dialogPending = true;
        currentDialog.show();
    }

    /**
     * Used after the card has been read during a password update. If a tag is still known, it
     * shows a progress dialog and writes at once by passing that tag to processTag with the write
     * command. processTag needs dialogPending to be true; it still is, because the update path in
     * processTag returns before cancelling the dialog.
     */
    public final void showTapRequestAgain(byte command) {
        this.command = command;
        retryTap = false;

        View noteView = LayoutInflater.from(getContext()).inflate(R.layout.notification_update_pwd, (ViewGroup) getView(), false);
        EditText passwordField = (EditText) noteView.findViewById(R.id.notification_password_update_v);
        passwordField.setEnabled(false);
        passwordField.setText(CompanyListFragment.pendingPassword);

        if (CompanyListFragment.lastTag != null) {
            progressDialog = new ProgressDialog(currentActivity);
            progressDialog.setMessage("Updating! Please keep holding.....");
            progressDialog.show();

            CompanyListFragment.this.processTag(CompanyListFragment.lastTag);
        }

        dialogPending = true;
    }

    /**
     * Finds every company linked to the lowercased source and groups their accounts by company
     * name for an expandable list. It also fills the parallel id, location, length and nickname
     * lists in AccountWriter. When exactly one account of one company matches, it continues
     * straight to that account; otherwise it shows the picker dialog.
     */
    public final void showCompanyPicker(String source) {
        companyExpandableList = new ArrayList<>();
        this.companyExpandableList.clear();

        SourceLinkDao.loadSourcesByLink(database, source.toLowerCase());

        for (int i = 0; i < SourceLinkDao.sourceCompanyIds.size(); i++) {
            companyExpandableList.add(SourceLinkDao.sourceCompanyIds.get(i));
        }

        ArrayList<String> matchList = companyExpandableList;
        CompanyDao.companyNames = new ArrayList<>();
        CompanyDao.companyIds = new ArrayList<>();
        CompanyDao.companyIds.clear();
        CompanyDao.companyNames.clear();

        for (int i = 0; i < matchList.size(); i++) {
            String[] args = {matchList.get(i)};
            // One query per linked company id, each returning at most that company's row.
            Cursor companyCursor = database.query("company", CompanyDao.COLUMNS, "_id = ?", args, "name");
            if (companyCursor.moveToFirst()) {
                do {
                    String companyName = companyCursor.getString(companyCursor.getColumnIndex("name"));
                    String companyId = companyCursor.getString(companyCursor.getColumnIndex("_id"));
                    CompanyDao.companyNames.add(companyName);
                    CompanyDao.companyIds.add(companyId);
                } while (companyCursor.moveToNext());
            }
        }

        // With a single matching company its name becomes the selected name used as the dialog
        // title.
        if (CompanyDao.companyNames.size() == 1) {
            selectedCompanyName = CompanyDao.companyNames.get(0);
        }

        companiesByName = new LinkedHashMap<>();
        companyList = new ArrayList<>();

        AccountWriter.accountIds = new ArrayList<>();
        AccountWriter.memoryLengths = new ArrayList<>();
        AccountWriter.memoryLocations = new ArrayList<>();
        AccountWriter.nicknames = new ArrayList<>();

        for (int i = 0; i < CompanyDao.companyIds.size(); i++) {
            String[] args = {CompanyDao.companyIds.get(i)};

            // Rows come sorted by nickname, and each row appends to all four AccountWriter lists,
            // so they stay index-aligned.
            Cursor tempCursor = database.query("account", AccountWriter.ACCOUNT_COLUMNS, "company_id = ?", args, "nickname");

            if (tempCursor.moveToFirst()) {
                do {
                    String accountName = tempCursor.getString(tempCursor.getColumnIndex("nickname"));
                    String accountID = tempCursor.getString(tempCursor.getColumnIndex("_id"));
                    tempCursor.getString(tempCursor.getColumnIndex("company_id"));

                    Integer accountMemoryLocation = tempCursor.getInt(tempCursor.getColumnIndex("memory_location"));

                    Integer accountMemoryLength = tempCursor.getInt(tempCursor.getColumnIndex("memory_length"));

                    AccountWriter.memoryLocations.add(accountMemoryLocation);
                    AccountWriter.memoryLengths.add(accountMemoryLength);
                    AccountWriter.accountIds.add(Integer.parseInt(accountID));
                    AccountWriter.nicknames.add(accountName);

                    String companyNameKey = CompanyDao.companyNames.get(i);

                    // Groups are keyed by company name, so two companies with the same name share
                    // one group. A company with no accounts gets no group.
                    CompanyGroup companyListGroup = companiesByName.get(companyNameKey);

                    if (companyListGroup == null) {

                        companyListGroup = new CompanyGroup();
                        companyListGroup.name = companyNameKey;

                        companiesByName.put(companyNameKey, companyListGroup);

                        companyList.add(companyListGroup);
                    }

                    accountsOfCompany = companyListGroup.accounts;
                    accountsOfCompany.size();

                    AccountItem accountListChild = new AccountItem();
                    accountListChild.nickname = accountName;

                    accountsOfCompany.add(accountListChild);

                    companyListGroup.accounts = accountsOfCompany;

                    companyList.indexOf(companyListGroup);

                } while (tempCursor.moveToNext());
            }
        }

        // The single-match path repeats the steps of childClickListener using the first entries of
        // the parallel lists.
        if (AccountWriter.accountIds.size() == 1 && CompanyDao.companyNames.size() == 1) {
            accountId = AccountWriter.accountIds.get(0);

            dataMap.put("Key", getAccountKey());

            try {
                memoryLocation = AccountWriter.memoryLocations.get(0);
                memoryLength = AccountWriter.memoryLengths.get(0);
            } catch (Exception e) {
                memoryLocation = 0;
                memoryLength = 0;
            }

            if (AppState.autofillRequest) {
                if (cardManager.isPhoneStorage()) {
                    loadCredentialsSecure();
                } else {
                    username = null;
                    password = null;
                }
            } else if (cardManager.isPhoneStorage()) {
                loadCredentialsFromMemory();
            } else {
                username = null;
                password = null;
            }

            if (updatePasswordPending) {
                showPasswordUpdateDialog(MEMORY_READ_REQUEST, selectedCompanyName);
            } else if (cardManager.isPhoneStorage()) {
                if (autoSendPending) {
                    Intent autoSendIntent = new Intent("MemoryLocationTask.Main")
                            .putExtra("MemoryLocationTask.Success", true).putExtra("MemoryLocationTask.Request", MEMORY_READ_REQUEST);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(autoSendIntent);
                } else {
                    showDeviceDataDialog();
                }
            } else {
                showTapRequest(MEMORY_READ_REQUEST, selectedCompanyName);
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            final LayoutInflater inflater = getLayoutInflater();

            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.assign_companylist_popup, null);
            builder.setCancelable(false);

            // Cancel and ADD are handled by ConfirmDialogListener and by RetryDialogListener with
            // the source.
            builder.setNegativeButton("Cancel", new ConfirmDialogListener(this));

            builder.setPositiveButton("ADD", new RetryDialogListener(this, source));

            //setup the alert builder
            builder.setView(dialogView);

            companyExpandableListView = (ExpandableListView) dialogView.findViewById(R.id.expandableListView);

            expandableAdapter = new CompanyExpandableAdapter(currentActivity, companyList);

            companyExpandableListView.setAdapter(expandableAdapter);

            // Several companies start collapsed and a single one starts expanded, so its accounts
            // are visible at once.
            if (CompanyDao.companyNames.size() > 1) {
                // Collapse all groups when several companies match
                int groupCount = expandableAdapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    companyExpandableListView.collapseGroup(i);
                }
            } else {
                //Expand all listviews at first
                int groupCount = expandableAdapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    companyExpandableListView.expandGroup(i);
                }
            }

            companyDialog = builder.create();

            // The dialog is titled with the source being signed in to.
            companyDialog.setTitle(source);

            companyExpandableListView.setOnChildClickListener(childClickListener);

            companyExpandableListView.setOnGroupClickListener(groupClickListener);

            companyExpandableListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            companyDialog.show();
        }
    }

    /**
     * Spinner dialog for linking a source to a company. The hostname line shows the source for
     * packages outside the fixed browser list and a general note for those inside it. OK links the
     * source only in the first case; for browsers it just selects the company and loads its
     * accounts.
     */
    public final void showCompanySelectDialog(final String source) {
        currentDialog = new Dialog(currentActivity);
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        final LayoutInflater mInflater = currentActivity.getLayoutInflater();

        View dialogView = mInflater.inflate(R.layout.popup_select_company, null);
        builder.setView(dialogView);

        titleView = (TextView) dialogView.findViewById(R.id.title_select_company_v);

        TextView hostname = (TextView) dialogView.findViewById(R.id.hname_txt);

        // For the last listed package the source is still shown when either the autofill request
        // or keepAutofillUrl is off.
        if (browserPackage.length() != 0
                && !browserPackage.equalsIgnoreCase("com.android.chrome")
                && !browserPackage.equalsIgnoreCase("android")
                && !browserPackage.equalsIgnoreCase("com.chrome.beta")
                && !browserPackage.equalsIgnoreCase("com.chrome.dev")
                && !browserPackage.equalsIgnoreCase("com.chrome.canary")
                && !browserPackage.equalsIgnoreCase("com.microsoft.emmx")
                && !browserPackage.equalsIgnoreCase("com.opera.browser")
                && !browserPackage.equalsIgnoreCase("com.opera.browser.beta")
                && !browserPackage.equalsIgnoreCase("com.opera.mini.native")
                && !browserPackage.equalsIgnoreCase("com.opera.mini.native.beta")
                && !browserPackage.equalsIgnoreCase("com.sec.android.app.sbrowser")
                && !browserPackage.equalsIgnoreCase("com.sec.android.app.sbrowser.beta")
                && !browserPackage.equalsIgnoreCase("org.chromium.chrome")
                && !browserPackage.equalsIgnoreCase("org.mozilla.fennec_aurora")
                && !browserPackage.equalsIgnoreCase("org.mozilla.firefox")
                && (!browserPackage.equalsIgnoreCase("org.mozilla.firefox_beta") || !AppState.autofillRequest || !AppState.keepAutofillUrl)) {
            hostname.setText(source);

        } else {
            hostname.setText(R.string.autofill_note_txt);

        }

        titleView.setText(R.string.notification_assign_source);
        companySpinner = (Spinner) dialogView.findViewById(R.id.select_company_spinner);

        // The spinner lists CompanyDao.companies, and ArrayAdapter labels each entry with its
        // toString.
        ArrayAdapter<CompanyEntry> adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, CompanyDao.companies);
        companySpinner.setAdapter(adapter);

        LinearLayout btns = (LinearLayout) dialogView.findViewById(R.id.select_company_btns);

        // Cancelling ends the autofill request and any pending auto-send.
        cancelSelectButton = (TextView) dialogView.findViewById(R.id.cancel_select_company_btn);
        cancelSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAutofillRequest();
                autoSendPending = false;
                currentDialog.cancel();
                builder.setCancelable(true);
            }
        });

        TextView okButton = (TextView) dialogView.findViewById(R.id.update_select_company_btn);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same package test without the keepAutofillUrl term decides between linking
                // the source and only selecting the company.
                if (browserPackage.length() != 0
                        && !browserPackage.equalsIgnoreCase("com.android.chrome")
                        && !browserPackage.equalsIgnoreCase("android")
                        && !browserPackage.equalsIgnoreCase("com.chrome.beta")
                        && !browserPackage.equalsIgnoreCase("com.chrome.dev")
                        && !browserPackage.equalsIgnoreCase("com.chrome.canary")
                        && !browserPackage.equalsIgnoreCase("com.microsoft.emmx")
                        && !browserPackage.equalsIgnoreCase("com.opera.browser")
                        && !browserPackage.equalsIgnoreCase("com.opera.browser.beta")
                        && !browserPackage.equalsIgnoreCase("com.opera.mini.native")
                        && !browserPackage.equalsIgnoreCase("com.opera.mini.native.beta")
                        && !browserPackage.equalsIgnoreCase("com.sec.android.app.sbrowser")
                        && !browserPackage.equalsIgnoreCase("com.sec.android.app.sbrowser.beta")
                        && !browserPackage.equalsIgnoreCase("org.chromium.chrome")
                        && !browserPackage.equalsIgnoreCase("org.mozilla.fennec_aurora")
                        && !browserPackage.equalsIgnoreCase("org.mozilla.firefox")
                        && (!browserPackage.equalsIgnoreCase("org.mozilla.firefox_beta") || !AppState.autofillRequest)) {
                    saveCompanySelection(CompanyListFragment.this, source, currentDialog);
                } else {
                    selectedCompany = (CompanyEntry) companySpinner.getSelectedItem();

                    selectedCompanyId = selectedCompany.id;
                    selectedCompanyName = selectedCompany.name;
                    selectedWebsite = selectedCompany.website;

                    SourceLinkDao.loadSourcesByLink(database, source);
                    currentDialog.cancel();

                    loadAccountsForCompany();
                }
            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Runs CryptoEngine in mode 2 over dataMap, which must hold "Key" and "Byte_Content", and
     * returns the plain text "username, tab, encoded password". Any listed crypto or encoding
     * exception is printed and null is returned, which the callers treat as no credentials.
     */
    public final String getEncryptedPayload() {
        CryptoEngine securityEngine = new CryptoEngine(2);
        String payload = null;
        try {
            payload = securityEngine.decrypt(this.dataMap, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Joins username and password with a tab and encrypts the UTF-8 bytes; for example, "me" and
     * "pw" become the 5 bytes of "me\tpw". The username must not contain a tab, since decryption
     * takes the first tab-separated field as the username. The whole dataMap is replaced by the
     * engine's result. A missing or empty key throws CryptoException.
     */
    public final void encryptCredentials() throws UnsupportedEncodingException, CryptoException {
        String unencryptedUserPass = this.username + "\t" +
                this.password;

        byte[] payload = unencryptedUserPass.getBytes("UTF-8");
        CryptoEngine securityEngine = new CryptoEngine(2);
        byte[] key = this.dataMap.get("Key");
        if (key != null && key.length > 0) {
            this.dataMap = (Map) securityEngine.encrypt(key, payload, null);
        } else {
            throw new CryptoException("Encryption Key Not Found Exception");
        }
    }

    /**
     * A successful result for request code 3 creates the Bluetooth service.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            initBluetooth();
        }
    }

    /**
     * Looks up the company linked to the lowercased source. Without one, the popup lets the user
     * link a company; with one, the link's tab setting is loaded and the account picker opens. The
     * tab lookup uses requestedSource rather than the argument.
     */
    public void showCompanySelectPopupFor(String source) {
        Cursor cursor = database.query("source",
                new String[]{"company_id", "tab"},
                "link = ?",
                new String[]{source.toLowerCase()},
                null);

        cursor.moveToFirst();
        this.selectedCompanyId = 0;

        if (cursor.getCount() > 0) {
            this.selectedCompanyId = cursor.getInt(cursor.getColumnIndex("company_id"));
        }

        cursor.close();
        if (this.selectedCompanyId == 0) {
            AccountWriter.accountIds = new ArrayList<>();
            this.showCompanySelectPopup(source);
        } else {
            String.valueOf(this.selectedCompanyId);
            SourceLinkDao.loadSourceTabByLink(database, String.valueOf(this.selectedCompanyId), requestedSource);

            this.showCompanyPicker(source);
        }
    }

    /**
     * Returns the "key" blob of the last row in the device card table, or null when the table is
     * empty. With two cards, for example, the second row's key is used.
     */
    public final byte[] getAccountKey() {
        Cursor deviceCard = DeviceCardDao.queryAllCards(database);
        deviceCard.getCount();
        byte[] key = null;
        if (deviceCard.getCount() == 0) {
            deviceCard.close();
            return null;
        }
        while (deviceCard.moveToNext()) {
            key = deviceCard.getBlob(deviceCard.getColumnIndex("key"));
        }

        deviceCard.close();
        return key;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * updateEmptyView fills CompanyDao.companies from the database, so the list is loaded, sorted
     * by name and handed to a new adapter in that order.
     */
    public final void reloadCompanyList() {
        CompanyDao.companies = new ArrayList<>();
        updateEmptyView();
        Collections.sort(CompanyDao.companies, companyComparator);
        companyAdapter = new CompanyAdapter(currentActivity, CompanyDao.companies);
        companyRecycler.setAdapter(companyAdapter);
    }

    /**
     * Resizes the window for the keyboard and asks for the keyboard to be shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return inflater.inflate(R.layout.fragment_company_list, container, false);
    }

    /**
     * Reads the account's package blob into dataMap and decrypts it with the key already stored
     * there. The first tab-separated field becomes the username and the decoded second field the
     * password, so "me\tX" gives "me" and decodePassword("X"). With fewer than two fields, or on
     * failure, both stay null.
     */
    public final void loadCredentialsFromMemory() {
        String[] args = {String.valueOf(accountId)};
        accountCursor = database.query("account", AccountWriter.ACCOUNT_COLUMNS, "_id = ? ", args, "_id");
        accountCursor.moveToFirst();
        byte[] packageBytes = accountCursor.getBlob(accountCursor.getColumnIndex("package"));
        dataMap.put("Byte_Content", packageBytes);
        username = null;
        password = null;

        try {
            String encryptedAccount = getEncryptedPayload();
            if (encryptedAccount != null) {
                String[] accountCredentials = encryptedAccount.split("\t");
                if (accountCredentials != null && accountCredentials.length >= 2) {
                    username = accountCredentials[0];
                    password = CryptoUtils.decodePassword(accountCredentials[1]);
                }
            }
        } catch (CryptoException e) {
            Toast.makeText(currentActivity, "Decryption Error! Please contact support.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Decrypts like loadCredentialsFromMemory. During autofill it moves the values into
     * AppState.searchText and AppState.filterText, clears the fields and returns. If the fields
     * are still null afterwards, a tap request opens with the current command.
     */
    public final void loadCredentialsSecure() {
        String[] args = {String.valueOf(accountId)};
        accountCursor = database.query("account", AccountWriter.ACCOUNT_COLUMNS, "_id = ? ", args, "_id");
        accountCursor.moveToFirst();
        byte[] packageBytes = accountCursor.getBlob(accountCursor.getColumnIndex("package"));
        dataMap.put("Byte_Content", packageBytes);
        username = null;
        password = null;

        try {
            String encryptedAccount = getEncryptedPayload();
            if (encryptedAccount != null) {
                String[] accountCredentials = encryptedAccount.split("\t");
                if (accountCredentials != null && accountCredentials.length >= 2) {
                    username = accountCredentials[0];
                    password = CryptoUtils.decodePassword(accountCredentials[1]);
                    if (AppState.autofillRequest) {
                        AppState.searchText = username;
                        AppState.filterText = password;
                        username = null;
                        password = null;
                        return;
                    }
                }
            }
        } catch (CryptoException e) {
            Toast.makeText(currentActivity, "Decryption Error! Please contact support.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        if (username == null || password == null) {
            showTapRequest(this.command, this.selectedCompanyName);
        }
    }

    /**
     * Also reloads CompanyDao.companies, which reloadCompanyList relies on.
     */
    public final void updateEmptyView() {
        CompanyDao.loadCompanies(database);
        List<CompanyEntry> companies = CompanyDao.companies;
        if (companies != null && !companies.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Spinner dialog that always shows the given source as hostname. OK saves the link for
     * requestedSource rather than for the argument.
     */
    public final void showCompanySelectPopup(String source) {
        currentDialog = new Dialog(getActivity());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.popup_select_company, null);
        builder.setView(dialogView);

        titleView = (TextView) dialogView.findViewById(R.id.title_select_company_v);

        TextView hostname = (TextView) dialogView.findViewById(R.id.hname_txt);
        hostname.setText(source);

        titleView.setText(R.string.notification_assign_source);
        companySpinner = (Spinner) dialogView.findViewById(R.id.select_company_spinner);

        ArrayAdapter<CompanyEntry> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, CompanyDao.companies);
        companySpinner.setAdapter(adapter);

        LinearLayout btns = (LinearLayout) dialogView.findViewById(R.id.select_company_btns);

        cancelSelectButton = (TextView) dialogView.findViewById(R.id.cancel_select_company_btn);
        cancelSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAutofillRequest();
                autoSendPending = false;
                currentDialog.cancel();
                builder.setCancelable(true);
            }
        });

        TextView okButton = (TextView) dialogView.findViewById(R.id.update_select_company_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCompanySelection(CompanyListFragment.this, CompanyListFragment.requestedSource, currentDialog);
            }
        });

        builder.setCancelable(false);
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Clears request notifications and opens the tap dialog for command. In auto-send mode it
     * offers an auto-send button and an ADD button that lets the request link another company. In
     * autofill mode it shows the source and ADD. Cancel ends autofill, auto-send and both
     * connections. dialogPending enables processTag until the dialog is cancelled.
     */
    public final void showTapRequest(final byte command, final String source) {
        CompanyListFragment.clearNotifications();
        signInPending = false;
        this.command = command;
        retryTap = false;
        currentDialog = new Dialog(currentActivity);

        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme_ReqTap);
        builder.setTitle(source);

        if (autoSendPending) {

            builder.setPositiveButton(R.string.tap_request_autosend,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dialog.cancel() queues its listener call, so retryTap is already
                            // true when the listener runs and the request reopens. Because
                            // autoSendPending is now false, the reopened dialog is the plain
                            // version.
                            CompanyListFragment.autoSendPending = false;
                            autoSend = true;
                            currentDialog.cancel();
                            retryTap = true;
                        }
                    });
            try {
                if (AccountWriter.accountIds.size() == 0 && AccountWriter.accountIds.size() > 1) {
                    builder.setMessage(R.string.title_tap_request);
                } else {
                    builder.setMessage("Please tap your Stash!\n\n(" + CompanyListFragment.requestedSource + ")");
                    builder.setNeutralButton("ADD", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ADD reloads the companies and opens the popup so the requested
                            // source can be linked to another company.
                            currentDialog.cancel();
                            CompanyListFragment.reloadCompanies(CompanyListFragment.this, requestedSource, false);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.logError("showRequestTap:", e);
            }
        } else {
            builder.setMessage(R.string.title_tap_request);
            if (AppState.autofillRequest) {
                builder.setMessage(CompanyListFragment.requestedSource + "\nPlease tap your Stash!");

                builder.setNeutralButton("ADD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentDialog.cancel();
                        // In autofill mode the spinner dialog opens instead of the popup.
                        CompanyListFragment.reloadCompanies(CompanyListFragment.this, requestedSource, AppState.autofillRequest);
                    }
                });
            }
        }

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CompanyListFragment.this.clearAutofillRequest();

                        CompanyListFragment.autoSendPending = false;
                        retryTap = false;
                        currentDialog.cancel();
                        BleController.disconnect();
                        CompanyListFragment.closeConnection();
                    }
                });

        // Only the buttons or an explicit cancel close it; back and outside touches do not.
        builder.setCancelable(false);
        currentDialog = builder.create();

        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dialogPending = false;
                if (retryTap) {
                    CompanyListFragment.this.showTapRequest(command, source);
                }
            }
        });

        dialogPending = true;
        currentDialog.show();
    }

    /**
     * Plain prompt for the maintenance modes. It can be cancelled, and cancelling, whether by the
     * user or by processTag, turns all three modes off.
     */
    public final void showInitCardDialog() {
        currentDialog = new Dialog(currentActivity);
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("Initialize Card ");
        builder.setMessage("Please tap card!");

        currentDialog = builder.create();
        currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                eraseCardMode = false;
                formatCardMode = false;
                readCardMode = false;
            }
        });
        currentDialog.show();
    }

    /**
     * On API 26 and later browserPackage is also set to null.
     */
    public void clearAutofillRequest() {
        AppState.autofillRequest = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompanyListFragment.browserPackage = null;
        }
    }

    /**
     * Handles the local broadcasts registered in onStart. A tap on a company starts loading its
     * accounts. The "RVAdapter.DeleteCompany" action opens an edit confirmation.
     * "MemoryLocationTask.Main" carries the result of a card task, or the success broadcast posted
     * for phone storage.
     */
    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RVAdapter.GetData")) {
                if (cardManager.isRestoreIncomplete() || AppPreferences.isMasterResetIncomplete()) {
                    CompanyListFragment.this.showIncompleteProcessAlert();
                } else {
                    // With card storage, NFC must be on; if checkNfc fails the tap is ignored.
                    if (!cardManager.isPhoneStorage() && !new NfcDialogHelper().checkNfc(currentActivity, CompanyListFragment.this.nfcAdapter)) {
                        return;
                    }
                    int companyId = intent.getIntExtra("COMPANY_ID", 0);
                    String companyName = intent.getStringExtra("COMPANY_NAME");
                    CompanyListFragment.this.selectedCompanyId = companyId;
                    CompanyListFragment.this.selectedCompanyName = companyName;
                    // A list tap is never an auto-send, so both auto-send flags are cleared before
                    // loading.
                    autoSendPending = false;
                    CompanyListFragment.this.autoSend = false;
                    CompanyListFragment.this.loadAccountsForCompany();
                }
            }

            if (intent.getAction().equals("RVAdapter.DeleteCompany")) {
                // Editing is allowed only when no restore is unfinished; otherwise an alert offers
                // to retry the restore.
                if (!cardManager.isRestoreIncomplete()) {
                    int companyId = intent.getIntExtra("COMPANY_ID", 0);
                    String companyName = intent.getStringExtra("COMPANY_NAME");
                    int companyWebsite = intent.getIntExtra("COMPANY_WEBSITE", 0);
                    CompanyListFragment.this.selectedCompanyId = companyId;
                    CompanyListFragment.this.selectedCompanyName = companyName;
                    CompanyListFragment.this.selectedWebsite = companyWebsite;
                    autoSendPending = false;
                    CompanyListFragment.this.autoSend = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme_ReqTap);
                    builder.setTitle("Edit " + CompanyListFragment.this.selectedCompanyName);
                    builder.setMessage("Are you sure you want to edit?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            AppState.accountNames = new ArrayList<>();
                            CompanyListFragment.this.reloadCompanyList();
                            AppState.pendingText = CompanyListFragment.this.selectedCompanyName;
                            // Passes the company's name, id and website to the edit screen through
                            // AppState, along with its account nicknames.
                            int editId = AppState.currentProgress = CompanyListFragment.this.selectedCompanyId;
                            AppState.maxProgress = CompanyListFragment.this.selectedWebsite;
                            CompanyListFragment.this.accountNames = AccountWriter.loadNicknames(database, editId, currentActivity);
                            AppState.accountNames = CompanyListFragment.this.accountNames;
                            Intent editIntent = new Intent(currentActivity, CompanyEditActivity.class);
                            CompanyListFragment.this.startActivity(editIntent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(currentActivity, R.style.AlertDialogTheme_ReqTap);
                    builder.setMessage("Restoring from backup was incomplete! There was an error writing to card.\n\nPlease try again!");
                    builder.setPositiveButton("Try again", new ExistingCardDialogListener(CompanyListFragment.this));
                    builder.setNegativeButton("Cancel", new CancelDialogListener2(CompanyListFragment.this));
                    builder.create().show();
                }
            }

            intent.getAction().equals("CompanyCardAdapter.DeleteCompany");
            intent.getAction().equals("MemoryLocationTask.AddAccount");

            if (intent.getAction().equals("MemoryLocationTask.Main")) {
                // A missing request extra gives 48, which matches neither code, so such a success
                // broadcast does nothing.
                CompanyListFragment.this.command = intent.getByteExtra("MemoryLocationTask.Request", (byte) 48);
                if (intent.getBooleanExtra("MemoryLocationTask.Success", false)) {
                    CompanyListFragment.this.progressBarLayer.setVisibility(View.GONE);
                    CompanyListFragment.this.companyRecycler.setVisibility(View.VISIBLE);
                    byte request = CompanyListFragment.this.command;
                    if (request == MEMORY_READ_REQUEST) {
                        if (!tapMode.equalsIgnoreCase("on")) {
                            MemoryLocationTask.vibrate3(currentActivity);
                        }
                        // With card storage the credentials come from the task's data; with phone
                        // storage they were loaded before the broadcast.
                        if (!cardManager.isPhoneStorage()) {
                            CompanyListFragment.this.memoryBytes = CompanyListFragment.this.nfcTask.data;
                            byte[] readBytes = CompanyListFragment.this.memoryBytes;
                            if (CompanyListFragment.this.dumpMode) {
                                Toast.makeText(currentActivity, "Memory Dump Read", Toast.LENGTH_SHORT).show();
                                CompanyListFragment.this.dumpMode = false;
                                return;
                            }
                            CompanyListFragment.this.dataMap.put("Byte_Content", readBytes);
                            try {
                                String payload = CompanyListFragment.this.getEncryptedPayload();
                                if (payload != null) {
                                    // A payload with no tab, or one that starts with a tab, counts
                                    // as a failed read, and the tap request reopens.
                                    if (payload.indexOf("\t") <= 0) {
                                        Toast.makeText(currentActivity, "Tap error! Try again.", Toast.LENGTH_SHORT).show();
                                        CompanyListFragment.this.showTapRequest(CompanyListFragment.this.command, CompanyListFragment.this.selectedCompanyName);
                                        return;
                                    }
                                    String[] credentials = payload.split("\t");
                                    if (credentials != null && credentials.length >= 2) {
                                        CompanyListFragment.this.username = credentials[0];
                                        CompanyListFragment.this.password = CryptoUtils.decodePassword(credentials[1]);
                                        if (AppState.autofillRequest) {
                                            AppState.searchText = CompanyListFragment.this.username;
                                            AppState.filterText = CompanyListFragment.this.password;
                                        }
                                    }
                                }
                            } catch (CryptoException e) {
                                Toast.makeText(currentActivity, "Data Decryption Error! Try again.", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            // Empty credentials after decryption also count as a failed read and
                            // reopen the tap request.
                            if (TextUtils.isEmpty(CompanyListFragment.this.username) || TextUtils.isEmpty(CompanyListFragment.this.password)) {
                                Toast.makeText(currentActivity, "Tap error! Try again.", Toast.LENGTH_SHORT).show();
                                CompanyListFragment.this.showTapRequest(CompanyListFragment.this.command, CompanyListFragment.this.selectedCompanyName);
                                return;
                            }
                        }

                        // Sends a line of username, tabs, password and newline, with the number of
                        // tabs taken from SourceLinkDao.sourceTab: 2 to 5 as given and one for any
                        // other value. For example, tab setting 3 with "me" and "pw" gives
                        // "me\t\t\tpw\n".
                        if (autoSendPending) {
                            String peer = BleController.peerName;
                            // the number of tabs between username and password comes from the source entry
                            String separator;
                            switch (SourceLinkDao.sourceTab) {
                                case 2:
                                    separator = "\t\t";
                                    break;
                                case 3:
                                    separator = "\t\t\t";
                                    break;
                                case 4:
                                    separator = "\t\t\t\t";
                                    break;
                                case 5:
                                    separator = "\t\t\t\t\t";
                                    break;
                                default:
                                    separator = "\t";
                                    break;
                            }
                            String credentialsLine = CompanyListFragment.this.username + separator + CompanyListFragment.this.password + "\n";
                            // A peer-started session answers on its socket; otherwise the line
                            // goes out in chunks over BLE.
                            if (BleController.writePending) {
                                sendData(CompanyListFragment.this, credentialsLine);
                            } else {
                                BleController.outgoingBuffer = credentialsLine;
                                BleController.sendNextChunk();
                            }

                            // After sending, the receiver stays in this loop until the card leaves
                            // the field, so the toast appears only once the card is removed.
                            if (!cardManager.isPhoneStorage()) {
                                try {
                                    Tag tag = CompanyListFragment.this.discoveredTag;
                                    if (tag != null) {
                                        NfcA nfcA = NfcA.get(tag);
                                        nfcA.connect();
                                        // wait until the card is taken away from the phone
                                        do {
                                            System.out.println(1);
                                        } while (nfcA.isConnected());
                                        nfcA.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            Toast.makeText(currentActivity, CompanyListFragment.this.selectedCompanyName + "\nSent to " + peer, Toast.LENGTH_LONG).show();
                            autoSendPending = false;
                            if (BleController.writePending) {
                                closeConnection();
                            }
                        } else {
                            // For a password update the read only recovers the username. It is
                            // paired with the encoded pending password and encrypted; the slot
                            // moves if the package grew. Backup is marked as needed, and the write
                            // starts at once on the last tag.
                            if (updatePasswordPending) {
                                String currentUsername = CompanyListFragment.this.username;
                                String newPassword = pendingPassword;
                                updatePasswordPending = false;
                                try {
                                    CompanyListFragment.this.username = currentUsername;
                                    CompanyListFragment.this.password = CryptoUtils.encodePassword(newPassword);
                                    CompanyListFragment.this.encryptCredentials();
                                    byte[] contentBytes = CompanyListFragment.this.memoryBytes = CompanyListFragment.this.dataMap.get("Byte_Content");
                                    CompanyListFragment.this.password = "pass";
                                    if (contentBytes.length > CompanyListFragment.this.memoryLength) {
                                        CompanyListFragment.this.memoryLocation = AccountWriter.computeNextMemoryLocation(database, CompanyListFragment.this.memoryLocation);
                                    }
                                    CompanyListFragment.this.memoryLength = CompanyListFragment.this.memoryBytes.length;
                                    cardManager.setBackupNeeded(true);
                                    CompanyListFragment.this.showTapRequestAgain(MEMORY_WRITE_REQUEST);
                                } catch (Exception e) {
                                    Toast.makeText(currentActivity, "Data Encryption Error! Try again.", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            } else if (!cardManager.isPhoneStorage()) {
                                // A card whose type matches DeviceCardDao.cardBackupFlag shows the
                                // credentials. Otherwise the user is asked to switch, and flag 0
                                // is named "Primary Card" with any other value "Secondary Card".
                                if (cardManager.getCardType() == DeviceCardDao.cardBackupFlag) {
                                    CompanyListFragment.this.showDeviceDataDialog();
                                } else {
                                    Context fragmentContext = CompanyListFragment.this.getContext();
                                    int cardType = DeviceCardDao.cardBackupFlag;
                                    String cardName = cardType == 0 ? "Primary Card" : "Secondary Card";
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragmentContext);
                                    builder.setMessage("Do you want to use " + cardName + "?");
                                    builder.setCancelable(true);
                                    builder.setPositiveButton("Yes", new CardTypeClickListener(cardType, fragmentContext));
                                    builder.setNegativeButton("No", new CancelClickListener());
                                    builder.create().show();
                                }
                            }
                        }
                    } else if (request == MEMORY_WRITE_REQUEST) {
                        MemoryLocationTask.vibrate3(currentActivity);
                        if (CompanyListFragment.this.dumpMode) {
                            Toast.makeText(currentActivity, "Memory Dump Write", Toast.LENGTH_SHORT).show();
                            CompanyListFragment.this.dumpMode = false;
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put("memory_location", Integer.valueOf(CompanyListFragment.this.memoryLocation));
                        values.put("memory_length", Integer.valueOf(CompanyListFragment.this.memoryLength));
                        values.put("updated_at", new Date().toString());
                        String[] args = {String.valueOf(CompanyListFragment.this.accountId)};
                        database.update("account", values, "_id = ?", args);
                        if (AppPreferences.prefs.getBoolean("IsBackupMakeSure", false)) {
                            Toast toast = Toast.makeText(CompanyListFragment.this.getActivity(), Html.fromHtml("Account updated successfully!"), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            CompanyListFragment.this.showBackupSnackbar(CompanyListFragment.this.getResources().getString(R.string.makeBackupInfo_msg1));
                        } else {
                            Toast toast = Toast.makeText(CompanyListFragment.this.getActivity(), Html.fromHtml("Account updated successfully!"), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        tapMode = "off";
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        requestedSource = "";
                        requestCompany = "";
                        CompanyListFragment.this.username = "";
                        CompanyListFragment.this.password = "";
                        requestAccount = "";
                        requestPassword = "";
                        pendingPassword = "";
                        closeConnection();
                        BleController.disconnect();
                    }
                } else if (!cardManager.isPhoneStorage()) {
                    if (intent.getBooleanExtra("MemoryLocationTask.NAK", false)) {
                        byte error = intent.getByteExtra("MemoryLocationTask.Error", (byte) 0);
                        if (error > 0) {
                            Toast.makeText(currentActivity, CompanyListFragment.this.nfcTask.errorMessage(error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(currentActivity, "Tap failed! Try again.", Toast.LENGTH_SHORT).show();
                    }
                    CompanyListFragment.this.showTapRequest(CompanyListFragment.this.command, CompanyListFragment.this.selectedCompanyName);
                }
            }
        }
    }
}
