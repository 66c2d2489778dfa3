/*
 * Lists the group categories stored in the database and lets the user view, send to, add and
 * delete groups through dialogs. onViewCreated obtains the DatabaseHelper and list view, then
 * loadGroups fills the static groupIds and groupNames lists in GroupCategoryDao and binds the
 * names to the list. A tap reads the group's members from group_list, looks each one up in
 * friends, and shows their names with a Send button that opens SharingEditActivity. A long press
 * offers to delete the group, then reloads or hides the list. The tap and long-press handlers map
 * a list position to a group through those shared static lists, so the lists must match what the
 * adapter shows.
 */
package sharing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.data.GroupCategoryDao;
import app.data.GroupMemberTable;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.SharingEditActivity;
import com.gallevik.stashpass.activity.SplashActivity;

import java.util.ArrayList;
import java.util.Objects;

public class GroupSharingFragment extends Fragment {

    public ArrayList<Integer> checkedMembers = new ArrayList<>();

    public ListView deviceList;
    public DatabaseHelper database;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the submit_add_friends item opens the name prompt, but the method returns true for
        // every item, so each one counts as handled.
        if (item.getItemId() == R.id.submit_add_friends) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set up the input
            final EditText input = new EditText(getActivity());
            builder.setTitle("Enter Group Name");
            builder.setView(input);


            // Set up the buttons
            GroupNameDialogListener addListener = new GroupNameDialogListener(this, input);

            builder.setPositiveButton("Add", addListener);
            DismissClickListener dismissListener = new DismissClickListener(this);

            builder.setNegativeButton("Cancel", dismissListener);
            builder.show();
        }

        return true;
    }

    @Override
    public void onResume(){
        int ERROR_CODE = SplashActivity.defaultCode;

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        int ERROR_CODE = SplashActivity.defaultCode;

    }

    /**
     * Needs database and deviceList to be set already, as onViewCreated does. Both static lists
     * are replaced, then filled in cursor order, so index i in groupIds and groupNames is the same
     * row. For rows (_id 7, Work) and (_id 3, Family) they become ["7","3"] and ["Work","Family"].
     * The adapter shows groupNames, so a tap at position 1 resolves to id "3".
     */
    public final void loadGroups(){
        DatabaseHelper db = this.database;
        GroupCategoryDao.groupIds = new ArrayList<>();
        GroupCategoryDao.groupNames = new ArrayList<>();

            Cursor cursor = db.query("group_category", GroupCategoryDao.groupColumns, null, null, "group_name");

            while (cursor.moveToNext()) {
                Integer grp_id = cursor.getInt(cursor.getColumnIndex("_id"));
                String grp_name = cursor.getString(cursor.getColumnIndex("group_name"));

                // Ids are stored as strings, and the click handlers parse them back with
                // Integer.valueOf or parseInt.
                GroupCategoryDao.groupIds.add(String.valueOf(grp_id));
                GroupCategoryDao.groupNames.add(grp_name);

            }
            cursor.close();

            ArrayAdapter catAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.group_category_item, GroupCategoryDao.groupNames);
            deviceList.setAdapter(catAdapter);
            // The handlers are attached again on every reload; they read the static lists at click
            // time, so they see the latest data.
            deviceList.setOnItemClickListener(itemClickListener);
            deviceList.setOnItemLongClickListener(itemLongClickListener);


    }

    /**
     * Builds the member list for the tapped group in two steps: group_list gives the friend ids
     * for that group, then each id is looked up in friends to collect its device name and
     * Bluetooth address. The names are shown as items in a dialog titled with the group name.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            int ERROR_CODE = SplashActivity.defaultCode;
            String group_id =  GroupCategoryDao.groupIds.get(position);

            FriendsDao.friendNickNames = new ArrayList<>();
            FriendsDao.friendCreatedDates = new ArrayList<>();

            DatabaseHelper db = database;
            Integer grp_id = Integer.valueOf(GroupCategoryDao.groupIds.get(position));

            GroupMemberTable.groupFriendIds = new ArrayList<>();

            String[] groupFriendColumns = GroupMemberTable.groupFriendColumns;
            Cursor countCursor = db.query("group_list", groupFriendColumns, null, null, null);

            // selectedGroupId receives the row count of group_list across all groups, not an id;
            // here it only sizes groupFriendsIds.
            GroupMemberTable.selectedGroupId = countCursor.getCount();
            countCursor.toString();

            countCursor = db.query("group_list", groupFriendColumns, null, null, null);

            String[] groupFriendsIds = new String[GroupMemberTable.selectedGroupId];

            // Filters on the tapped group's id, so only that group's friend ids end up in
            // groupFriendIds.
            Cursor memberCursor = db.query("group_list", groupFriendColumns, "group_id = ?", new String[]{String.valueOf(grp_id)}, "friends_id");
            while (memberCursor.moveToNext()) {
                Integer friend_id = memberCursor.getInt(memberCursor.getColumnIndex("friends_id"));

                GroupMemberTable.groupFriendIds.add(friend_id);
            }
            memberCursor.close();

            for (int i = 0; GroupMemberTable.groupFriendIds.size() > i; i++) {
                DatabaseHelper db1 = database;
                String friendId = String.valueOf(GroupMemberTable.groupFriendIds.get(i));

                String[] friendsColumns = FriendsDao.friendsColumns;
                // One query per member id: a friend id with no row adds nothing, and each row
                // found adds to both lists together.
                Cursor friendCursor = db1.query("friends", friendsColumns, "_id = ?", new String[]{friendId}, "friends_device_name");

                while (friendCursor.moveToNext()) {
                    String bt_name = friendCursor.getString(friendCursor.getColumnIndex("friends_device_name"));
                    String addrs = friendCursor.getString(friendCursor.getColumnIndex("bluetooth_address"));

                    FriendsDao.friendNickNames.add(bt_name);
                    // The list named friendCreatedDates receives the bluetooth_address column.
                    FriendsDao.friendCreatedDates.add(addrs);
                    Objects.toString(FriendsDao.friendNickNames);
                }
                friendCursor.close();

            }

            // Copying names by index assumes each member id produced exactly one friends row, so
            // that friendNickNames is as long as groupFriendIds.
            int arraySize = GroupMemberTable.groupFriendIds.size();
            CharSequence list_members[] = new CharSequence[arraySize];
            for (int i = 0; i < arraySize; ++i) {
                list_members[i] = FriendsDao.friendNickNames.get(i);
            }
            int ERROR_CODE1 = SplashActivity.defaultCode;
            int size = FriendsDao.friendNickNames.size();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(GroupCategoryDao.groupNames.get(position));

            // Send opens SharingEditActivity in group mode. The group name is read from groupNames
            // when the button is pressed, at the position captured from the tap.
            DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Context context = getActivity();
                    Class<?> targetActivity = SharingEditActivity.class;
                    Intent goToNextActivity = new Intent(context, targetActivity);
                    goToNextActivity.putExtra("status", "on");
                    goToNextActivity.putExtra("list_type", "group");
                    goToNextActivity.putExtra("group_name", GroupCategoryDao.groupNames.get(position));

                    startActivity(goToNextActivity);
                }
            };
            builder.setPositiveButton("Send", sendListener);


            DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            };

            // A null listener still closes the dialog, because AlertDialog buttons dismiss it by
            // default.
            builder.setNegativeButton("Cancel", null);
            // Tapping a member name only closes the dialog, through dismissListener.
            builder.setItems(list_members, dismissListener);


            builder.show();
        }
    };

    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            AlertDialog mAlertDialog = new AlertDialog.Builder(
                    getActivity()).create(); // initialize alert dialog
            mAlertDialog.setTitle(GroupCategoryDao.groupNames.get(position));
            mAlertDialog.setMessage("Do you want to Delete this Group?");

            DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final DatabaseHelper database = GroupSharingFragment.this.database;
                    // The id is read before loadGroups replaces the static lists, so position
                    // still points at the long-pressed row.
                    int group_id = Integer.parseInt(GroupCategoryDao.groupIds.get(position));

                    // The group's member rows are deleted first, then its category row. Each
                    // delete has its own catch, so a failure in the first does not stop the
                    // second, and exceptions are not reported.
                    try {
                        database.delete("group_list", "group_id = ?", new String[]{String.valueOf(group_id)});
                    } catch (Exception e) {
                        e.toString();
                    }

                    DatabaseHelper database1 = GroupSharingFragment.this.database;
                    int group_id1 = Integer.parseInt(GroupCategoryDao.groupIds.get(position));

                    try {
                        database1.delete("group_category", "_id = ?", new String[]{String.valueOf(group_id1)});
                    } catch (Exception e) {
                        e.toString();
                    }

                    // Refreshes groupCount after the deletes. A nonzero count reloads the list;
                    // zero hides it without rebuilding the adapter.
                    GroupCategoryDao.queryGroupCategories(GroupSharingFragment.this.database);
                    if (GroupCategoryDao.groupCount > 0) {
                        deviceList.setVisibility(View.VISIBLE);
                        loadGroups();
                    } else {
                        deviceList.setVisibility(View.GONE);
                    }

                    dialog.dismiss();
                }
            };
            mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                    yesButtonListener);

            DialogInterface.OnClickListener dissmissBtnClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            };

            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "NO", dissmissBtnClickListener);

            mAlertDialog.show();

            // Returning true consumes the long press, so the ordinary click does not also fire.
            return true;
        }

    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_add_friends, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This turns on the options menu for this fragment, so onCreateOptionsMenu inflates
        // menu_add_friends and onOptionsItemSelected receives its item taps.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_group_sharing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // database and deviceList are set here, before loadGroups runs, because loadGroups and the
        // click handlers all use them.
        database = DatabaseHelper.getInstance(getActivity());

        deviceList = view.findViewById(R.id.common_device);
        GroupCategoryDao.queryGroupCategories(database);
        // With no groups, loadGroups is skipped and the list keeps the visibility set by the
        // layout.
        if (GroupCategoryDao.groupCount > 0) {
            deviceList.setVisibility(View.VISIBLE);
            loadGroups();
        }
    }
}
