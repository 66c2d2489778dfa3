/*
 * Reads and writes the company table and hands most results back through static fields rather than
 * return values. Loading fills companies with CompanyEntry objects, and lookups by name set
 * companyId and companyName or the selected fields. Adding a company reports the new row id
 * through AppState.progressStep. Deleting a company also removes its account and source rows.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.log.Logger;
import model.CompanyEntry;
import app.nfc.AppState;

/**
 * Company operations: delete, insert, select, update
 */
public class CompanyDao {


    public static ArrayList<String> companyNames;
    public static ArrayList<String> companyIds;
    public static final String[] COLUMNS = {"_id", "name", "website", "created_at", "updated_at"};
    public static List<CompanyEntry> companies;

    public static void loadCompanies(final DatabaseHelper databaseHelper) {
        // companies is replaced on each load, and its rows arrive sorted by name.
        companies = new ArrayList<>();

        Cursor cursor = databaseHelper.query("company", COLUMNS, null, null, "name");
        companies.clear();
        // A fresh cursor sits before the first row, so moveToNext reads every row, including the
        // first.
        while (cursor.moveToNext()) {
            companies.add(new CompanyEntry(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("website")), cursor.getString(cursor.getColumnIndex("created_at")), cursor.getString(cursor.getColumnIndex("updated_at"))));
        }
        cursor.close();
    }

    public static String companyName;

    public static int companyId=0;

    public static void loadCompanyByName(DatabaseHelper databaseHelper, final String companyName) {
        // This lookup also empties companies as a side effect.
        companies = new ArrayList<>();

        String[] whereArgs = {companyName};
        Cursor cursor = databaseHelper.query("company", COLUMNS, "name = ?", whereArgs, "_id");
        companies.clear();
        // Rows are ordered by _id, so when names repeat the highest id wins. With no match,
        // companyId and companyName keep their previous values.
        while (cursor.moveToNext()) {
            companyId = cursor.getInt(cursor.getColumnIndex("_id"));
            CompanyDao.companyName= cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
    }

    public static void selectCompanyByName(DatabaseHelper dbHandler, String selectedCompanyName) {
        String[] whereArgs = {selectedCompanyName};
        Cursor cursor = dbHandler.query("company", COLUMNS, "name = ?", whereArgs, "_id");
        // Uses the same last-row-wins rule as loadCompanyByName; with no match, the selected
        // fields are left unchanged.
        while (cursor.moveToNext()) {
            selectedCompanyId = cursor.getInt(cursor.getColumnIndex("_id"));
            selectedWebsite = cursor.getInt(cursor.getColumnIndex("website"));
            selectedName = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
    }

    public static int selectedCompanyId = 0;
    public static int selectedWebsite = 0;
    public static String selectedName;


    public static void addCompany(DatabaseHelper dbHandler, String selectedCompanyName) {
        ContentValues cv = new ContentValues();
        cv.put("name", selectedCompanyName);
        cv.put("created_at", new Date().toString());
        cv.put("updated_at", new Date().toString());
        // insert returns the row id as a long, which is narrowed to int here, or -1 on failure.
        // The website column is left null.
        AppState.progressStep = (int) dbHandler.insert("company", cv);
    }

    public static void deleteCompany(final DatabaseHelper dbHandler, int companyId) {
        try {
            // The company and its accounts are deleted in one try block and the sources in
            // another, so a failure in the first still lets the source rows be deleted. The steps
            // do not share a transaction.
            dbHandler.delete("company", "_id=?", new String[]{String.valueOf(companyId)});
            int accountCount = AccountWriter.accountCount;
            dbHandler.delete("account", "company_id = ?", new String[]{String.valueOf(companyId)});
        } catch (Exception e) {
            Logger.logError("Exception:", e);
        }

        // Deleting in sourcelink table
        try {
            ArrayList<String> sourceCompanyIds = SourceLinkDao.sourceCompanyIds;
            dbHandler.delete("source", "company_id = ?", new String[]{String.valueOf(companyId)});
        } catch (Exception e) {
            Logger.logError("Exception:", e);
        }

    }

    public static void updateWebsite(DatabaseHelper dbHandler, Integer companyID, Integer sourceID) {

        ContentValues cv = new ContentValues();
        String[] whereArgs = {String.valueOf(companyID)};
        cv.put("website", sourceID);
        // Stores sourceID in the company's website column, replacing the previous value.
        dbHandler.update("company", cv, "_id = ?", whereArgs);
        new StringBuilder().append("addToDatabase: updated company :sourceID:" ).append(sourceID).append(":companyID:").append(companyID);

    }
    public static void updateLastDate(DatabaseHelper dbHandler, Integer companyID, String latestDate) {
        ContentValues cv = new ContentValues();
        String[] whereArgs = {String.valueOf(companyID)};
        // The date text is stored exactly as the caller passes it.
        cv.put("updated_at", latestDate);
        dbHandler.update("company", cv, "_id = ?", whereArgs);
        new StringBuilder().append("addToDatabase: last Date:companyID:" ).append(companyID).append(":latestDate:").append(latestDate);

    }

}
