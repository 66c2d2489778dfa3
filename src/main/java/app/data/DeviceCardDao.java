/*
 * Stores and looks up NFC card records in the "device" table, each row holding uid, code and key
 * blobs plus a backup flag, a nickname and two text timestamps. Lookups publish their results
 * through the public static fields rather than return values, so a caller reads those fields after
 * the call, and every caller shares one copy. resetPrimaryCard empties the table and writes one
 * row flagged 0. initializeCardToCard either refreshes the row matching a scanned card or appends
 * a row flagged 1. Most reads go through queryAllCards; loadBackupCard instead filters on backup =
 * 0.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.Tag;

import java.util.Arrays;
import java.util.Date;

import app.nfc.CardSession;

public class DeviceCardDao {
    /**
     * Reads look columns up by name with getColumnIndex, so any column read below must be listed
     * here; order does not matter.
     */
    public static final String[] cardColumns;
    /**
     * Set only by findCardByTagId, and only on a match.
     */
    public static int cardId;
    /**
     * Written by findCardByTagId for every row it scans, so after a miss this holds the uid of the
     * last row checked, not the tag's uid.
     */
    public static byte[] cardUid;
    public static byte[] cardCode;
    public static byte[] cardKey;
    /**
     * Set by getFirstCardInfo.
     */
    public static byte[] firstCardKey;
    public static int cardBackupFlag;
    /**
     * Either "" or "_IsMatch". It starts as "" so the equalsIgnoreCase test in
     * initializeCardToCard never runs on null.
     */
    public static String matchState;
    /**
     * Assigned only on a match, so after a non-matching call it still holds the id from an earlier
     * match.
     */
    public static int matchedCardId;
    /**
     * backupCode and backupKey come from rows whose backup column is 0, which is the flag
     * resetPrimaryCard writes.
     */
    public static byte[] backupCode;
    public static byte[] backupKey;


    static {
        DeviceCardDao.matchState = "";
        cardColumns = new String[] { "_id", "uid", "code", "key", "backup", "backup_nick_name", "created_at", "updated_at" };
    }

    public DeviceCardDao() {
        super();
    }

    /**
     * With more than one stored row, the table is emptied and false is returned without inserting.
     * With zero or one row, the table is emptied and a single row flagged 0 and named "primary
     * card" is inserted, returning true. For example, two stored cards give an empty table and
     * false; one stored card is replaced and true comes back.
     */
    public static boolean resetPrimaryCard(DatabaseHelper databaseHelper, byte[] uid, byte[] code, byte[] key) {
        Cursor cursor = DeviceCardDao.queryAllCards(databaseHelper);
        if(cursor.getCount() > 1) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // A null where clause makes SQLiteDatabase.delete remove every row.
            db.delete("device", null, null);
            cursor.close();
            return false;
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The delete runs before the insert, so if the insert throws, the method returns false and
        // the table is left empty.
        db.delete("device", null, null);
        try {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            CardSession.bytesToHex(uid);
            values.put("code", code);
            CardSession.bytesToHex(code);
            values.put("key", key);
            CardSession.bytesToHex(key);
            // Flag 0 marks the primary row; loadBackupCard selects exactly these rows.
            values.put("backup", Integer.valueOf(0));
            values.put("backup_nick_name", "primary card");
            Date todayDate = new Date();
            // Both timestamps take the same Date, written as Date.toString() text.
            values.put("created_at", todayDate.toString());
            values.put("updated_at", todayDate.toString());
            databaseHelper.insert("device", values);
            return true;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Scans every row and stops at the first one whose uid and code both match the arguments. A
     * match only gets a new updated_at. Otherwise a row flagged 1 and named "Secondary Card" is
     * inserted. False comes back only when that insert throws; a failed timestamp update still
     * returns true. For example, a stored uid with a different code does not match, so a second
     * row with the same uid is added.
     */
    public static boolean initializeCardToCard(DatabaseHelper databaseHelper, byte[] uid, byte[] code, byte[] key) {
        StringBuilder instanceStr;
        CardSession.bytesToHex(code);
        Cursor cursor = DeviceCardDao.queryAllCards(databaseHelper);
        if(cursor.getCount() == 0) {
            cursor.close();
        }

        DeviceCardDao.matchState = "";
        while(cursor.moveToNext()) {
            byte[] uid_tmp = cursor.getBlob(cursor.getColumnIndex("uid"));
            byte[] code_tmp = cursor.getBlob(cursor.getColumnIndex("code"));
            CardSession.bytesToHex(code);
            CardSession.bytesToHex(code_tmp);
            // Both values are compared as hex text, ignoring case, and both must agree; matching
            // the uid alone is not enough.
            if(CardSession.bytesToHex(code_tmp).equalsIgnoreCase(CardSession.bytesToHex(code))
                    && CardSession.bytesToHex(uid).equalsIgnoreCase(CardSession.bytesToHex(uid_tmp))) {
                DeviceCardDao.matchedCardId = cursor.getInt(cursor.getColumnIndex("_id"));
                DeviceCardDao.matchState = "_IsMatch";
                cursor.getInt(cursor.getColumnIndex("backup"));
                cursor.getString(cursor.getColumnIndex("backup_nick_name"));
                break;
            }
            else {
                // A row before the match leaves matchState empty; the loop stops at the first match.
                DeviceCardDao.matchState = "";
            }
        }

        // matchState is cleared before the loop, so only a match in this call selects this branch.
        if(DeviceCardDao.matchState.equalsIgnoreCase("_IsMatch")) {
            // Known card: only refresh its timestamp
            try {
                ContentValues values = new ContentValues();
                Date todayDate = new Date();
                values.put("updated_at", todayDate.toString());
                // The id is an int, so it is concatenated straight into the where clause with no
                // argument array.
                databaseHelper.update("device", values, "_id=" + DeviceCardDao.matchedCardId, null);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        else {
            try {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                CardSession.bytesToHex(uid);
                values.put("code", code);
                CardSession.bytesToHex(code);
                values.put("key", key);
                CardSession.bytesToHex(key);
                // Flag 1 keeps this row out of loadBackupCard's backup = 0 query.
                values.put("backup", Integer.valueOf(1));
                values.put("backup_nick_name", "Secondary Card");
                Date todayDate = new Date();
                values.put("created_at", todayDate.toString());
                values.put("updated_at", todayDate.toString());
                databaseHelper.insert("device", values);
            }
            catch(Exception exception) {
                exception.printStackTrace();
                return false;
            }
        }

        instanceStr = new StringBuilder();
        instanceStr.append("initializeCardToCard:uID:").append(uid).append(":pw:").append(code).append(":keys:").append(CardSession.bytesToHex(key));
        return true;
    }

    /**
     * Compares uids byte by byte with Arrays.equals. Because the scan does not stop at a match,
     * duplicate uids lead to deleting only the last matching row read. Returns false for an empty
     * table, when no row matches, or when the delete throws.
     */
    public static boolean deleteCardByUid(DatabaseHelper databaseHelper, byte[] uid) {
        int cardIDtobeDelete = 0;
        Cursor cursor = DeviceCardDao.queryAllCards(databaseHelper);
        if(cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        else {
            while(cursor.moveToNext()) {
                if(Arrays.equals(cursor.getBlob(cursor.getColumnIndex("uid")), uid)) {
                    cardIDtobeDelete = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
            cursor.close();

            // An _id of 0 is taken to mean that no row matched.
            if(cardIDtobeDelete != 0) {
                try {
                    databaseHelper.delete("device", "_id = ?", new String[]{String.valueOf(cardIDtobeDelete)});
                    return true;
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Unfiltered query over cardColumns; the caller must close the cursor it gets back.
     */
    public static Cursor queryAllCards(DatabaseHelper databaseHelper) {
        return databaseHelper.query("device", DeviceCardDao.cardColumns, null, null, null);
    }

    /**
     * Each row overwrites firstCardKey, so after the loop it holds the key of the last row the
     * cursor returned. An empty table leaves the field unchanged.
     */
    public static void getFirstCardInfo(DatabaseHelper databaseHelper) {
        Cursor cursor = DeviceCardDao.queryAllCards(databaseHelper);
        if(cursor.getCount() == 0) {
            cursor.close();
        }
        else {
            while(cursor.moveToNext()) {
                Integer cardID = cursor.getInt(cursor.getColumnIndex("_id"));
                DeviceCardDao.firstCardKey = cursor.getBlob(cursor.getColumnIndex("key"));
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("getFirstCardInfo: columnId = ").append(cardID);
                CardSession.bytesToHex(DeviceCardDao.firstCardKey);
            }
        }
    }

    /**
     * Fills backupCode and backupKey from the first row flagged 0. If no such row exists, both
     * fields keep their earlier values.
     */
    public static void loadBackupCard(DatabaseHelper databaseHelper) {
        Cursor cursor = databaseHelper.query("device", DeviceCardDao.cardColumns, "backup = ?", new String[]{String.valueOf(0)}, "backup");
        if(cursor.moveToFirst()) {
            do {
                DeviceCardDao.backupCode = cursor.getBlob(cursor.getColumnIndex("code"));
                DeviceCardDao.backupKey = cursor.getBlob(cursor.getColumnIndex("key"));
                cursor.getInt(cursor.getColumnIndex("backup"));
                CardSession.bytesToHex(DeviceCardDao.backupKey);
                CardSession.bytesToHex(DeviceCardDao.backupCode);
                cursor.close();
            }
            while(cursor.moveToNext());
        }
    }

    /**
     * Reads from DatabaseHelper.getInstance(activity), copying the first row's uid, code and key
     * into the static card fields and stopping there. It returns true whether or not a row
     * existed.
     */
    public static Boolean loadCardsFromActivity(DatabaseHelper databaseHelper, Activity activity) {
        DatabaseHelper newDB = DatabaseHelper.getInstance(activity);
        Cursor cursor = DeviceCardDao.queryAllCards(newDB);
        if(cursor.getCount() == 0) {
            cursor.close();
        }
        else {
            while(cursor.moveToNext()) {
                DeviceCardDao.cardUid = cursor.getBlob(cursor.getColumnIndex("uid"));
                DeviceCardDao.cardCode = cursor.getBlob(cursor.getColumnIndex("code"));
                DeviceCardDao.cardKey = cursor.getBlob(cursor.getColumnIndex("key"));
                CardSession.bytesToHex(DeviceCardDao.cardKey);
                CardSession.bytesToHex(DeviceCardDao.cardUid);
                CardSession.bytesToHex(DeviceCardDao.cardCode);
                cursor.close();
                break;
            }
        }

        return true;
    }


    /**
     * Writes uid and key to the row whose _id is 1, whichever row carries the primary flag. It
     * returns true even if no row has that id.
     */
    public static boolean updatePrimaryUidAndKey(DatabaseHelper databaseHelper, byte[] uid, byte[] key) {
        CardSession.bytesToHex(uid);
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("key", key);
        databaseHelper.update("device", values, "_id = ?", new String[]{String.valueOf(1)});
        CardSession.bytesToHex(uid);
        return true;
    }

    /**
     * Returns true whether or not any row has this id.
     */
    public static boolean updateCodeById(DatabaseHelper databaseHelper, int id, byte[] code) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        databaseHelper.update("device", values, "_id = ?", new String[]{String.valueOf(id)});
        CardSession.bytesToHex(code);
        return true;
    }

    /**
     * As with the code update, the result is true even when no row matches.
     */
    public static boolean updateUidById(DatabaseHelper databaseHelper, int id, byte[] uid) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        databaseHelper.update("device", values, "_id = ?", new String[]{String.valueOf(id)});
        CardSession.bytesToHex(uid);
        return true;
    }

    /**
     * Runs the same update as updateCodeById.
     */
    public static boolean replaceCodeById(DatabaseHelper databaseHelper, int id, byte[] code) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        databaseHelper.update("device", values, "_id = ?", new String[]{String.valueOf(id)});
        CardSession.bytesToHex(code);
        return true;
    }

    public static boolean findCardByTagId(DatabaseHelper databaseHelper, Tag tag) {
        // The tag's hardware id is the uid compared against the stored blobs.
        byte[] uid = tag.getId();
        CardSession.bytesToHex(uid);
        CardSession.bytesToHex(uid);
        Cursor cursor = DeviceCardDao.queryAllCards(databaseHelper);
        if(cursor.getCount() == 0) {
            cursor.close();
            return false;
        }

        while(cursor.moveToNext()) {
            DeviceCardDao.cardUid = cursor.getBlob(cursor.getColumnIndex("uid"));
            CardSession.bytesToHex(DeviceCardDao.cardUid);
            // On the first byte-equal uid, the code and backup flag of that row are captured, the
            // cursor is closed, and true is returned.
            if(Arrays.equals(DeviceCardDao.cardUid, uid)) {
                DeviceCardDao.cardId = cursor.getInt(cursor.getColumnIndex("_id"));
                DeviceCardDao.cardCode = cursor.getBlob(cursor.getColumnIndex("code"));
                DeviceCardDao.cardBackupFlag = cursor.getInt(cursor.getColumnIndex("backup"));
                CardSession.bytesToHex(DeviceCardDao.cardCode);
                cursor.close();
                return true;
            }
        }

        cursor.close();
        return false;
    }
}
