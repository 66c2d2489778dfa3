/*
 * On click, shows a dialog offering the system Bluetooth settings or Cancel, and at once replaces
 * the activity's stateHelper with a new BluetoothService, which is started if its state reads 0.
 * Cancel works on whichever stateHelper the activity holds when it is pressed. Under a lock on
 * that object it closes the connected and accepting sockets and clears both thread references. It
 * then sets the state to 0 and resets the helper, and finally drops the activity's reference to
 * it.
 */
package app.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.WelcomeStashActivity;
import bluetooth.BluetoothService;

import java.io.IOException;

public class BluetoothPairingListener implements View.OnClickListener {
    public final WelcomeStashActivity activity;

    public BluetoothPairingListener(WelcomeStashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final int currentPosition = WelcomeStashActivity.FIRST_PAGE_INDEX;

        new AlertDialog.Builder(activity)
                .setTitle("Bluetooth pairing...")
                .setMessage(R.string.advertise_msg_manual)
                .setPositiveButton("Bluetooth Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

                        // The intent is started from the base context rather than the activity,
                        // and Android needs this flag to start an activity from a non-activity
                        // context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getBaseContext().startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        synchronized (activity.stateHelper) {

                            if (activity.stateHelper.connectedThread != null) {
                                try {
                                    activity.stateHelper.connectedThread.socket.close();
                                } catch (IOException e) {
                                }
                                // Cleared after closing so a later pass skips the closed socket;
                                // close errors are ignored.
                                activity.stateHelper.connectedThread = null;
                            }

                            if (activity.stateHelper.acceptThread != null) {
                                activity.stateHelper.acceptThread.toString();
                                try {
                                    activity.stateHelper.acceptThread.serverSocket.close();
                                } catch (IOException e) {
                                }
                                activity.stateHelper.acceptThread = null;
                            }
                            activity.stateHelper.state = 0;
                            activity.stateHelper.reset();
                        }
                        // Done outside the lock, once the helper has been reset.
                        activity.stateHelper = null;
                        dialog.cancel();
                    }
                })
                .show();

        // show() does not block, so this runs as soon as the dialog appears, before either button
        // is pressed.
        activity.stateHelper = new BluetoothService(new Handler());
        // Start the service
        if (activity.stateHelper != null && activity.stateHelper.getState() == 0) {
            activity.stateHelper.start();
        }
    }

}
