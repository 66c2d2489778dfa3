/*
 * Waits for an NFC tag tap started from a notification. onCreate cancels the notification whose ID
 * came in the intent and shows a tap prompt; onResume puts the adapter into reader mode, and each
 * discovered tag builds a DeviceDataTask that is executed only when it has a tag and channel,
 * which also closes the prompt. The task's result comes back as a local broadcast that
 * DataReceiver handles while the activity is started: success finishes it, while a NAK or any
 * other failure shows the prompt again.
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
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.nfc.DeviceDataTask;

import com.gallevik.stashpass.R;

public class NotificationActivity extends AppCompatActivity {

    public DataReceiver dataReceiver;
    public IntentFilter resultFilter;
    public NfcAdapter nfcAdapter;
    public Dialog tapDialog;
    public static final int initialTagState = 0;
    public DeviceDataTask nfcTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With no ID extra the default of -1 is passed to cancel.
        manager.cancel(getIntent().getIntExtra("NOTIFICATION_ID_REQUEST", -1));

        // Null on devices without NFC, in which case onResume skips reader mode and the prompt
        // stays open.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Must match the action DeviceDataTask broadcasts; DataReceiver checks the same string.
        resultFilter = new IntentFilter("DeviceDataTask.Notification");
        dataReceiver = new DataReceiver();
        showTapDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // NFC
        if (nfcAdapter != null) {
            // Reader mode polls NFC-A tags only and skips the NDEF check, so this callback
            // receives the raw tag.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    DeviceDataTask.vibrate2(NotificationActivity.this);
                    nfcTask = new DeviceDataTask(NotificationActivity.this, tag, (byte) 82, 3, null, null);
                    // When the task could not get a tag or channel, nothing runs and the prompt
                    // stays up for another tap.
                    if (nfcTask.tag != null && nfcTask.channel != null) {
                        nfcTask.execute();
                        tapDialog.cancel();
                    }

                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /*
     * Register the Notification result receiver. */
    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means results are delivered only
        // while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, resultFilter);
        super.onStart();
    }

    /*
     * Unregister the receiver. */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        super.onStop();
    }

    /*
     * Show a dialog asking the user to tap the tag. */
    public final void showTapDialog() {
        // Each call builds a new dialog and overwrites tapDialog, so a later tag cancels only the
        // latest prompt.
        tapDialog = new Dialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please tap tag!");
        tapDialog = builder.create();
        tapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override

            public void onCancel(DialogInterface dialog) {
            }
        });
        tapDialog.show();
    }

    /*
     * Broadcast receiver for the local broadcast from DeviceDataTask. */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (action.equals("DeviceDataTask.Notification")) {

                DeviceDataTask.vibrate2(NotificationActivity.this);

                // Success is checked before NAK; a broadcast with neither extra counts as a plain
                // failure and reopens the prompt.
                if (data.getBooleanExtra("DeviceDataTask.Success", false)) {
                    Toast.makeText(NotificationActivity.this, "Tap successful!", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (data.getBooleanExtra("DeviceDataTask.NAK", false)) {
                    Toast.makeText(NotificationActivity.this, "Tag error!  Try again.", Toast.LENGTH_SHORT).show();
                    showTapDialog();
                } else {
                    Toast.makeText(NotificationActivity.this, "Tap failed!  Try again.", Toast.LENGTH_SHORT).show();
                    showTapDialog();
                }
            }
        }
    }
}
