/*
 * Asks the user to confirm a plain-text export. On confirmation it loads every account row joined
 * to its company into the activity's exportRows. It then refreshes the account cursor, clears
 * importedRows, sets cardDataLength and shows a tap request for the export. Choosing the negative
 * button changes nothing.
 */
package app.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;

import app.data.AccountWriter;
import com.gallevik.stashpass.activity.BackupActivity;

import java.util.ArrayList;

public class ExportButtonListener implements View.OnClickListener {

    public final BackupActivity activity;

    public ExportButtonListener(BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setMessage("This will not backup your data." +
                        "It will export your data as unencrypted plain text csc file.")
                .setPositiveButton("Export Data", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.pendingAction = "Export";
                        // False here; BackupButtonListener sets it true for its primary-card read.
                        activity.exportMode = false;
                        // A new list on each confirmation keeps rows from an earlier export from
                        // piling up.
                        activity.exportRows = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            // The inner join drops accounts without a matching company; the left
                            // join keeps companies with no source row, whose link then comes back
                            // null.
                            String query = "SELECT name,website, account.nickname, source.link FROM account AS account" +
                                    " INNER JOIN company ON account.company_id=company._id" +
                                    " LEFT JOIN source ON company.website=source._id";
                            cursor = BackupActivity.database.rawQuery(query, null);
                            while (cursor.moveToNext()) {
                                // Each row holds name, link and nickname, followed by the fixed
                                // strings "Username" and "Password"; the selected website column
                                // is not copied.
                                String[] returnedValue = new String[]{
                                        cursor.getString(cursor.getColumnIndex("name")),
                                        cursor.getString(cursor.getColumnIndex("link")),
                                        cursor.getString(cursor.getColumnIndex("nickname")),
                                        "Username",
                                        "Password"};
                                activity.exportRows.add(returnedValue);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                        activity.queryAccountCursor();
                        activity.importedRows = new ArrayList<>();
                        activity.cardDataLength = AccountWriter.computeNextMemoryLocation(activity.dbHelper, 0);
                        activity.showSimpleTapRequest((byte) 79, activity.pendingAction);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
