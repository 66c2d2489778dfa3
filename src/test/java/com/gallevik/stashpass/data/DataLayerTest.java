package com.gallevik.stashpass.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.gallevik.stashpass.TestState;
import com.gallevik.stashpass.activity.BackupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import app.nfc.AppState;
import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
    }

    private static int count(String table) {
        Cursor c = DatabaseHelper.database.rawQuery("SELECT * FROM " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The add-account, view and delete jobs' DAO steps, in their order. */
    @Test
    public void accountWrittenReadBackAndDeleted() {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CompanyDao.addCompany(db, "Mail");
        int company = AppState.progressStep;
        SourceLinkDao.insertSourceDefaultTab(db, company, "Mail.example");
        CompanyDao.updateWebsite(db, company, AppState.totalCount);
        int first = AccountWriter.computeNextMemoryLocation(db, -1);
        AccountWriter.insertAccount(db, "work", null, company, first, 40, new byte[40]);
        int second = AccountWriter.computeNextMemoryLocation(db, -1);
        AccountWriter.insertAccount(db, "home", null, company, second, 30, new byte[30]);
        assertEquals(0, first);
        assertEquals(40, second);

        CompanyDao.loadCompanyByName(db, "Mail");
        assertEquals(company, CompanyDao.companyId);
        assertEquals(Arrays.asList("home", "work"), AccountWriter.loadNicknames(db, company, activity));
        SourceLinkDao.loadSourcesByLink(db, "MAIL.example");
        assertEquals(Arrays.asList(company + "mail.example"), SourceLinkDao.sourceCompanyLinks);
        Cursor export = DatabaseHelper.database.rawQuery("SELECT name,website, account.nickname, source.link FROM account AS account INNER JOIN company ON account.company_id=company._id LEFT JOIN source ON company.website=source._id", null);
        assertTrue(export.moveToFirst());
        assertEquals("mail.example", export.getString(3));
        export.close();

        AccountWriter.cursor.moveToLast();
        AccountWriter.deleteAccountAndTouchCompany(db, company, AccountWriter.cursor.getInt(0));
        assertEquals(Arrays.asList("home"), AccountWriter.loadNicknames(db, company, activity));
        CompanyDao.deleteCompany(db, company);
        assertNull(AccountWriter.loadNicknames(db, company, activity));
        assertEquals(0, count("company") + count("source"));
    }

    /** From version 1 or 2, step 3 builds the columns that steps 4 and 5 add. */
    @Test
    public void upgradeFromVersion2() {
        TestState.reset(); // no helper left open on an earlier test's database
        File path = app.getDatabasePath("accountManager");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE company(_id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(2);
        old.close();

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        AccountWriter.insertAccount(db, "work", "UUID", 1, 0, 4, new byte[4]);
        assertEquals(1, count("account"));
        assertEquals(0, count("friends"));
    }

    /** A table dumped as writeBackupFile does (BLOBs as Base64), read back as the restore reads it. */
    @Test
    public void csvBackupRoundTrip() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        byte[] pkg = new byte[100];
        pkg[99] = 1;
        AccountWriter.insertAccount(db, "say \"hi\", o'k", null, 1, 0, pkg.length, pkg);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(bos));
        BackupActivity.writeSectionRow(writer, "ver=3");
        assertTrue(BackupActivity.listTableNames(DatabaseHelper.database).contains("account"));
        BackupActivity.writeSectionRow(writer, "table=account");
        Cursor c = DatabaseHelper.database.rawQuery("SELECT * FROM account", null);
        writer.writeNext(c.getColumnNames());
        c.moveToFirst();
        String[] row = new String[c.getColumnCount()];
        for (int k = 0; k < row.length; k++) {
            row[k] = c.getType(k) == Cursor.FIELD_TYPE_BLOB ? Base64.encodeToString(c.getBlob(k), Base64.DEFAULT) : c.getString(k);
        }
        c.close();
        writer.writeNext(row);
        writer.flush();

        CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(bos.toByteArray())));
        assertEquals("ver=3", reader.readNext()[0]);
        assertEquals("table=account", reader.readNext()[0]);
        assertArrayEquals(AccountWriter.ACCOUNT_COLUMNS, reader.readNext());
        String[] back = reader.readNext();
        assertNull(reader.readNext());
        reader.close();
        assertEquals("say \"hi\", o'k", back[2]);
        assertArrayEquals(pkg, Base64.decode(back[10], Base64.DEFAULT));
    }
}
