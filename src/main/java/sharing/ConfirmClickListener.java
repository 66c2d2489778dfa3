/*
 * Handles the OK button of the member selection dialog by writing one group_list row per checked
 * list index, each with creation and update timestamps. A checked index is turned into a Bluetooth
 * address, and that address into a friend id, before insertion. The device list is then shown and
 * groups reloaded.
 */
package sharing;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.gallevik.stashpass.activity.SplashActivity;

import java.util.Date;

import app.data.FriendsDao;
import app.data.GroupCategoryDao;
import app.nfc.AppState;

/**
 * Listens to ok of the group selection dialog
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final GroupSharingFragment fragment;

    public ConfirmClickListener(GroupSharingFragment groupSharingFragment, String[] groupAddresses)
    {
        this.fragment = groupSharingFragment;

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Each checked device becomes a member of the group added last.
        int code = SplashActivity.defaultCode;
        // With nothing checked no query or insert runs, but the list is still shown and groups
        // reloaded below.
        if (fragment.checkedMembers.size() > 0)
        {
            Cursor cursor = fragment.database.query("group_category", GroupCategoryDao.groupColumns, null, null, "_id");
            // Rows come back ordered by _id, so the last row holds the highest group id.
            cursor.moveToLast();
            int groupId = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            for (int i = 0; i < fragment.checkedMembers.size(); i++) {
                String address = AppState.deviceAddresses.get(fragment.checkedMembers.get(i));
                ContentValues values = new ContentValues();
                values.put("group_id", groupId);
                // friendIds and friendBluetoothAddresses are parallel lists: the address's
                // position in one picks the id at the same position in the other.
                values.put("friends_id", FriendsDao.friendIds.get(FriendsDao.friendBluetoothAddresses.indexOf(address)));
                values.put("created_at", new Date().toString());
                values.put("update_at", new Date().toString());
                fragment.database.insert("group_list", values);
            }
        }
        fragment.deviceList.setVisibility(View.VISIBLE);
        fragment.loadGroups();
    }
}
