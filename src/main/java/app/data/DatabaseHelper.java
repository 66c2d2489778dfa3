/*
 * Owns the app's one SQLite database. getInstance lazily builds a single helper from the
 * application context and opens a writable handle kept in a static field, and the insert, delete,
 * update and query wrappers all go through that handle. onCreate builds the full nine-table
 * schema, while onUpgrade replays each version step between the stored version and the current
 * one. close releases the shared handle and clears the singleton, so a later getInstance reopens
 * it. The wrappers require getInstance to have run first, because they use the static handle
 * rather than the helper they are called on.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public
class DatabaseHelper
    extends SQLiteOpenHelper
{
    public static
    DatabaseHelper instance;

    /**
     * Raising this number makes the framework call onUpgrade on existing databases. Each new
     * version needs a matching case there, and onCreate must produce the same final schema.
     */
    private static final int DATABASE_VERSION = 5;

    public static
    SQLiteDatabase database;

    // the string is the name of the database.
    public
    DatabaseHelper(Context context)
    {
        super(context, "accountManager", null, DATABASE_VERSION);
    }

    public static synchronized
    DatabaseHelper getInstance(Context context) {
        // Synchronized so two threads cannot each build a helper. Using the application context
        // keeps the singleton from holding an activity alive.
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
            database = instance.getWritableDatabase();
        }
        return instance;
    }

    public
    int delete(String table, String condition, String[] args) {
        // Returns the number of rows removed; a null condition removes every row.
        return database.delete(table, condition, args);
    }

    public
    long insert(String table, ContentValues data) {
        // Returns the new row id, or -1 when the insert fails.
        return database.insert(table, null, data);
    }

    @Override
    synchronized
    public
    void close() {
        // Closing the shared handle and clearing instance together means the next getInstance
        // opens a fresh database.
        if (instance != null) {
            database.close();
            instance = null;
        }
        super.close();
    }

    public static
    void recreateTable(SQLiteDatabase database, String createSqlTable, final String tableName) {
        // Dropping first discards every stored row of the table, so calling this loses that
        // table's data.
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
        database.execSQL(createSqlTable);
    }

    @Override
    public
    void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Fresh installs get the version-5 layout in one step, so onUpgrade never runs for them.
        sqLiteDatabase.execSQL("CREATE TABLE company(_id INTEGER PRIMARY KEY, name TEXT, website INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE account(_id INTEGER PRIMARY KEY, company_id INTEGER, nickname TEXT, account_uuid TEXT, device_id INTEGER, memory_location INTEGER, memory_length INTEGER, alias INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, package BLOB NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE source(_id INTEGER PRIMARY KEY, link TEXT, tab INTEGER, company_id INTEGER, created_at TEXT NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE device(_id INTEGER PRIMARY KEY, uid BLOB, code BLOB, key BLOB, backup INTEGER, backup_nick_name TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);");

        // tables for the sharing feature
        sqLiteDatabase.execSQL("CREATE TABLE friends(_id INTEGER PRIMARY KEY, friends_device_name TEXT, friends_nick_name TEXT, bluetooth_address TEXT, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE sharing_history(_id INTEGER PRIMARY KEY, paired_device_name TEXT, sharing_company_name TEXT, sharing_status TEXT, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE saved_shared(_id INTEGER PRIMARY KEY, ac_ic INTEGER, individual_id INTEGER, group_id INTEGER, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE group_list(_id INTEGER PRIMARY KEY, group_id INTEGER, friends_id INTEGER, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE group_category(_id INTEGER PRIMARY KEY, group_name TEXT, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");

    }


    @Override
    public
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order, one per version crossed. Upgrading from 3 to 5 runs case 4
        // and then case 5, and a version with no case, such as 2, changes nothing. Case 3 already
        // creates the columns that cases 4 and 5 add, so after it those two ALTERs are skipped.
        boolean rebuilt = false;
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {
                case 3:
                    // Version 3 rebuilds the four core tables from scratch, losing their rows.
                    recreateTable(db, "CREATE TABLE company(_id INTEGER PRIMARY KEY, name TEXT, website INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);", "company");
                    recreateTable(db, "CREATE TABLE account(_id INTEGER PRIMARY KEY, company_id INTEGER, nickname TEXT, account_uuid TEXT, device_id INTEGER, memory_location INTEGER, memory_length INTEGER, alias INTEGER, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, package BLOB NOT NULL);", "account");
                    recreateTable(db, "CREATE TABLE source(_id INTEGER PRIMARY KEY, link TEXT, tab INTEGER, company_id INTEGER, created_at TEXT NOT NULL);", "source");
                    recreateTable(db, "CREATE TABLE device(_id INTEGER PRIMARY KEY, uid BLOB, code BLOB, key BLOB, backup INTEGER, backup_nick_name TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL);", "device");
                    rebuilt = true;
                    break;

                case 4:
                    // Version 4 adds two columns in place, keeping existing rows, and then adds
                    // the five sharing tables. Only friends is dropped before it is created.
                    if (!rebuilt) {
                    db.execSQL("ALTER TABLE device  ADD COLUMN backup_nick_name TEXT");
                    db.execSQL("ALTER TABLE account  ADD COLUMN account_uuid TEXT");
                    }

                    // Table MUST be added in updating db too.
                    recreateTable(db, "CREATE TABLE friends(_id INTEGER PRIMARY KEY, friends_device_name TEXT, friends_nick_name TEXT, bluetooth_address TEXT, created_at TEXT NOT NULL, update_at TEXT NOT NULL);", "friends");
                    db.execSQL("CREATE TABLE sharing_history(_id INTEGER PRIMARY KEY, paired_device_name TEXT, sharing_company_name TEXT, sharing_status TEXT, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
                    db.execSQL("CREATE TABLE saved_shared(_id INTEGER PRIMARY KEY, ac_ic INTEGER, individual_id INTEGER, group_id INTEGER, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
                    db.execSQL("CREATE TABLE group_list(_id INTEGER PRIMARY KEY, group_id INTEGER, friends_id INTEGER, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");
                    db.execSQL("CREATE TABLE group_category(_id INTEGER PRIMARY KEY, group_name TEXT, created_at TEXT NOT NULL, update_at TEXT NOT NULL);");

                    break;
                case 5:
                    // A column added to existing rows is created without the NOT NULL that
                    // onCreate declares, so upgraded databases allow a null package.
                    if (!rebuilt)
                    db.execSQL("ALTER TABLE account  ADD COLUMN package BLOB");
                    break;
            }
        }
    }

    // The cursor just contains the data return
    public
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping, having and limit are always null here. The caller owns the returned cursor and
        // must close it.
        return database.query(table, columns, selection, selectionArgs, null, null, sortOrder, null);

    }

    public
    int update(String table, ContentValues data, String condition, String[] args) {
        // Returns the number of rows changed.
        return database.update(table, data, condition, args);
    }
}
