/*
 * Acts on the pick from the two-choice "Find Friends Device" dialog built by
 * FriendsDeviceFragment. The first choice opens a list of paired devices that are not friends yet,
 * read from FriendsDeviceFragment's static name and address lists. Picking a device stores it as a
 * friend and rebuilds those lists, so the new friend is not offered again. Any other choice starts
 * MainActivity.
 */
package sharing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import java.util.ArrayList;
import java.util.Set;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.nfc.AppState;

/**
 * Handles the choice made in the "Find Friends Device" dialog.
 */
public class DeviceChoiceListener implements DialogInterface.OnClickListener {
    public final FriendsDeviceFragment fragment;
    public final String[] choices;

    public DeviceChoiceListener(FriendsDeviceFragment fragment, String[] choices) {
        this.fragment = fragment;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, final int which) {
        // whichever one we selected
        final String choice = choices[which];// just put this choice in a toast
        Toast.makeText(fragment.getActivity(), choice, Toast.LENGTH_LONG).show();
        // The text must match choices[0] as set in FriendsDeviceFragment; the case is ignored.
        if (choice.equalsIgnoreCase("Already Pairing Device")){
            // Both arrays are sized from deviceNames, so name i and address i describe the same
            // device.
            CharSequence[] items = FriendsDeviceFragment.deviceNames.toArray(new CharSequence[FriendsDeviceFragment.deviceNames.size()]);
            CharSequence[] addresses =  FriendsDeviceFragment.deviceAddresses.toArray(new CharSequence[FriendsDeviceFragment.deviceNames.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme_multilist);
            builder.setTitle("Paired Device List");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    String item = String.valueOf(items[i]);
                    String address = String.valueOf(addresses[i]);

                    // Insert Item to Sqlite
                    FriendsDao.insertFriend(fragment.database,item,address);
                    // New lists replace the old ones, so the items and addresses arrays shown in
                    // this dialog stay as they were.
                    FriendsDeviceFragment.deviceNames = new ArrayList<>();
                    FriendsDeviceFragment.deviceAddresses = new ArrayList<>();
                    Set<BluetoothDevice> bondedDevices = (fragment.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter())
                            .getBondedDevices();
                    // Friends are reloaded after the insert, so the device just added is in
                    // friendBluetoothAddresses and is left out below. With paired A and B and no
                    // friends, picking A leaves the lists holding B only.
                    FriendsDao.loadFriends(fragment.database = DatabaseHelper.getInstance(fragment.getActivity()));
                    // The bonded devices that are not friends yet are listed for the next choice.
                    if (bondedDevices.size() > 0) {
                        BluetoothAdapter adapter = AppState.bluetoothAdapter;
                        for (BluetoothDevice device : bondedDevices) {
                            if (!FriendsDao.friendBluetoothAddresses.contains(device.getAddress())) {
                                FriendsDeviceFragment.deviceNames.add(device.getName());
                                FriendsDeviceFragment.deviceAddresses.add(device.getAddress());
                            }
                        }
                    }
                    dialog.dismiss();
                }}).show(); // show listbox dialog
        }else {
            // "Scan New Device" ends here and opens MainActivity.
            Intent moveToFragment = new Intent(fragment.getActivity(), MainActivity.class);
            fragment.startActivity(moveToFragment);

        }
    }
}
