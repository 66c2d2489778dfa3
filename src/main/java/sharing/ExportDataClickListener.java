/*
 * Export handler: it first warns that the output is an unencrypted CSV rather than a backup. On
 * confirmation, it collects one entry per account from the database and then sets up a tap prompt
 * over the stored memory range. exporting is set false and the label Export serves as both the
 * operation and the prompt title, which sets this run apart from the backup flow.
 */
package sharing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;

import app.data.AccountWriter;

import java.util.ArrayList;

public class ExportDataClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public ExportDataClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage("This will not backup your data. It will export your data as an unencrypted plain text CSV file.")
                .setPositiveButton("Export Data", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.operation = "Export";
                        fragment.exporting = false;
                        fragment.secretEntries = new ArrayList<>();
                        // The inner join drops accounts whose company_id matches no company row.
                        // The left join keeps companies without a source row, so link can be null
                        // for them.
                        String query = "SELECT name,website, account.nickname, source.link FROM account AS account INNER JOIN company ON account.company_id=company._id LEFT JOIN source ON company.website=source._id";
                        Cursor export_data = null;
                        try {
                            export_data = SettingsFragment.database.rawQuery(query, null);
                            while (export_data.moveToNext()) {
                                // Each entry holds company name, link and nickname, followed by
                                // the literal texts Username and Password in the last two slots.
                                String[] Temp = new String[]{export_data.getString(export_data.getColumnIndex("name")), export_data.getString(export_data.getColumnIndex("link")), export_data.getString(export_data.getColumnIndex("nickname")), "Username", "Password"};
                                fragment.secretEntries.add(Temp);
                            }
                        } catch (SQLException e) {
                            // A query error is only logged. Entries gathered so far are kept, the
                            // cursor is still closed, and the tap prompt still follows.
                            e.printStackTrace();
                        } finally {
                            if (export_data != null) {
                                export_data.close();
                            }
                        }
                        fragment.loadAccountCursor();
                        fragment.secretRows = new ArrayList<>();
                        // The stored range spans offset 0 up to the next free location computed
                        // from the database.
                        int len = AccountWriter.computeNextMemoryLocation(fragment.stashDb, 0);
                        fragment.memoryLocation = 0;
                        fragment.memoryLength = len;
                        fragment.showTapPrompt((byte) 79, fragment.operation);
                    }
                })
                .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
