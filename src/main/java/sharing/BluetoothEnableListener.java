/*
 * Dialog button handler that, only when the Bluetooth adapter is off, asks it to turn on, shows a
 * wait dialog if the main activity is marked foreground, and restarts advertising when the
 * advertising switch is already ticked.
 */
package sharing;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.gallevik.stashpass.activity.MainActivity;

import app.nfc.AppState;

/**
 * Listens to enables bluetooth when user clicks on turn on bluetooth
 */

public class BluetoothEnableListener implements DialogInterface.OnClickListener{
    public final SettingsFragment settings;

    public BluetoothEnableListener(SettingsFragment settings)
    {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        if (!AppState.bluetoothAdapter.isEnabled())
        {
            AppState.bluetoothAdapter.enable();

            // When the foreground flag is false it is only set to true and no wait dialog appears;
            // otherwise pendingAction and the progress dialog are stored on SettingsFragment's
            // shared static fields.
            if (!MainActivity.isForeground)
            {
                MainActivity.isForeground = true;
            }
            else
            {
                SettingsFragment.pendingAction = "pressed";
                SettingsFragment.progressDialog = new ProgressDialog(settings.getActivity());
                SettingsFragment.progressDialog.setMessage("Turning on Bluetooth. Please Wait!"); // Setting Message
                SettingsFragment.progressDialog.show();

            }
            if (SettingsFragment.advertisingSwitch.isChecked())
            {
                SettingsFragment.advertisingSwitch.setChecked(true);
                // startAdvertising is skipped when the fragment has no controller, but the
                // preference is still set to true.
                if (settings.advertiser != null) settings.advertiser.startAdvertising();
                settings.prefs.setAdvertising(true);
            }

        }
    }
}
