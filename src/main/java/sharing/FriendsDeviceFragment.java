/*
 * Screen for adding friends by Bluetooth device. onViewCreated loads the stored friends and fills
 * the static deviceNames and deviceAddresses with the paired devices that are not friends yet. The
 * add-friends menu item then opens a two-choice dialog, handled by DeviceChoiceListener, which
 * reads and rebuilds those same lists. onStop cancels any discovery on the adapter stored in
 * onViewCreated.
 */
package sharing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gallevik.stashpass.R;

import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.nfc.AppState;

public class FriendsDeviceFragment extends Fragment {
    /**
     * Static lists shared with DeviceChoiceListener, which replaces them; entry i of each belongs
     * to the same device.
     */
    public static  List<String> deviceNames;
    public static  List<String> deviceAddresses;
    public BluetoothAdapter bluetoothAdapter;
    public DatabaseHelper database; // friends database helper
    /**
     * Searching friends fragment options menu look up.
     */

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.submit_add_friends) {
            // List the possible choices
            BluetoothAdapter adapter = AppState.bluetoothAdapter;
            // DeviceChoiceListener matches the first entry by its text, so a change here must be
            // made there too.
            final String[] choices = new String[2];
            choices[0] = "Already Pairing Device";
            choices[1] = ("Scan New Device");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_multilist);
            builder.setTitle("Find Friends Device");
            DeviceChoiceListener choiceListener = new DeviceChoiceListener(this, choices);
            builder.setItems(choices, choiceListener);
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
        // True is returned for every item, including ones this fragment does not handle, so the
        // event is treated as consumed.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is only set in onViewCreated, so it can still be null here.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater mi) {
        mi.inflate(R.menu.menu_add_friends, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setHasOptionsMenu(true) is called before inflating so the menu is created.
        setHasOptionsMenu(true); // indicate have menu
        return inflater.inflate(R.layout.fragment_friends_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getActivity().setTitle("Friends List ");
        // Result code 0 is Activity.RESULT_CANCELED.
        getActivity().setResult(0);
        // The paired devices that are not friends yet are offered by "Already Pairing Device".
        FriendsDao.loadFriends(database = DatabaseHelper.getInstance(getActivity()));
        // Fresh lists are built each time the view is created, so devices that became friends
        // meanwhile drop out.
        deviceNames = new ArrayList<>();
        deviceAddresses = new ArrayList<>();
        for (BluetoothDevice device : (bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()).getBondedDevices()) {
            if (!FriendsDao.friendBluetoothAddresses.contains(device.getAddress())) {
                deviceNames.add(device.getName());
                deviceAddresses.add(device.getAddress());
            }
        }
    }
}
