package sharing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import state.AppState;
import ui.ActivityContext;

/**
 * First dialog: Ask user to enter group name
 */
public class GroupNameDialogListener implements DialogInterface.OnClickListener {
    /**
     * Fragment whose database and dialogs this listener uses.
     */
    public final GroupSharingFragment fragment;
    public final EditText nameInput;

    public GroupNameDialogListener(GroupSharingFragment fragment, EditText nameInput) {
        this.fragment = fragment;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        String name =nameInput.getText().toString();
       fragment.database = DatabaseHelper.getInstance(fragment.g());

        // Insert category Item to Sqlite
        DatabaseHelper database = fragment.database;
        // First letter is upper cased; an empty name throws here, before anything is inserted.
        String groupName = name.substring(0, 1).toUpperCase() + name.substring(1);

        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        values.put("created_at", new Date().toString());
        values.put("update_at", new Date().toString());
        database.insertRow("group_category", values);
        ActivityContext activity = fragment.g();
        BluetoothAdapter previousAdapter = AppState.bluetoothAdapter;

        AppState.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Device lists are cleared before friends are loaded into them.
        AppState.pendingDeviceNames = new ArrayList<>();
        AppState.deviceNames = new ArrayList<>();
        AppState.deviceAddresses =new ArrayList<>();

        AppState.databaseHelper=DatabaseHelper.getInstance(activity);
        FriendsDao.queryFriends(AppState.databaseHelper);

        FriendsDao.loadFriends(AppState.databaseHelper);
        Set<BluetoothDevice> pairedDevices = AppState.bluetoothAdapter.getBondedDevices();
        FriendsDao.loadFriends(AppState.databaseHelper);

        // Any bonded device ends this click with an exception, so the dialog below is built only
        // when none are bonded.
        if (pairedDevices.size() > 0) {
            throw null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.g());
        builder.a.d = "test";
        String[] groupMembers =new String[AppState.deviceNames.size()];
        String[] groupAddresses =new String[AppState.deviceAddresses.size()];
        // Names and addresses share the index, so the address list must be at least as long.
        for(int m=0;m<AppState.deviceNames.size();m++){
            groupMembers[m] = AppState.deviceNames.get(m);
            groupAddresses[m] = AppState.deviceAddresses.get(m);
        }

        // multi-choice list of the devices, not cancelable, with Submit / Cancel / Clear buttons
        AlertController.AlertParams params = builder.a;
        params.o = groupMembers;
        params.w = new MultiChoiceListener(fragment);
        params.s = null;
        params.t = true;
        params.m = false;
        params.g = "Submit";
        params.h = new ConfirmClickListener(fragment,groupAddresses);
        params.i = "Cancel";
        params.j = new DismissDialogListenerAlt(fragment);
        params.k = "Clear";
        params.l = new ThrowingClickListener(fragment);
        AlertDialog dialog = builder.a();
        dialog.show();
    }
}
