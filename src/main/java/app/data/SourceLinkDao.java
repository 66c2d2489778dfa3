/*
 * Maps links to company ids and a tab number in the "source" table. Both insert paths lower-case
 * the link before storing it. The two loaders query with the link as given and, if nothing
 * matches, retry with it lower-cased. Results land in static fields and lists, and
 * insertSourceDefaultTab also writes AppState.totalCount.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import app.nfc.AppState;

public class SourceLinkDao {
    public static final String[] sourceColumns;
    public static ArrayList<String> sourceCompanyIds;
    public static ArrayList<String> sourceCompanyLinks;
    public static int sourceIdValue;
    public static int sourceTab;

    static {
        sourceColumns = new String[]{"_id", "link", "tab", "company_id", "created_at" };
    }

    public SourceLinkDao() {
        super();
    }

    /**
     * Lower-casing uses the default locale, and a null link throws before anything is inserted.
     */
    public static void insertSourceWithTab(DatabaseHelper databaseHelper, Integer companyId, String link, String tab) {
        ContentValues values = new ContentValues();
        values.put("link", link.toLowerCase());
        values.put("company_id", companyId);
        values.put("tab", tab);
        Date todayDate = new Date();
        values.put("created_at", todayDate.toString());
        databaseHelper.insert("source", values);
    }

    /**
     * Tab defaults to 1, the same value loadSourceTabByLink falls back to. AppState.totalCount
     * receives whatever databaseHelper.insert returns, narrowed to int.
     */
    public static void insertSourceDefaultTab(DatabaseHelper databaseHelper, Integer companyId, String link) {
        ContentValues values = new ContentValues();
        values.put("link", link.toLowerCase());
        values.put("company_id", companyId);
        values.put("tab", 1);
        Date todayDate = new Date();
        values.put("created_at", todayDate.toString());
        AppState.totalCount = (int)databaseHelper.insert("source", values);
    }

    /**
     * Resets both lists on each call. sourceCompanyLinks entries join the company id and the
     * stored link with no separator; for example, company "7" with link "abc" gives "7abc".
     */
    public static void loadSourcesByLink(DatabaseHelper databaseHelper, String link) {
        Cursor cursor = databaseHelper.query("source", SourceLinkDao.sourceColumns, "link = ? ", new String[]{link}, "company_id");
        SourceLinkDao.sourceCompanyIds = new ArrayList<String>();
        SourceLinkDao.sourceCompanyLinks = new ArrayList<String>();
        // Retry with the lower-cased link, as links are stored lower-cased
        if(cursor.getCount() == 0) {
            // The first cursor is closed before it is replaced.
            cursor.close();
            cursor =  databaseHelper.query("source", SourceLinkDao.sourceColumns, "link = ? ", new String[]{link.toLowerCase()},"company_id");
        }

        if(cursor.moveToFirst()) {
            do {
                String companyID = cursor.getString(cursor.getColumnIndex("company_id"));
                String storedLink = cursor.getString(cursor.getColumnIndex("link"));
                SourceLinkDao.sourceCompanyIds.add(companyID);
                SourceLinkDao.sourceCompanyLinks.add(companyID + storedLink);
                new StringBuilder().append("getAssignSourceLink: get company id and link:").append(SourceLinkDao.sourceCompanyLinks);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * sourceTab ends as the tab of the last row read. When neither the exact nor the lower-cased
     * query finds a row, it is set to 1. For example, rows with tabs 2 then 3 leave sourceTab at
     * 3.
     */
    public static void loadSourceTabByLink(DatabaseHelper databaseHelper, String companyId, String link) {
        Cursor cursor =  databaseHelper.query("source", SourceLinkDao.sourceColumns, "company_id = ?  and link = ?", new String[]{companyId, link}, "_id");
        cursor.getCount();
        if(cursor.getCount() == 0) {
            cursor.close();
            // Retries the same pair with the link lower-cased, matching how the inserts store
            // links.
            cursor =  databaseHelper.query("source", SourceLinkDao.sourceColumns, "company_id = ?  and link = ?", new String[]{companyId, link.toLowerCase()}, "_id");
        }

        if(cursor.moveToFirst()) {
            do {
                SourceLinkDao.sourceTab = cursor.getInt(cursor.getColumnIndex("tab"));
            }
            while(cursor.moveToNext());
        }
        else {
            SourceLinkDao.sourceTab = 1;
        }
        cursor.close();
    }
}
