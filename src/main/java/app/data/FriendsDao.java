/*
 * Persists nearby devices in the "friends" table, keyed by device name and bluetooth address.
 * insertFriend writes each row with an empty nickname and identical timestamps. loadFriends reads
 * every row into static parallel lists, where index i of each list refers to the same row. The
 * timestamp column here is "update_at", so friendsColumns must keep that spelling.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class FriendsDao {
    /**
     * Every column read by name in loadFriends has to appear here.
     */
    public static final String[] friendsColumns;
    /**
     * friendDeviceNames, friendBluetoothAddresses and friendIds stay index-aligned because
     * loadFriends appends one entry to each list per row.
     */
    public static ArrayList<String> friendDeviceNames;
    public static ArrayList<String> friendBluetoothAddresses;
    public static ArrayList<String> friendIds;
    public static ArrayList<String> friendNickNames;
    public static ArrayList<String> friendCreatedDates;

    static {
        friendsColumns = new String[]{"_id", "friends_device_name", "friends_nick_name", "bluetooth_address", "created_at", "update_at"};
    }

    public FriendsDao() {
        super();
    }

    /**
     * Runs the query twice; the first cursor is only counted, then closed. The caller owns the
     * returned one.
     */
    public static Cursor queryFriends(DatabaseHelper databaseHelper) {
        Cursor cursor = databaseHelper.query("friends", FriendsDao.friendsColumns, null, null, null);
        cursor.getCount();
        cursor.close();
        return databaseHelper.query("friends", FriendsDao.friendsColumns, null, null, null);
    }

    /**
     * No duplicate check is made here, so inserting the same address twice calls insert twice.
     */
    public static void insertFriend(DatabaseHelper databaseHelper, String device_name, String bluetooth_address) {
        ContentValues values = new ContentValues();
        values.put("friends_device_name", device_name);
        values.put("bluetooth_address", bluetooth_address);
        // The nickname starts as an empty string rather than null.
        values.put("friends_nick_name", "");
        Date todayDate = new Date();
        values.put("created_at", todayDate.toString());
        values.put("update_at", todayDate.toString());
        databaseHelper.insert("friends", values);
    }

    /**
     * Each call replaces the lists with new objects, so references a caller kept from an earlier
     * call keep the old contents.
     */
    public static void loadFriends(DatabaseHelper databaseHelper) {
        FriendsDao.friendDeviceNames = new ArrayList<String>();
        FriendsDao.friendBluetoothAddresses = new ArrayList<String>();
        FriendsDao.friendIds = new ArrayList<String>();
        Cursor cursor = databaseHelper.query("friends", FriendsDao.friendsColumns, null, null, "friends_device_name");
        while(cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
            String deviceName = cursor.getString(cursor.getColumnIndex("friends_device_name"));
            String bluetoothAddress = cursor.getString(cursor.getColumnIndex("bluetooth_address"));
            cursor.getString(cursor.getColumnIndex("friends_nick_name"));
            FriendsDao.friendDeviceNames.add(deviceName);
            FriendsDao.friendBluetoothAddresses.add(bluetoothAddress);
            // The integer _id is kept as text to match the other String lists.
            FriendsDao.friendIds.add(String.valueOf(id));
        }

        cursor.close();
    }
}
