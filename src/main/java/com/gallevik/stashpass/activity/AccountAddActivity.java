/*
 * Collects a new account's company, username, nickname and password, with an optional website,
 * then encrypts a username-and-password payload under a key read from the stored cards. In card
 * mode the account row is saved at once. Otherwise a tap dialog arms the NFC reader callback, a
 * MemoryLocationTask writes the encrypted bytes to the tapped tag, and TagResultReceiver saves the
 * row when that task broadcasts success. Much of the state is shared through static fields of
 * CompanyDao, DeviceCardDao, AppState and CompanyListFragment. The required order is: submit, then
 * encryptContent, then slot computation, then showTapDialog, then a tag tap, then the write
 * broadcast, then toSaveAccount and insertAccountRow.
 */
package com.gallevik.stashpass.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.CryptoUtils;
import crypto.CryptoEngine;

import app.ble.BleController;
import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.data.SharingHistoryDao;
import app.data.SourceLinkDao;
import app.log.DismissTimer;
import app.log.ErrorDialogListener;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcDialogHelper;

import com.gallevik.stashpass.R;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AppCompatActivity;

import sharing.CompanyListFragment;

import model.CompanyEntry;
import prefs.AppPreferences;
import errors.CryptoException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AccountAddActivity extends AppCompatActivity implements android.view.View.OnClickListener {

    /**
     * Receives the map returned by CryptoEngine.encrypt; the encrypted bytes are read from its
     * "Byte_Content" entry, and onDestroy clears it.
     */
    public Map<String, Object> contentMap;
    public String userName, userPassword;
    public String userUuid, deviceName;
    public String companyName;
    /**
     * contentLength is the encrypted payload length and tagSlot comes from
     * AccountWriter.computeNextMemoryLocation; both go to the tag write and to the stored account
     * row.
     */
    public int contentLength, tagSlot;
    public byte[] encryptedContent;
    public DatabaseHelper database;
    public EditText usernameInput, nicknameInput, passwordInput, websiteInput;
    public TextInputLayout websiteLayout;
    /**
     * Static and overwritten by every discovered tag, whether or not a tap is awaited.
     */
    public static Tag lastTag;
    /**
     * Gates the NFC reader callback; set true only when the tap dialog is shown and cleared when
     * it is cancelled or the activity is destroyed.
     */
    public boolean awaitingTap;
    public NfcAdapter nfcAdapter;
    public Dialog tapDialog;
    /**
     * Byte handed to showTapDialog, forwarded to MemoryLocationTask, and reused when a failed
     * write asks for another tap.
     */
    public byte retryCode;
    public IntentFilter receiverFilter;
    public TagResultReceiver tagResultReceiver;
    public Spinner companySpinner;
    public static AutoCompleteTextView companyField;
    public List<CompanyEntry> companies;
    /**
     * Recomputed by many listeners and again on submit; its final value selects the branch in
     * toSaveAccount and whether company-name validation runs.
     */
    public boolean newCompany;
    public NotificationManager notificationManager;
    public AppPreferences settings;
    public SeekBar lengthSeekBar;
    public TextView lengthText;
    public Switch upperSwitch, numberSwitch, symbolSwitch;
    /**
     * Kept after execution so TagResultReceiver can turn a returned error byte into a message
     * through it.
     */
    public MemoryLocationTask writeTask;

    /**
     * Serves the two views registered with this listener in onCreate: the nickname info button and
     * the password generator button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_nickname_add_info:
                AlertDialog alertDialog = new AlertDialog.Builder(
                        AccountAddActivity.this, R.style.AlertDialogTheme_multilist)
                        .setTitle(R.string.nickname_hint)
                        .setMessage(R.string.nickname_description)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null).create();

                // The dialog must be shown before getButton is called, because AlertDialog creates
                // its buttons only then; the OK click is then routed to ErrorDialogListener
                // instead of the default dismiss.
                alertDialog.show();
                Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new ErrorDialogListener(AccountAddActivity.this,alertDialog));
                break;

            case R.id.pw_gen_btn_add:

                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                        getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the generated password is visible in the field.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                CryptoUtils randomPasswordUtil = new CryptoUtils();
                // Length comes straight from the seek bar progress, so a progress of 16 with all
                // three switches on asks for a 16-character password using upper case, digits and
                // symbols.
                String ret = randomPasswordUtil.generatePassword(lengthSeekBar.getProgress(), upperSwitch.isChecked(), numberSwitch.isChecked(), symbolSwitch.isChecked());
                passwordInput.setText(ret);
                break;
            default:
                break;
        }

    }

    /**
     * Wires the form, loads companies for the autocomplete, applies pre-fill from intent extras or
     * a pending notification request, and prepares NFC and broadcast state for the later save.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, excludes the whole view tree from autofill so the system does
            // not offer to fill or save these fields.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        setContentView(R.layout.activity_account_add);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        settings = new AppPreferences(this);
        companySpinner = findViewById(R.id.company_spinner);
        // Clears the shared lookup result so a later check of CompanyDao.companyName reflects only
        // lookups made by this screen.
        CompanyDao.companyName = "";

        // The uuid made here is used unless the intent carries a "user_uuid" extra; a shared
        // account brings its own uuid that way.
        try {
            userUuid = AppState.generateUuid();
        } catch (Exception e) {
            e.printStackTrace();
            e.toString();
        }

        websiteLayout = findViewById(R.id.company_website_add_parent);
        websiteInput = findViewById(R.id.company_website_add_v);
        TextInputLayout usernameLayout = findViewById(R.id.account_username_add_parent);
        usernameInput = findViewById(R.id.account_username_add_v);

        TextInputLayout nicknameLayout = findViewById(R.id.account_nickname_add_parent);
        nicknameInput = findViewById(R.id.account_nickname_add_v);

        ImageButton nicknameInfo = findViewById(R.id.account_nickname_add_info);
        nicknameInfo.setOnClickListener(this);

        passwordInput = findViewById(R.id.account_password_add_v);

        // Together with the unlimited max lines, lets a long password wrap onto more lines instead
        // of scrolling sideways.
        passwordInput.setHorizontallyScrolling(false);
        passwordInput.setMaxLines(Integer.MAX_VALUE);

        ImageButton pwGen = findViewById(R.id.pw_gen_btn_add);
        pwGen.setOnClickListener(this);

        lengthSeekBar = findViewById(R.id.pw_length_seekbar);
        // The callback uses lengthText, which is assigned a few lines below; this works because
        // the callback runs only on later progress changes.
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
        lengthText = findViewById(R.id.pw_length_text);
        lengthText.setEnabled(false);

        // Shows the starting progress, because the listener does not fire for the value the seek
        // bar already has.
        lengthText.setText(String.valueOf(lengthSeekBar.getProgress()));
        upperSwitch = findViewById(R.id.pw_upper_switch);
        numberSwitch = findViewById(R.id.pw_number_switch);
        symbolSwitch = findViewById(R.id.pw_symbol_switch);

        database = DatabaseHelper.getInstance(this);
        // Load lists of all companies from database
        CompanyDao.loadCompanies(database);
        String receivedData = CompanyListFragment.receivedData;

        // Refers to the same list CompanyDao filled, so the name matching done later sees whatever
        // loadCompanies stored there.
        companies = CompanyDao.companies;

        websiteLayout.setVisibility(View.VISIBLE);
        companyField = findViewById(R.id.auto_fill_company_txt);

        // Names are copied in list order, so adapter position i holds the name of companies.get(i)
        // until the adapter is filtered.
        String[] companyNamesAC = new String[companies.size()];
        if (companies.size() > 0) {
            for (int i = 0; i < companies.size(); i++) {
                companyNamesAC[i] = companies.get(i).name;
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, companyNamesAC);
        // A threshold of 0 lets the suggestion list open before any character is typed.
        companyField.setThreshold(0);

        companyField.setAdapter(adapter);

        String addCompInput = companyField.getText().toString();
        // Picking a suggestion marks the company as existing: the spinner moves to the same
        // position and the website field is hidden, since only new companies take a website.
        companyField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String selectedItem = (String) adapterView.getItemAtPosition(position);
                companySpinner.setSelection(position);
                websiteLayout.setVisibility(View.GONE);
                newCompany = false;


            }
        });
        // Opens the suggestions on every touch; if text is present, filter(null) resets the list
        // to all names first. Returning false lets the field still take focus and place the
        // cursor.
        companyField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                companyField.showDropDown();
                if (!companyField.getText().toString().equals("")) {
                    adapter.getFilter().filter(null);
                    companyField.showDropDown();
                }
                return false;
            }
        });
        // Copies the chosen spinner entry into the autocomplete field and treats it as an existing
        // company.
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                System.out.println(item.toString());
                companyField.setText(item.toString());
                companySpinner.setSelection(position);
                websiteLayout.setVisibility(View.GONE);
                newCompany = false;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });
        // On Next, the trimmed, lower-cased text is compared with each name. Non-matching items
        // set newCompany true until a match sets it false and breaks. For companies [A, B] and
        // text "b ", A shows the website field and B hides it again, leaving newCompany false with
        // focus on username. With no companies, only focus moves to the website field, and
        // newCompany keeps its current value.
        companyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    int companiesCount = companies.size();
                    if (companies.size() > 0) {
                        for (CompanyEntry item : companies) {
                            if (companyField.getText().toString().trim().toLowerCase().equals(item.name.toLowerCase())) {
                                websiteLayout.setVisibility(View.GONE);
                                usernameInput.requestFocus();
                                // Company Exists
                                newCompany = false;
                                break;
                            } else {
                                websiteInput.requestFocus();
                                websiteLayout.setVisibility(View.VISIBLE);
                                // Create new company
                                newCompany = true;
                            }
                        }
                        return true;
                    } else {
                        websiteInput.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });


        // Repeats the same existing-or-new check when the username field is touched; returning
        // false keeps normal touch handling.
        usernameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                for (CompanyEntry item : companies) {
                    if (companyField.getText().toString().trim().toLowerCase().equals(item.name.toLowerCase())) {
                        websiteLayout.setVisibility(View.GONE);
                        usernameInput.requestFocus();
                        // Company Exists
                        newCompany = false;
                        break;
                    } else {
                        websiteLayout.setVisibility(View.VISIBLE);
                        // Create new company
                        newCompany = true;
                    }
                }
                return false;
            }
        });
        // On Next from username, runs the same check and moves focus to the nickname in both
        // outcomes; consuming the action stops the default focus move.
        usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (companies.size() > 0) {
                        for (CompanyEntry item : companies) {
                            if (companyField.getText().toString().trim().toLowerCase().equals(item.name.toLowerCase())) {
                                websiteLayout.setVisibility(View.GONE);
                                nicknameInput.requestFocus();
                                // Company Exists
                                newCompany = false;
                                break;
                            } else {
                                nicknameInput.requestFocus();
                                websiteLayout.setVisibility(View.VISIBLE);
                                // Create new company
                                newCompany = true;
                            }
                        }
                        return true;
                    } else {
                        nicknameInput.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // Repeats the existing-or-new check when the nickname field is touched.
        nicknameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                for (CompanyEntry item : companies) {
                    if (companyField.getText().toString().trim().toLowerCase().equals(item.name.toLowerCase())) {
                        websiteLayout.setVisibility(View.GONE);
                        nicknameInput.requestFocus();
                        // Company Exists
                        newCompany = false;
                        break;
                    } else {
                        websiteLayout.setVisibility(View.VISIBLE);
                        // Create new company
                        newCompany = true;
                    }
                }
                return false;
            }
        });
        // On Next from nickname, runs the same check and sends focus to the password field.
        nicknameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (companies.size() > 0) {
                        for (CompanyEntry item : companies) {
                            if (companyField.getText().toString().trim().toLowerCase().equals(item.name.toLowerCase())) {
                                websiteLayout.setVisibility(View.GONE);
                                passwordInput.requestFocus();
                                // Company Exists
                                newCompany = false;
                                break;
                            } else {
                                passwordInput.requestFocus();
                                websiteLayout.setVisibility(View.VISIBLE);
                                // Create new company
                                newCompany = true;
                            }
                        }
                        return true;
                    } else {
                        passwordInput.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Copies the username only when focus arrives and the nickname is still empty, so
                // a typed nickname is never overwritten.
                if (b) {
                    // Default the nickname to the username
                    if ((nicknameInput.getText().length() == 0) && (usernameInput.getText().length() > 0)) {
                        nicknameInput.setText(usernameInput.getText());
                    }
                }
            }
        });

        // On Done from the password field, runs the same check and hides the keyboard in every
        // outcome.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (companies.size() > 0) {
                        for (CompanyEntry item : companies) {
                            if (companyField.getText().toString().trim().toLowerCase().equals(item.name.toLowerCase())) {
                                websiteLayout.setVisibility(View.GONE);
                                // Company Exists
                                newCompany = false;

                                AppState.hideKeyboard(AccountAddActivity.this);
                                break;
                            } else {
                                AppState.hideKeyboard(AccountAddActivity.this);
                                websiteLayout.setVisibility(View.VISIBLE);
                                // Create new company
                                newCompany = true;
                            }
                        }
                        return true;
                    } else {
                        AppState.hideKeyboard(AccountAddActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });

        // Extras pre-fill a received account: the spinner is locked, and the fields are filled
        // from company_name, user_name and user_pwd. A non-empty device_name later causes a
        // sharing-history entry on success.
        Bundle extras = getIntent().getExtras();
        deviceName = "";
        if (extras != null) {
            companySpinner.setEnabled(false);
            websiteLayout.setVisibility(View.VISIBLE);
            companyField.requestFocus();
            newCompany = true;
            companyName = extras.getString("company_name");
            deviceName = extras.getString("device_name");
            userName = extras.getString("user_name");
            userPassword = extras.getString("user_pwd");
            // Keeps the uuid generated above when the extra is absent.
            userUuid = extras.getString("user_uuid", userUuid);
            usernameInput.setText(userName);
            nicknameInput.setText(userName);
            passwordInput.setText(userPassword);
            companyField.setText(companyName);
        }

        // Runs on every launch, so the form always starts by treating the company as new with the
        // website visible; submit decides it again by looking the name up.
        try {
            websiteLayout.setVisibility(View.VISIBLE);
            companyField.requestFocus();
            newCompany = true;
        } catch (Exception e) {
            e.toString();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        database = DatabaseHelper.getInstance(this);

        // May be null on hardware without NFC; onResume checks for that before enabling reader
        // mode.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        awaitingTap = false;

        // Resets the shared counters; progressStep is later set to the selected company's id and
        // passed to insertAccount.
        AppState.progressStep = 0;
        AppState.totalCount = 0;
        contentMap = new HashMap<String, Object>();
        // This action string must match the one checked in TagResultReceiver.onReceive.
        receiverFilter = new IntentFilter("MemoryLocationTask.AddAccount");
        tagResultReceiver = new TagResultReceiver();
        notificationManager =  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        int requestID = getIntent().getIntExtra("NOTIFICATION_ID_REQUEST",-1);
        // A request id of 2 comes from a pending account request: notification 2 is dismissed and
        // the fields are filled from CompanyListFragment's request fields. Those fields are then
        // blanked so the same request is not applied again.
        if (requestID == 2){
            notificationManager.cancel(2);
            newCompany = true;
            companySpinner.setEnabled(false);
            websiteLayout.setVisibility(View.VISIBLE);
            companyField.requestFocus();
            websiteInput.setText(CompanyListFragment.requestCompany);
            usernameInput.setText(CompanyListFragment.requestAccount);
            nicknameInput.setText(CompanyListFragment.requestAccount);
            passwordInput.setText(CompanyListFragment.requestPassword);
            CompanyListFragment.requestCompany = "";
            CompanyListFragment.requestAccount = "";
            CompanyListFragment.requestPassword = "";

        }
        // Ends any BLE link and the list fragment's connection while this form is open.
        BleController.disconnect();
        CompanyListFragment.closeConnection();
    }

    /**
     * Whitespace-only input counts as empty; on failure, the error is shown on the field itself
     * and false is returned.
     */
    public final boolean checkRequired(EditText editText) {
        if (editText.getText().toString().trim().length() > 0) {
            return true;
        } else {
            editText.setError("Required input!");
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_account, menu);
        return true;
    }

    /**
     * Only the submit item is handled here; other items, such as Up, hide the keyboard and fall
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.submit_new_account_btn) {

            // In card mode no NFC check is needed; otherwise a false result from checkNfc aborts
            // the submit.
            if (settings.usesCardMode()) {
            } else {
                if (!(new NfcDialogHelper()).checkNfc(this, nfcAdapter)) {
                    return false;
                }
            }

            // The lookup uses the field text untrimmed, and it reports through CompanyDao's static
            // fields. A non-empty companyName means a match, whose companyId becomes progressStep.
            CompanyDao.loadCompanyByName(database, companyField.getText().toString());
            String selectedCompany = CompanyDao.companyName;
            if (selectedCompany != null && selectedCompany.length() > 0) {
                AppState.progressStep = CompanyDao.companyId;
                newCompany = false;
            } else {
                newCompany = true;
            }
            Boolean companyResponse = false;
            Boolean usernameResponse = checkRequired(usernameInput);
            Boolean nicknameResponse = checkRequired(nicknameInput);
            Boolean passwordResponse = checkRequired(passwordInput);
            Boolean websiteResponse = false;
            // A new company needs a non-blank name that does not match any existing name ignoring
            // case and surrounding spaces. For example, " acme " is rejected when "Acme" exists.
            if (newCompany) {
                companyResponse = checkRequired(companyField);
                if (companyResponse) {
                    String entry = companyField.getText().toString().trim().toLowerCase();
                    for (CompanyEntry company : companies) {
                        String pro = company.name.toLowerCase();
                        if (companyField.getText().toString().trim().toLowerCase().equals(company.name.toLowerCase())) {
                            companyResponse = false;
                            companyField.setError("Company already exists!");
                            break;
                        }
                    }
                }
                if (newCompany) {
                    if (websiteResponse || websiteInput.getText().toString().equals("")) {
                        websiteResponse = true;
                    }
                }

            } else {
                companyResponse = true;
            }
            // Submission is blocked here only when the lookup found a company while the loaded
            // list is empty.
            boolean isNewCompany = true;
            if (!newCompany && companies.isEmpty()) {
                isNewCompany = false;
            }

            if (companyResponse && usernameResponse && nicknameResponse && passwordResponse && isNewCompany) {
                try {
                    // Encryption must come first, because contentLength and the payload sent to
                    // the tag or stored are taken from its output.
                    encryptContent();
                    encryptedContent = (byte[]) contentMap.get("Byte_Content");
                    contentLength = encryptedContent.length;
                    // In card mode the slot is computed and the row is saved immediately, then the
                    // screen closes. Otherwise the save waits for a successful tag write reported
                    // by TagResultReceiver.
                    if (settings.usesCardMode()) {
                        settings.usesCardMode();
                        tagSlot = AccountWriter.computeNextMemoryLocation(database, -1);
                        toSaveAccount();
                        this.finish();
                        return true;
                    } else {
                        settings.usesCardMode();
                        tagSlot = AccountWriter.computeNextMemoryLocation(database, -1);
                        showTapDialog((byte) 0x49);
                        return true;
                    }

                } catch (CryptoException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Reached only when encryptContent threw one of the two caught exceptions.
                Toast.makeText(this, "Data Encryption Error! Try again."
                        , Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Error found in required fields!"
                        , Toast.LENGTH_LONG).show();
                // Hides the keyboard of whichever view has focus so the error toast and field
                // errors are visible.
                View localView = AccountAddActivity.this.getCurrentFocus();
                if (localView != null) {
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                            getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(localView.getWindowToken(), 0);
                }
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Encrypts the password with CryptoUtils, then builds "username<TAB>encryptedPassword" and
     * takes its UTF-8 bytes. That buffer is encrypted with CryptoEngine(2) using the key column of
     * the card table. For username "ann", the plaintext starts with "ann" followed by a tab. The
     * result map replaces contentMap.
     */
    public final void encryptContent() throws UnsupportedEncodingException, CryptoException {


        CryptoUtils encryptDecryptAESUtil = new CryptoUtils();

        String passwordEncrypt = passwordInput.getText().toString().trim();
        passwordEncrypt = encryptDecryptAESUtil.encrypt(passwordEncrypt);

        passwordEncrypt = usernameInput.getText().toString().trim() + "\t"
                + passwordEncrypt;
        byte[] content = passwordEncrypt.getBytes("UTF-8");
        CardSession.bytesToHex(content);
        CryptoEngine encryptionEngine = new CryptoEngine(2);

        byte[] key = null;

        Cursor selectResult = DeviceCardDao.queryAllCards(database);
        if (selectResult.getCount() == 0) {

            key = null;
            selectResult.close();
        } else {

            // With several cards, the loop leaves the key of the last row returned.
            while (selectResult.moveToNext()) {
                key = selectResult.getBlob(selectResult.getColumnIndex("key"));
            }
            selectResult.close();
        }
        // No card rows, or an empty key blob, ends in CryptoException, which the callers report as
        // an encryption error.
        if (key != null && key.length > 0) {
            contentMap = (Map<String, Object>) (Map) encryptionEngine.encrypt(key, content, null);
        } else {
            throw new CryptoException("Encryption Key Not Found Exception");
        }
    }

    @Override
    public void onDestroy() {
        // Disarms the reader callback and drops the encrypted payload held in contentMap.
        awaitingTap = false;
        if (contentMap != null) {
            contentMap.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reader mode is enabled only outside card mode and only when an NFC adapter exists.
        if (settings.usesCardMode()) {
            settings.usesCardMode();
        } else {
            settings.usesCardMode();
            if (nfcAdapter != null) {
                // Reader mode limits discovery to NFC-A, skips the NDEF check and suppresses the
                // platform sound; the activity then vibrates itself on each handled tag.
                nfcAdapter.enableReaderMode(
                        this,
                        new NfcAdapter.ReaderCallback() {
                            @Override
                            public void onTagDiscovered(Tag tag) {
                                lastTag = tag;
                                // Taps that arrive while no tap dialog is shown are ignored after
                                // the tag is recorded.
                                if (awaitingTap) {
                                    // The following lines read DeviceCardDao.cardCode and cardId,
                                    // which are used after this lookup by tag id.
                                    if (DeviceCardDao.findCardByTagId(database, tag)) {
                                        // write the pending card code to the tag, then clear it
                                        if (DeviceCardDao.cardCode.length > 0) {
                                            CardSession.authenticate(tag, DeviceCardDao.cardCode);

                                            // After authenticating with the pending code, the
                                            // stored code is replaced with AppState.zeroBytes.
                                            DeviceCardDao.updateCodeById(database, DeviceCardDao.cardId,
                                                    AppState.zeroBytes);
                                        }

                                        // Looks the card up again so DeviceCardDao's fields
                                        // reflect the row after the code update, before the code
                                        // is passed to the write task.
                                        DeviceCardDao.findCardByTagId(database, tag);

                                        MemoryLocationTask.vibrate3(AccountAddActivity.this);
                                        // The task receives everything it needs to write: the
                                        // retry byte, the tag, the slot, the length, the encrypted
                                        // payload and the card code.
                                        writeTask = new MemoryLocationTask(AccountAddActivity.this, retryCode, tag,
                                                tagSlot, contentLength, encryptedContent, DeviceCardDao.cardCode);

                                        // If the task is not ready, the dialog stays open and the
                                        // next tap tries again; on execute, cancelling the dialog
                                        // clears awaitingTap through its cancel listener.
                                        if (writeTask.isReady()) {

                                            CardSession.bytesToHex(encryptedContent);
                                            int encryptedLength = encryptedContent.length;
                                            writeTask.execute();
                                            tapDialog.cancel();
                                        }
                                    } else {
                                        // An unrecognised tag gets a vibration and a message, and
                                        // the dialog stays open for another tap.
                                        MemoryLocationTask.vibrate3(AccountAddActivity.this);
                                        CardSession.showUnknownCard(AccountAddActivity.this);
                                    }
                                }

                            }
                        },
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK |
                                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                        null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        // The receiver is active only between onStart and onStop, so a write result broadcast
        // while the activity is stopped is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(tagResultReceiver, receiverFilter);
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tagResultReceiver);
        super.onStop();
    }

    /**
     * Handles the write task's result: on success it saves the row, and on failure it shows a
     * reason and reopens the tap dialog.
     */
    public class TagResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MemoryLocationTask.AddAccount")) {
                MemoryLocationTask.vibrate3(AccountAddActivity.this);

                // On success the account row is saved first; a failure while logging the share
                // history afterwards is swallowed and does not undo the save.
                if (intent.getBooleanExtra("MemoryLocationTask.Success", false)) {
                    toSaveAccount();
                    if ((deviceName != null) && (deviceName.length() > 0)) {
                        try {
                            database = DatabaseHelper.getInstance(AccountAddActivity.this);
                            SharingHistoryDao.insertSharingHistory(database, deviceName, companyName, "Received");
                        } catch (Exception e) {
                            e.toString();

                        }
                    }
                } else {
                    // The NAK error byte is signed, so only values 1 through 127 produce a message
                    // from writeTask.
                    if (intent.getBooleanExtra("MemoryLocationTask.NAK", false)) {
                        byte error = intent.getByteExtra("MemoryLocationTask.Error",
                                (byte) 0x00);
                        if (error > 0) {
                            Toast.makeText(AccountAddActivity.this, writeTask.errorMessage(error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AccountAddActivity.this, "Tap failed! Try again."
                                , Toast.LENGTH_SHORT).show();
                    }

                    // retry the tap
                    showTapDialog(retryCode);
                }
            }
        }
    }

    /**
     * Saves inside one transaction on the shared DatabaseHelper.database. A new company is
     * inserted with its optional website link before the account row. An existing company is
     * looked up by name, and its last-used date is updated after the row.
     */
    public final void toSaveAccount() {
        if (newCompany) {
            DatabaseHelper.database.beginTransaction();
            try {
                CompanyDao.addCompany(database, companyField.getText().toString());
                // The website link is written only when the field is non-blank and progressStep is
                // positive; it is stored lower-cased.
                if ((websiteInput.getText().toString().trim().length() > 0)
                        && (AppState.progressStep > 0)) {

                    SourceLinkDao.insertSourceDefaultTab(database, AppState.progressStep,
                            websiteInput.getText().toString().toLowerCase());
                    CompanyDao.updateWebsite(database, AppState.progressStep, AppState.totalCount);

                }
                insertAccountRow();
                // Marking the transaction successful before endTransaction commits it; the catch
                // branch ends it without that mark, so the company and account inserts are rolled
                // back together.
                DatabaseHelper.database.setTransactionSuccessful();
                DatabaseHelper.database.endTransaction();
                settings.setDataChanged(true);

                Toast toast = Toast.makeText(this, android.text.Html.fromHtml("Account added successfully!")
                        , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Starts a DismissTimer with 1000 ms for both the total time and the tick
                // interval.
                CountDownTimer timer = new DismissTimer(AccountAddActivity.this, 1000, 1000);
                timer.start();


            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.database.endTransaction();
                Toast.makeText(this, "Database error! Try again.", Toast.LENGTH_LONG).show();
                // After a failed save, the tap dialog is shown again so the user can retry.
                showTapDialog((byte) 0x49);
            }
        } else { //add new account to a company
            // The transaction begins before the lookup, and the lookup's companyId becomes the
            // company key for the new row and the date update.
            DatabaseHelper.database.beginTransaction();
            CompanyDao.loadCompanyByName(database, companyField.getText().toString());
            AppState.progressStep = CompanyDao.companyId;
            String companyAccountName = Objects.toString(companySpinner.getSelectedItem());
            try {
                insertAccountRow();
                // The last-used date is stored as the text form of the current Date.
                CompanyDao.updateLastDate(database, (int) AppState.progressStep, (new Date()).toString());
                DatabaseHelper.database.setTransactionSuccessful();
                DatabaseHelper.database.endTransaction();
                settings.setDataChanged(true);

                Toast toast = Toast.makeText(this, android.text.Html.fromHtml("Account added successfully!")
                        , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                CountDownTimer timer = new DismissTimer(AccountAddActivity.this, 1000, 1000);
                timer.start();

            } catch (Exception e) {
                e.printStackTrace();
                DatabaseHelper.database.endTransaction();
                Toast.makeText(this, "Database error! Try again.", Toast.LENGTH_LONG).show();
                showTapDialog((byte) 0x49);
            }

        }
    }

    /**
     * In card mode the payload is encrypted again and stored in the row itself; encryption
     * failures are only printed, and the insert still runs with whatever encryptedContent already
     * holds. Otherwise an empty byte array is stored, and tagSlot and contentLength record where
     * the payload went on the tag.
     */
    public final void insertAccountRow() {
        if (settings.usesCardMode()) {
            // save account details so the account shows up when the list fragment is called


            try {

                encryptContent();
                encryptedContent = (byte[]) contentMap.get("Byte_Content");
            } catch (CryptoException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            settings.usesCardMode();
            AccountWriter.insertAccount(database, nicknameInput.getText().toString(),
                    userUuid, (int) AppState.progressStep, tagSlot, contentLength, encryptedContent);
        } else {
            // For now, just save the account
            byte[] passwordEncrypt = new byte[0];

            settings.usesCardMode();
            AccountWriter.insertAccount(database, nicknameInput.getText().toString(),
                    userUuid, (int) AppState.progressStep, tagSlot, contentLength, passwordEncrypt);

        }
    }

    /**
     * Records the retry byte for the write task and for retries, then shows a non-cancelable
     * dialog, so back and outside taps do not close it. The Cancel button, or a started write,
     * cancels it, and its cancel listener disarms the reader callback.
     */
    public final void showTapDialog(byte retry) {
        retryCode = retry;
        tapDialog = new Dialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AlertDialogTheme_ReqTap
        );
        builder.setTitle("Adding New Account");
        builder.setMessage(R.string.title_tap_request);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tapDialog.cancel();
            }
        });

        builder.setCancelable(false);
        tapDialog = builder.create();
        tapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                awaitingTap = false;
            }
        });
        // Armed just before showing, so a tag seen before this point is ignored by the reader
        // callback.
        awaitingTap = true;
        tapDialog.show();
    }
}
