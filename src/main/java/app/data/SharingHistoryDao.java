/*
 * Records sharing events in the "sharing_history" table. insertSharingHistory writes one row with
 * identical created and update stamps. loadSharingHistory rebuilds five static parallel lists from
 * every row, where index i of each list describes the same row.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class SharingHistoryDao {
    public static final String[] sharingColumns;
    public static ArrayList<String> pairedDeviceNames;
    public static ArrayList<String> sharingCompanyNames;
    public static ArrayList<String> sharingCreatedDates;
    public static ArrayList<String> sharingUpdateDates;
    public static ArrayList<String> sharingStatuses;

    static {
        // loadSharingHistory reads every listed column by name, so these names must match the
        // table.
        sharingColumns = new String[]{"_id", "paired_device_name", "sharing_company_name", "created_at", "sharing_status", "update_at"};
    }

    public SharingHistoryDao() {
        super();
    }

    /**
     * All five lists are replaced before reading, so an empty table leaves five empty lists
     * instead of stale data. One entry is appended to each list per row, which keeps them aligned.
     */
    public static void loadSharingHistory(DatabaseHelper databaseHelper) {
        SharingHistoryDao.pairedDeviceNames = new ArrayList<String>();
        SharingHistoryDao.sharingCompanyNames = new ArrayList<String>();
        SharingHistoryDao.sharingCreatedDates = new ArrayList<String>();
        SharingHistoryDao.sharingUpdateDates = new ArrayList<String>();
        SharingHistoryDao.sharingStatuses = new ArrayList<String>();

        Cursor cursor = databaseHelper.query("sharing_history", SharingHistoryDao.sharingColumns, null, null, "paired_device_name");
        while(cursor.moveToNext()) {
            String pairedDeviceName = cursor.getString(cursor.getColumnIndex("paired_device_name"));
            String companyName = cursor.getString(cursor.getColumnIndex("sharing_company_name"));
            String sharingStatus = cursor.getString(cursor.getColumnIndex("sharing_status"));
            String createTime = cursor.getString(cursor.getColumnIndex("created_at"));
            String updateTime = cursor.getString(cursor.getColumnIndex("update_at"));
            // String.valueOf turns a null device name into the text "null", while null company,
            // status or date values are stored as null.
            SharingHistoryDao.pairedDeviceNames.add(String.valueOf(pairedDeviceName));
            SharingHistoryDao.sharingCompanyNames.add(companyName);
            SharingHistoryDao.sharingCreatedDates.add(createTime);
            SharingHistoryDao.sharingUpdateDates.add(updateTime);
            SharingHistoryDao.sharingStatuses.add(sharingStatus);
        }
        cursor.close();
    }

    public static void insertSharingHistory(DatabaseHelper databaseHelper, String pairedDeviceName, String  companyName, String sharingStatus) {
        ContentValues values = new ContentValues();
        values.put("paired_device_name", pairedDeviceName);
        values.put("sharing_company_name", companyName);
        values.put("sharing_status", sharingStatus);
        // One Date feeds both stamps, so a new row has equal created_at and update_at text.
        Date todayDate = new Date();
        values.put("created_at", todayDate.toString());
        values.put("update_at", todayDate.toString());
        databaseHelper.insert("sharing_history", values);
    }
}
