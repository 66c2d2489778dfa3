/*
 * Confirm handler for deleting one source row. It removes the row whose _id is the id given as
 * sourcePos, and if that row was the current company's website link, it also clears the company's
 * website column and the cached link in AppState. It then closes the dialog, reloads and redraws
 * the list, and shows a toast naming the deleted source.
 */
package sharing;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import app.nfc.AppState;

public class DeleteSourceListener implements DialogInterface.OnClickListener {
    public final SourceListFragment fragment;
    public final int tabId;
    public final String sourceName;

    public DeleteSourceListener(SourceListFragment sourceListFragment, int sourcePos, String name) {
        this.fragment = sourceListFragment;
        this.tabId = sourcePos;
        this.sourceName = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DatabaseHelper database = SourceListFragment.database;
        int companyId = AppState.currentProgress;
        int sourceId = tabId;
        ArrayList<String> columns = SourceLinkDao.sourceCompanyIds;
        String[] deleteArgs = new String[1];
        deleteArgs[0] = String.valueOf(sourceId);
        database.delete("source", "_id = ? ", deleteArgs);

        // the deleted source was the company's website link
        if (AppState.maxProgress == sourceId) {
            ContentValues values = new ContentValues();
            values.put("website", 0);

            String[] updateArgs = new String[1];
            updateArgs[0] = String.valueOf(companyId);
            database.update("company", values, "_id = ? ", updateArgs);
            // Resetting both values keeps AppState in line with the cleared column, so
            // EditAccountFragment then takes its no-link branches.
            AppState.maxProgress = 0;
            AppState.cardNumber = "";
        }


        dialog.cancel();
        // Rows must be reloaded before showSourceList reads the AppState lists, or the deleted
        // source would still be drawn.
        SourceListFragment.loadSourceRows();
        fragment.showSourceList();
        Toast.makeText(SourceListFragment.hostActivity, sourceName + " is deleted!", Toast.LENGTH_SHORT).show();
    }
}
