/*
 * Reads and writes rows of the account table through the shared DatabaseHelper, and keeps some
 * results in static fields that other code reads. Listing a company's accounts fills both the
 * returned nickname list and AppState.pendingNames. The memory-location helper works out where the
 * next account's data starts from the stored locations and lengths. Timestamps are stored as
 * Date.toString text.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import app.nfc.AppState;
import prefs.AppPreferences;

/**
 * User account operations: delete, insert, select, update
 */
public class AccountWriter {

    /**
     * Set by loadDevices to the number of rows in the account table.
     */
    public static int accountCount = 0;

    public static String selectedNickname;

    public static ArrayList<String> nicknames;

    public static ArrayList<Integer> accountIds;

    public static ArrayList<Integer> memoryLocations;
    public static  ArrayList<Integer> memoryLengths;
    public static Cursor cursor;
    /**
     * The column order mirrors the account table as created in DatabaseHelper.
     */
    public static final String[] ACCOUNT_COLUMNS = {"_id", "company_id", "nickname", "account_uuid", "device_id", "memory_location", "memory_length", "alias", "created_at", "updated_at", "package"};

    public static Cursor loadDevices(DatabaseHelper databaseHelper) {
        // Refreshes the account count as a side effect. The returned device cursor is left for the
        // caller to close.
        Cursor accounts = databaseHelper.query("account", ACCOUNT_COLUMNS, null, null, null);
        accountCount = accounts.getCount();
        accounts.close();
        return databaseHelper.query("device", DeviceCardDao.cardColumns, null, null, null);
    }

    public static void deleteAccountAndTouchCompany(DatabaseHelper dbHandler, int companyId, int accountId) {

        String[] whereArgs = {String.valueOf(accountId)};
        // After deleting the account, this bumps the owning company's updated_at, reusing the same
        // argument array for the company id.
        dbHandler.delete("account", "_id = ?", whereArgs);

        // Update company table
        ContentValues cv = new ContentValues();
        Date date = new Date();
        cv.put("updated_at", date.toString());
        whereArgs[0] = String.valueOf(companyId);
        dbHandler.update("company", cv, "_id = ?", whereArgs);
    }

    public static void deleteAccountByNickname(DatabaseHelper dbHandler, int id, String nickname) {

        // Removes every account of the company that has this nickname, so duplicate nicknames are
        // all deleted together.
        dbHandler.delete("account", "company_id = ?  and nickname=?", new String[]{String.valueOf(id), nickname});

    }

    public static ArrayList<String> loadNicknames(final DatabaseHelper dbHandler, Integer companyId, Activity activity) {
        String[] whereArgs = {String.valueOf(companyId)};
        new StringBuilder().append("onClick: getting accounts:").append(companyId);
        // Rows come back sorted by nickname, so both lists follow that order. The cursor is kept
        // in the static field.
        cursor = dbHandler.query("account", ACCOUNT_COLUMNS, "company_id = ?", whereArgs, "nickname");

        ArrayList<String> nicknames = new ArrayList<>();
        nicknames.clear();
        // pendingNames is replaced on every call, so it only holds the nicknames of the company
        // last loaded.
        AppState.pendingNames = new ArrayList<>();

        if (cursor.moveToFirst()) do {
            nicknames.add(cursor.getString(cursor.getColumnIndex("nickname")));

            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            int userAccountId = cursor.getInt(cursor.getColumnIndex("_id"));
            int accountCompanyId = cursor.getInt(cursor.getColumnIndex("company_id"));
            int memoryLocation = cursor.getInt(cursor.getColumnIndex("memory_location"));
            int memoryLength = cursor.getInt(cursor.getColumnIndex("memory_length"));

            // Add to arraylist
            AppState.pendingNames.add(cursor.getString(cursor.getColumnIndex("nickname")));

        } while (cursor.moveToNext());
        else {

            // With no accounts, the method shows a short toast and returns null instead of an
            // empty list, so callers must check for null.
            Toast toast = Toast.makeText(activity, "No Accounts found!", Toast.LENGTH_SHORT);
            toast.show();
            return null;
        }

        return nicknames;
    }

    public static void insertAccount(final DatabaseHelper dbHandler, String nickname, final String accountUuid, Integer companyID, final Integer mLocation, final Integer mLength, final byte[] pkg) {
        ContentValues cv = new ContentValues();
        cv.put("company_id", companyID);
        cv.put("nickname", nickname);
        cv.put("account_uuid", accountUuid);
        // Every account is tied to device 1, and alias is not set, so it stays null.
        cv.put("device_id", 1);
        cv.put("memory_location", mLocation);
        cv.put("memory_length", mLength);
        cv.put("created_at", new Date().toString());
        cv.put("updated_at", new Date().toString());
        cv.put("package", pkg);
        dbHandler.insert("account", cv);
    }


    public static int computeNextMemoryLocation(final DatabaseHelper dbHandler, int reqLocation) {
        Cursor cursor;
        // The MAX aggregate reduces the result to one row, and SQLite takes memory_length from the
        // row holding the largest location.
        cursor = dbHandler.query("account", new String[]{"MAX(memory_location)", "memory_length"}, null, null, null);
        int mLocation = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int memory_location = cursor.getInt(0);
            int mLength = cursor.getInt(1);
            // A request equal to the current top location reuses that location; otherwise the next
            // slot starts right after the top block. For example, top 64 with length 32 gives 96
            // for any other request. A top location of 0 is never reused, and with no row the
            // result stays 0.
            if (reqLocation == memory_location && memory_location != 0) {
                mLocation = reqLocation;
            } else {
                mLocation = memory_location + mLength;
            }

        }
        cursor.close();
        return mLocation;
    }


    public static
    void updateMemory(final DatabaseHelper dbHandler, String accountId, int mLocation, int mLength, byte[] pkg, AppPreferences appPreferences) {
        ContentValues cv = new ContentValues();
        String[] whereArgs = {String.valueOf(accountId)};

        cv.put("memory_length", mLength);
        cv.put("memory_location", mLocation);

        // The package blob is written only when the preference allows it, but location and length
        // are always updated.
        if (appPreferences.shouldSavePackage()) {
            cv.put("package", pkg);
        }

        dbHandler.update("account", cv, "_id = ?", whereArgs);

    }

    public static void updateAccountUuid(final DatabaseHelper dbHandler, String accountUuid, final int accountId) {
        ContentValues cv = new ContentValues();
        String[] whereArgs = {String.valueOf(accountId)};

        cv.put("account_uuid", accountUuid);
        dbHandler.update("account", cv, "_id = ?", whereArgs);

    }

    public static void updatePackage(final DatabaseHelper dbHandler, int id, final byte[] pkg, int mLength, int mLocation) {
        String[] whereArgs = {String.valueOf(id)};
        ContentValues cv = new ContentValues();
        cv.put("memory_length", mLength);
        cv.put("memory_location", mLocation);
        Date date = new Date();
        // Unlike updateMemory, this also refreshes updated_at and always stores the package.
        cv.put("updated_at", date.toString());
        cv.put("package", pkg);
        dbHandler.update("account", cv, "_id = ?", whereArgs);

    }

}
