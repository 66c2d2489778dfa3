/*
 * Shares the current account's login (company name, username, password and account uuid) over
 * Bluetooth, either with one device given by a MAC address or, in "group" mode, with each friend
 * in FriendsDao's lists in turn. onCreate starts a connection through a BluetoothService that
 * reports back through handler. A message with what 4 (connected) sends the login or asks first,
 * and what 3 (bytes written) moves the group on to the next friend. While a connection is pending,
 * waitForConnectionResult re-checks AppState.connectionState every second, and showSharingDialog
 * swaps the one static sharingDialog between progress, failure and the group summary built from
 * shareResults.
 */
package com.gallevik.stashpass.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;

import app.nfc.AppState;
import bluetooth.BluetoothService;
import bluetooth.SharedItem;
import bluetooth.SharedItemAdapter;

import com.gallevik.stashpass.R;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.data.SharingHistoryDao;

import app.log.Logger;
import app.log.SharingCancelListener;
import app.log.SharingSendListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pager.SharingPagerAdapter;

public class SharingEditActivity extends AppCompatActivity {

    /**
     * Null when the device has no Bluetooth; onCreate then returns before any tab or connection
     * setup.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Copied from the "status" extra; the connected branch of handler only sends or prompts when
     * it equals "on", ignoring case.
     */
    public String status;

    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Static and shared by every path: each showSharingDialog call overwrites it, and sendMessage
     * dismisses it, so a dialog must have been shown before a send.
     */
    public static AlertDialog sharingDialog;

    /**
     * Built over messages in onCreate; handler appends each written message to that list.
     */
    public SharedItemAdapter messageAdapter;
    public List<SharedItem> messages = new ArrayList<SharedItem>();
    /**
     * One "nickname - Success" or "nickname - Failed" line per group attempt; recreated empty in
     * each onCreate because it is static.
     */
    public static ArrayList<String> shareResults;

    // Member object for the bluetoothService services
    public BluetoothService bluetoothService = null;

    // Name of the connected device
    public String connectedDeviceName = null;
    /** String buffer for outgoing messages */
    public StringBuffer outStringBuffer;
    /**
     * "group" (any case) selects the group flow; any other value selects the single-device flow.
     */
    public String listType;
    /**
     * Nickname of the friend currently targeted, set by shareWithDevice and used in the progress
     * text and result lines.
     */
    public static String currentDeviceName;
    /**
     * Incremented for each written message to give its SharedItem a running number.
     */
    public int messageCount = 0;
    public ProgressDialog progressDialog;
    /**
     * Number of friends when group sharing began; shown beside remainingCount in the progress
     * text.
     */
    public int totalCount;
    /**
     * Counts down from the friend count and is the 1-based position of the current friend: with 3
     * friends it targets index 2, then 1, then 0, and at 0 the summary is shown.
     */
    public int remainingCount;
    public DatabaseHelper database;
    public String groupName;
    /**
     * Receives the events of the Bluetooth service
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            message.getData();
            switch (message.what) {
                // sendMessage posts the bytes it just wrote with what 3 through the service's
                // handler.
                case 3:
                    message.getData();
                    byte[] writeBuffer = (byte[]) message.obj;

                    // construct a string from the buffer
                    String writeMessage = new String(writeBuffer);
                    messageAdapter.notifyDataSetChanged();
                    // Logs the outgoing text as sent by "Me".
                    messages.add(new SharedItem(messageCount++, writeMessage, "Me"));
                    message.getData();
                    // In the group flow a finished write means this friend got the data. The
                    // friend's address is dropped and the next one is started; with remainingCount
                    // 2 the entry at index 1 is removed and shareWithDevice(1) targets index 0.
                    if (listType != null && listType.equalsIgnoreCase("group") && remainingCount != 0) {
                        if (progressDialog != null) progressDialog.dismiss(); // this friend's send is done
                        shareResults.add(currentDeviceName + " - " + "Success");
                        String removeItem = FriendsDao.friendCreatedDates.get(remainingCount - 1);
                        // remove(Object) drops the first entry equal to this address.
                        FriendsDao.friendCreatedDates.remove(removeItem);
                        shareWithDevice(--remainingCount);
                    }
                    break;
                // Sent once a connection is up; its data carries the peer's name under
                // "device_name".
                case 4:
                    // save the connected device's name
                    connectedDeviceName = message.getData().getString
                            ("device_name");
                    Toast.makeText(getApplicationContext(), "Connected to "
                            + connectedDeviceName, Toast.LENGTH_SHORT).show();
                    if (status != null && connectedDeviceName != null && status.equalsIgnoreCase("on")) {
                        // Look up the friend entry of the connected device
                        for (int i = 0; i < FriendsDao.friendDeviceNames.size(); i++) {
                            if (FriendsDao.friendDeviceNames.get(i).equalsIgnoreCase(connectedDeviceName)) {
                                String friendName = FriendsDao.friendDeviceNames.get(i);
                            }
                        }

                        if (listType.equalsIgnoreCase("group")) {
                            // Only the friend this screen connected to gets the account, not a
                            // device that reached the listening service.
                            BluetoothService.ConnectedThread link = bluetoothService.connectedThread;
                            // Sends only when the connected socket's remote address matches the
                            // friend at index remainingCount - 1. Otherwise, or with no friend
                            // left, break leaves the switch without sending.
                            if (remainingCount == 0 || link == null || !link.socket.getRemoteDevice().getAddress()
                                    .equalsIgnoreCase(FriendsDao.friendCreatedDates.get(remainingCount - 1))) {
                                break;
                            }
                            progressDialog = new ProgressDialog(SharingEditActivity.this);
                            // With 3 friends on the first one this reads "3/4", since it shows
                            // totalCount over remainingCount + 1.
                            progressDialog.setMessage("Start Sharing " + AppState.companyName + " with " + connectedDeviceName + " - " + "" + totalCount + "/" + (remainingCount + 1));
                            progressDialog.show();
                            database = DatabaseHelper.getInstance(SharingEditActivity.this);
                            // A missing uuid is created and stored before the send so the receiver
                            // gets one; if that throws, the send goes on with whatever accountUuid
                            // then holds.
                            if (AppState.accountUuid == null) {
                                try {
                                    AppState.accountUuid = AppState.generateUuid();
                                    AccountWriter.updateAccountUuid(database, AppState.accountUuid, AppState.accountId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Payload is the share notification text plus company name, then
                            // username, password and uuid, each on its own line.
                            SharingEditActivity.this.sendMessage(getString(R.string.notification_share) + AppState.companyName + "\n" +
                                    AppState.username + "\n" +
                                    AppState.password + "\n" + AppState.accountUuid);

                            try {
                                // Logged as "send" once sendMessage returns; any exception is
                                // discarded.
                                SharingHistoryDao.insertSharingHistory(database, connectedDeviceName, AppState.companyName, "send");
                            } catch (Exception e) {
                                e.toString();
                            }
                        } else if (connectedDeviceName != null && status.equalsIgnoreCase("on")) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder
                                    (SharingEditActivity.this);
                            alertDialog.setTitle("SHARING!");
                            alertDialog.setMessage("Do you want to share your login credentials for " +
                                    AppState.companyName + " with " + connectedDeviceName + " ?");
                            alertDialog.setCancelable(true);
                            alertDialog.setPositiveButton("Yes", new SharingSendListener(SharingEditActivity.this, connectedDeviceName));
                            alertDialog.setNegativeButton("No", new SharingCancelListener(SharingEditActivity.this));
                            AlertDialog alert = alertDialog.create();
                            alert.show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sets up Bluetooth and starts the first connection before wiring the tabs, so the progress
     * dialog can appear before the layout is fully bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing_edit);

        Context context = getBaseContext();
        messageAdapter = new SharedItemAdapter(messages);
        shareResults = new ArrayList<>();
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle("Bluetooth Sharing");
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            // Leaves the tabs and pager unset when Bluetooth is unsupported.
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            listType = intent.getStringExtra("list_type");
            if (listType != null && listType.equalsIgnoreCase("group")) {
                status = intent.getStringExtra("status");
                groupName = intent.getStringExtra("group_name");
                try {
                    // If this throws, both counts stay 0 and shareWithDevice goes straight to its
                    // empty-list branch.
                    remainingCount = FriendsDao.friendCreatedDates.size();
                    totalCount = FriendsDao.friendCreatedDates.size();
                } catch (Exception e) {
                    e.toString();
                }
                // bluetoothService is still null on first creation, so it is built here before
                // shareWithDevice or connect use it.
                if (!bluetoothAdapter.isEnabled() || bluetoothService == null) {
                    initBluetooth();
                }
                // Starts with the last friend; each success or failure moves one index down.
                shareWithDevice(remainingCount);
            } else {
                String macAddress = intent.getStringExtra("mac_address");
                status = intent.getStringExtra("status");

                if (!bluetoothAdapter.isEnabled() || bluetoothService == null) {
                    initBluetooth();
                }
                // Without a mac_address extra no connection starts and no dialog is shown.
                if (macAddress != null) {
                    BluetoothDevice remoteBluetoothDevice =
                            bluetoothAdapter.getRemoteDevice(macAddress);

                    bluetoothService.connect(remoteBluetoothDevice);
                    // The "start" value makes waitForConnectionResult keep polling until the value
                    // changes.
                    AppState.connectionState = "start";
                    showSharingDialog("start");
                }
            }
        }

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        TabItem tabInfo = findViewById(R.id.tabInfo);
        TabItem tabSources = findViewById(R.id.tabSources);

        viewPager = findViewById(R.id.viewPager);

        FragmentManager fragmentManager = getSupportFragmentManager();

        int tabCount = tabLayout.getTabCount();
        // The pager gets as many pages as the layout declares tabs.
        SharingPagerAdapter adapter = new SharingPagerAdapter(fragmentManager, tabCount, 0);
        viewPager.setAdapter(adapter);

        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 1) {
                    tabLayout.setBackgroundColor(ContextCompat.getColor(SharingEditActivity.this, R.color.colorAccent));
                    getWindow().setStatusBarColor(ContextCompat.getColor(SharingEditActivity.this, R.color.colorAccent));
                } else {
                    tabLayout.setBackgroundColor(ContextCompat.getColor(SharingEditActivity.this, R.color.colorPrimary));
                    getWindow().setStatusBarColor(ContextCompat.getColor(SharingEditActivity.this, R.color.colorPrimaryDark));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);

        // Keeps the selected tab in step when the user swipes pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        if (listType != null && listType.equalsIgnoreCase("group")) {
            // The group flow opens on the second tab.
            tabLayout.getTabAt(1).select();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes every socket of the service under its lock, the same lock sendMessage reads state
        // under. A blocking read or accept on a closed Bluetooth socket throws, which ends those
        // threads; close errors are ignored. Resetting to STATE_NONE lets onResume restart a
        // service that survives.
        BluetoothService service = bluetoothService;
        if (service != null) {
            // Stop all threads of the service
            synchronized (service) {
                if (service.connectThread != null) {
                    try {
                        service.connectThread.socket.close();
                    } catch (IOException e) {
                    }
                    service.connectThread = null;
                }
                if (service.connectedThread != null) {
                    try {
                        service.connectedThread.socket.close();
                    } catch (IOException e) {
                    }
                    service.connectedThread = null;
                }
                if (service.acceptThread != null) {
                    try {
                        service.acceptThread.serverSocket.close();
                    } catch (IOException e) {
                    }
                    service.acceptThread = null;
                }
                service.setState(BluetoothService.STATE_NONE);
            }
        }
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    public final void sendMessage(String message) {

        // Check that we're actually connected before trying anything
        if (bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            // Not connected: only a toast; the dialog is left as it is.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] sendingMsg = message.getBytes();
            // A message of length 0 changes nothing. Otherwise the bytes go straight to the
            // connected thread's stream on the caller's thread, then the success dialog replaces
            // the progress one.
            BluetoothService service = bluetoothService;
            BluetoothService.ConnectedThread connectedThread;
            boolean connected;
            // State and thread are read together under the lock because onDestroy clears the
            // thread fields under that same lock.
            synchronized (service) {
                connected = service.state == BluetoothService.STATE_CONNECTED;
                connectedThread = service.connectedThread;
            }
            if (connected) {
                try {
                    connectedThread.outputStream.write(sendingMsg);
                    // Echoes the bytes to handler with what 3, which records them and, in a group,
                    // advances to the next friend.
                    service.handler.obtainMessage(3, -1, -1, sendingMsg).sendToTarget();
                } catch (IOException e) {
                    // nothing reached the friend: the share failed
                    AppState.connectionState = "connectionFailed";
                    // Sets the failed state first so a waiting waitForConnectionResult sees it on
                    // its next check.
                    sharingDialog.dismiss();
                    showSharingDialog("failed");
                    return;
                }
            }
            sharingDialog.dismiss();
            // Reset out string buffer to zero
            outStringBuffer.setLength(0);
            showSharingDialog("success");
        }
    }

    /**
     * Builds a fresh dialog on each call and stores it in sharingDialog. In a group it shows
     * progress for currentDeviceName and, while friends remain, starts polling a second later.
     * "success" turns it into the summary. In single mode, "start" polls, "failed" offers a retry
     * and any other value reports success.
     */
    public final void showSharingDialog(String status) {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(SharingEditActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sharing_complete_dialog, null);
        Button okButton = (Button) dialogView.findViewById(R.id.ok_btn);
        ImageView titleImage = (ImageView) dialogView.findViewById(R.id.alert_title_img);
        TextView titleHead = (TextView) dialogView.findViewById(R.id.alert_title_head);
        TextView titleMsg = (TextView) dialogView.findViewById(R.id.alert_title_msg);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.loading_circle);

        if (listType.equalsIgnoreCase("group")) {
            titleImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            titleMsg.setText(Html.fromHtml("Searching for Bluetooth device <font color='#e67300'>" + currentDeviceName + "</font> with " + AppState.companyName));
            okButton.setText("cancel");
        }
        if (listType.equalsIgnoreCase("group")) {
            // Polling runs only while a friend is still pending; the final summary call comes with
            // remainingCount 0.
            if (remainingCount != 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitForConnectionResult();
                    }
                }, 1000);
            }
            if (status.equalsIgnoreCase("success")) {
                titleImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                titleHead.setText("Group Sharing Update!");
                titleHead.setVisibility(View.VISIBLE);
                String msgText = " Sharing " + AppState.companyName + " with " + "<font color='#e67300'>" + groupName + " Groups" + "</font>" + "\n\n";
                titleMsg.setText(Html.fromHtml(msgText));
                // Both handler and waitForConnectionResult can add the same "name - Success" line;
                // passing through a HashSet leaves one copy, in the set's iteration order rather
                // than share order.
                HashSet<String> hashSet = new HashSet<String>();
                hashSet.addAll(shareResults);
                shareResults.clear();
                shareResults.addAll(hashSet);
                for (int i = 0; i < shareResults.size(); i++) {
                    titleMsg.append("\n" + shareResults.get(i));
                    titleMsg.append("\n");
                }
                okButton.setText("ok");
            } else if (status.equalsIgnoreCase("start")) {

            }
        } else {
            if (status.equalsIgnoreCase("start")) {
                titleImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                titleMsg.setText("Searching for Bluetooth device please wait...");
                okButton.setText("cancel");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitForConnectionResult();
                    }
                }, 1000);
            } else {
                // Any status other than "start" and "failed" takes the success look.
                boolean connectionFailed = status.equalsIgnoreCase("failed");
                titleImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                titleImage.setBackgroundResource(R.drawable.tick_green);
                if (connectionFailed) {
                    titleImage.setImageDrawable(getResources().getDrawable(R.drawable.wrong_one));
                    titleMsg.setText("Your attempt to share data has failed.");
                    okButton.setText("Try again");
                } else {
                    titleImage.setImageDrawable(getResources().getDrawable(R.drawable.sharing));
                    titleMsg.setText("You have successfully shared your data");
                    okButton.setText("ok");
                }
            }
        }
        alertDialog.setView(dialogView);
        sharingDialog = alertDialog.create();
        sharingDialog.show();
        // Not cancellable, so only the button closes it.
        sharingDialog.setCancelable(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a group the button reopens this activity with no extras. In single mode
                // "failed" retries with the same intent, "start" only closes the dialog, and
                // success goes to MainActivity.
                if (listType.equalsIgnoreCase("group")) {
                    sharingDialog.dismiss();
                    startActivity(new Intent(SharingEditActivity.this, SharingEditActivity.class));
                } else {
                    if (status.equalsIgnoreCase("failed")) {
                        sharingDialog.dismiss();
                        startActivity(getIntent());
                    } else if (status.equalsIgnoreCase("start")) {
                        sharingDialog.dismiss();
                    } else {
                        sharingDialog.dismiss();
                        Intent intent = new Intent(SharingEditActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation opens MainActivity and finishes this screen rather than popping back.
            case android.R.id.home:
                startActivity(new Intent(SharingEditActivity.this, MainActivity.class));
                finish(); // close this activity
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // start() runs only from STATE_NONE, so a connection already under way is not restarted.
        if (bluetoothService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (bluetoothService.getState() == BluetoothService.STATE_NONE) {
                // Start the Bluetooth bluetoothService services
                bluetoothService.start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Also rebuilds the service when Bluetooth is off, replacing any existing instance.
        if (bluetoothAdapter != null && (!bluetoothAdapter.isEnabled() || bluetoothService == null)) {

            // Initialize the BluetoothChatService to perform bluetooth connections
            initBluetooth();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void initBluetooth() {
        // The service reports its events to this activity's handler.
        bluetoothService = new BluetoothService(handler);

        // Initialize the buffer for outgoing messages
        outStringBuffer = new StringBuffer("");
    }

    /**
     * Each call reads AppState.connectionState once; every branch returns or breaks, so the loop
     * never repeats and waiting is done by re-posting through waitAgainLater. "connected" only
     * records a group success, since the send itself is driven by handler. "start" and any unknown
     * value check again a second later, and "connectionFailed" reports the failure.
     */
    public void waitForConnectionResult() {
        while (true) {
            System.out.println(1);
            if (AppState.connectionState.equalsIgnoreCase("connected")) {
                String statusResult = AppState.connectionState;
                if (listType != null && listType.equalsIgnoreCase("group") && remainingCount != 0) {
                    shareResults.add(currentDeviceName + " - " + "Success");
                }
                return;
            } else if (AppState.connectionState.equalsIgnoreCase("start")) {
                waitAgainLater();
                return;
            } else if (AppState.connectionState.equalsIgnoreCase("connectionFailed")) {
                showSharingDialog("failed");
                // Only a single-device share, or a group with no friend left, leaves the loop to
                // show the failure.
                if (!(listType != null && listType.equalsIgnoreCase("group") && remainingCount != 0)) {
                    break;
                }
                shareResults.add(currentDeviceName + " - " + "Failed");
                try {
                    database = DatabaseHelper.getInstance(this);
                    SharingHistoryDao.insertSharingHistory(database, currentDeviceName, AppState.companyName, "failed");
                } catch (Exception e) {
                    Logger.logError("insert history exception", e);
                }
                // Drops the failed friend's address and continues with the next index, just as a
                // success does.
                String removeItem = FriendsDao.friendCreatedDates.get(remainingCount - 1);
                FriendsDao.friendCreatedDates.remove(removeItem);
                --remainingCount;
                shareWithDevice(remainingCount);
                // shareWithDevice goes on with the next friend, or the summary, itself
                return;
            } else {
                String statusResult = AppState.connectionState;
                waitAgainLater();
                return;
            }
        }
        // Reached only by the break: a single-device share closes the failure dialog just shown
        // and shows another, while a group with no friend left keeps it and adds a second.
        if (!(listType != null && listType.equalsIgnoreCase("group")) || remainingCount != 0) {
            sharingDialog.dismiss();
        }
        String statusResult = AppState.connectionState;
        showSharingDialog("failed");
    }

    /**
     * Checks the connection again a second later; the UI thread is never held while a friend's
     * phone answers.
     */
    public void waitAgainLater() {
        // new Handler() binds to the calling thread's Looper, here the main thread, so the
        // re-check runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waitForConnectionResult();
            }
        }, 1000);
    }

    /**
     * deviceIndex is 1-based: nickname and address come from index deviceIndex - 1 of two parallel
     * lists, so with two friends, deviceIndex 2 reads entry 1. Addresses are only dropped from the
     * end of friendCreatedDates and friendNickNames is not shortened here, so their positions keep
     * matching. An empty list shows the group summary after a second, or a toast outside a group.
     */
    public void shareWithDevice(int deviceIndex) {
        if (FriendsDao.friendCreatedDates.size() > 0) {
            currentDeviceName = FriendsDao.friendNickNames.get(deviceIndex - 1);
            String macAddress = FriendsDao.friendCreatedDates.get(deviceIndex - 1);
            BluetoothDevice remoteBluetoothDevice =
                    bluetoothAdapter.getRemoteDevice(FriendsDao.friendCreatedDates.get(deviceIndex - 1));
            bluetoothService.connect(remoteBluetoothDevice);
            AppState.connectionState = "start";
            showSharingDialog("start");
        } else {
            if (listType != null && listType.equalsIgnoreCase("group")) {
                int time = 1000;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSharingDialog("success");
                    }
                }, time);
            } else {
                Toast.makeText(this, "Sharing Successfully!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
