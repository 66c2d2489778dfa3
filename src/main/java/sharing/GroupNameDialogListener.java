/*
 * Handles Submit in the group-name dialog: stores a new group_category row, then offers the user's
 * friends as group members. Only paired Bluetooth devices whose address is among the stored
 * friends are listed. The shared AppState device lists and the fragment's checkedMembers are reset
 * first, so the member dialog starts from an empty pick. Its Submit, Cancel and Clear buttons go
 * to ConfirmClickListener, DismissDialogListenerAlt and ClearChoicesListener.
 */
package sharing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.nfc.AppState;
import androidx.fragment.app.FragmentActivity;

/**
 * First dialog: Ask user to enter group name
 */
public class GroupNameDialogListener implements DialogInterface.OnClickListener {
    public final GroupSharingFragment fragment;
    public final EditText nameInput;

    public GroupNameDialogListener(GroupSharingFragment fragment, EditText nameInput) {
        this.fragment = fragment;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        String name =nameInput.getText().toString();
        // An empty name returns with no row stored and no member dialog shown.
        if (name.isEmpty()) return;
       fragment.database = DatabaseHelper.getInstance(fragment.getActivity());

        // Insert category Item to Sqlite
        DatabaseHelper database = fragment.database;
        // First letter is upper cased; an empty name has returned above, before anything is inserted.
        String groupName = name.substring(0, 1).toUpperCase() + name.substring(1);

        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        // Both time columns get the same Date.toString text at creation.
        values.put("created_at", new Date().toString());
        values.put("update_at", new Date().toString());
        database.insert("group_category", values);
        FragmentActivity activity = fragment.getActivity();
        BluetoothAdapter previousAdapter = AppState.bluetoothAdapter;

        AppState.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // All three AppState lists start empty, so devices from an earlier group are not listed
        // again.
        AppState.pendingDeviceNames = new ArrayList<>();
        AppState.deviceNames = new ArrayList<>();
        AppState.deviceAddresses =new ArrayList<>();
        // Members checked in an earlier dialog do not carry over into this one.
        fragment.checkedMembers.clear();

        AppState.databaseHelper=DatabaseHelper.getInstance(activity);
        FriendsDao.queryFriends(AppState.databaseHelper);

        FriendsDao.loadFriends(AppState.databaseHelper);
        Set<BluetoothDevice> pairedDevices = AppState.bluetoothAdapter.getBondedDevices();
        FriendsDao.loadFriends(AppState.databaseHelper);

        // The bonded devices that are friends are offered as the group's members.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // The reverse of FriendsDeviceFragment: here only devices that are already friends
                // are kept.
                if (FriendsDao.friendBluetoothAddresses.contains(device.getAddress())) {
                    AppState.deviceNames.add(device.getName());
                    AppState.deviceAddresses.add(device.getAddress());
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("test");
        // Entry m of both arrays is the same device; ConfirmClickListener receives the addresses
        // in this order.
        String[] groupMembers =new String[AppState.deviceNames.size()];
        String[] groupAddresses =new String[AppState.deviceAddresses.size()];
        for(int m=0;m<AppState.deviceNames.size();m++){
            groupMembers[m] = AppState.deviceNames.get(m);
            groupAddresses[m] = AppState.deviceAddresses.get(m);
        }

        // multi-choice list of the devices, not cancelable, with Submit / Cancel / Clear buttons
        builder.setMultiChoiceItems(groupMembers, null, new MultiChoiceListener(fragment));
        // Back and outside taps do not close the dialog; one of its three buttons must be used.
        builder.setCancelable(false);
        builder.setPositiveButton("Submit", new ConfirmClickListener(fragment,groupAddresses));
        builder.setNegativeButton("Cancel", new DismissDialogListenerAlt(fragment));
        builder.setNeutralButton("Clear", new ClearChoicesListener(fragment));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
