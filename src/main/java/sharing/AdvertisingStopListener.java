/*
 * Dialog button handler that unticks the shared advertising switch and, when the controller
 * reports advertising, stops it, clears the static flag and saves the off state in preferences
 * before cancelling the dialog.
 */
package sharing;

import android.content.DialogInterface;

import app.ble.BleController;

/**
 * Turns the advertising switch off, stops bluetooth advertising and closes the dialog
 */
public class AdvertisingStopListener implements DialogInterface.OnClickListener  {
    public final SettingsFragment settings;

    public AdvertisingStopListener(SettingsFragment settings)
    {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        SettingsFragment.advertisingSwitch.setChecked(false);
        if (BleController.isAdvertising())
        {
            BleController advertiser = settings.advertiser;
            try
            {
                advertiser.advertiser.stopAdvertising(advertiser.advertiseCallback);
                // The static flag is cleared only when stopAdvertising returns normally; the
                // preference below is saved even when it threw.
                BleController.advertising = false;
            }
            catch (IllegalStateException e)
            {
                // thrown when Bluetooth is already off
            }
            settings.prefs.setAdvertising(false);
        }
        dialogInterface.cancel();
    }

}
