/*
 * Edits one company and its website link. The company id comes from AppState.currentProgress and
 * the website source row id from AppState.maxProgress, where 0 means none; the current name and
 * link come from AppState.pendingText and AppState.cardNumber. onViewCreated loads the link and
 * fills both fields. The submit menu item writes the name and link back to the company and source
 * tables and returns to MainActivity, while the delete item asks for confirmation and then removes
 * the company through CompanyDao.
 */
package sharing;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import java.util.ArrayList;
import java.util.Date;

import app.data.CompanyDao;
import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import androidx.fragment.app.FragmentActivity;
import app.log.Logger;
import app.nfc.AppState;

public class EditAccountFragment extends Fragment {
    /**
     * Holds the last source query opened by loadAccountLink, which closes it after reading.
     */
    public Cursor cursor ;
    public EditText websiteEdit ;
    public EditText nameEdit ;
    /**
     * Assigned from DatabaseHelper.getInstance whenever a database action runs, so it is null
     * until the first one.
     */
    public DatabaseHelper accountDatabase;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.submit_new_account_btn) {
            accountDatabase = DatabaseHelper.getInstance(getActivity());
            ContentValues inputs = new ContentValues();

            // An empty name stops the save: focus moves to the name field, a toast is shown, and
            // nothing is written or navigated.
            if (nameEdit.getText().length() == 0) {
                nameEdit.requestFocus();
                Toast.makeText(getActivity(),
                        "Required Company Name!", Toast.LENGTH_LONG)
                        .show();
            } else {
                // No link row exists and none was typed, so only the company's name is updated,
                // matched by its _id.
                if (AppState.maxProgress == 0 && websiteEdit.getText().toString().length() == 0) {
                    DatabaseHelper database = accountDatabase;
                    FragmentActivity context = getActivity();
                    String newName = nameEdit.getText().toString();
                    Integer accountId = AppState.currentProgress;
                    ArrayList<String> columns = SourceLinkDao.sourceCompanyIds;
                    ContentValues inputs1 = new ContentValues();
                    inputs1.put("name", newName);
                    database.update("company", inputs1,
                            "_id = ?", new String[]{String.valueOf(accountId)});
                    Toast.makeText(context, "Successfully Updated!", Toast.LENGTH_SHORT).show();

                } else if (AppState.maxProgress == 0 && websiteEdit.getText().toString().length() > 0) {
                    // No link row exists but a link was typed. A new source row is created with
                    // tab 1, its id is stored in the company's website column, and then the name
                    // is updated. For example, an insert returning 12 sets company.website to 12.
                    String newName = nameEdit.getText().toString();
                    String link = websiteEdit.getText().toString().toLowerCase();
                    DatabaseHelper database = accountDatabase;
                    Integer companyKey = AppState.currentProgress;
                    FragmentActivity context = getActivity();
                    ArrayList<String> rows = SourceLinkDao.sourceCompanyIds;

                    ContentValues c = new ContentValues();
                    c.put("link", link.toLowerCase());
                    c.put("company_id", companyKey);
                    c.put("tab", 1);
                    c.put("created_at", new Date().toString());
                    // The row id that insert returns is narrowed to int before it is stored as the
                    // website reference.
                    int insertedId = (int) database.insert("source", c);

                    ContentValues c2 = new ContentValues();
                    c2.put("website", insertedId);
                    database.update("company", c2, "_id = ?", new String[]{String.valueOf(companyKey)});

                    ContentValues inputs1 = new ContentValues();
                    inputs1.put("name", newName);
                    database.update("company", inputs1,
                            "_id = ?", new String[]{String.valueOf(AppState.currentProgress)});
                    Toast.makeText(context, "Successfully Updated!", Toast.LENGTH_SHORT).show();
                } else if (AppState.maxProgress != 0) {
                    // A link row exists. The company is found through its website column rather
                    // than its _id, and that source row's link is rewritten in lower case.
                    DatabaseHelper database = accountDatabase;
                    String name = nameEdit.getText().toString();
                    Integer id1 = AppState.maxProgress;
                    String link = websiteEdit.getText().toString();
                    ArrayList<String> column = SourceLinkDao.sourceCompanyIds;
                    ContentValues input = new ContentValues();
                    input.put("name", name);
                    database.update("company", input, "website = ?", new String[]{String.valueOf(id1)});

                    // an emptied field keeps the stored link
                    if (!link.equalsIgnoreCase("")) {
                        ContentValues c2 = new ContentValues();
                        c2.put("link", link.toLowerCase());
                        database.update("source", c2, "_id = ? ", new String[]{String.valueOf(id1)});
                    }
                }

                // Returns to the main screen after any save path.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.delete_new_account_btn) {
            // The delete item only builds and shows a confirmation dialog; the database change
            // happens in its Confirm handler.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            // Setting Dialog Title
            alertDialog.setTitle("Delete " + AppState.pendingText);
            // Setting Dialog Message
            alertDialog.setMessage("Are you sure you want to delete all " + AppState.pendingText + " accounts?");
            // Setting Positive "Yes" Btn
            alertDialog.setPositiveButton("Confirm",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            accountDatabase = DatabaseHelper.getInstance(getActivity());
                            // Deletes by the company id in AppState.currentProgress, then closes
                            // the dialog, shows a toast and returns to MainActivity.
                            CompanyDao.deleteCompany(accountDatabase, AppState.currentProgress);
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    AppState.pendingText + " deleted!", Toast.LENGTH_SHORT)
                                    .show();
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        }
                    });
            // Setting Negative "NO" Btn
            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }


                    });
            // Showing Alert Dialog
            alertDialog.setCancelable(true);
            alertDialog.create().show();
        }
        // Every item, including any not matched above, is reported as handled.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().setTitle("Edit " + AppState.pendingText);
        AppState.statusText = "InfoFragment";
        // The link must be loaded before the website field is filled below, because that field
        // reads AppState.cardNumber. A failed load is logged, and the fields are still filled with
        // whatever AppState holds.
        try {
            loadAccountLink();
        } catch (Exception e) {
            Logger.logError("Exception:", e);
        }

        nameEdit = getView().findViewById(R.id.company_name_edit_v);
        nameEdit.setText(AppState.pendingText, TextView.BufferType.EDITABLE);
        websiteEdit = getView().findViewById(R.id.company_website_edit_v);
        websiteEdit.setText(AppState.cardNumber, TextView.BufferType.EDITABLE);

        ListView accountListView = getView().findViewById(R.id.main_account_listView);

        // The list shows AppState.accountNames as plain one-line text items.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, AppState.accountNames);
        accountListView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_source, menu);
    }

    /**
     * Turns on the options menu, without which onCreateOptionsMenu and onOptionsItemSelected are
     * not called, and inflates fragment_info without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    /**
     * Fills AppState.cardNumber with the link of the source row whose _id is AppState.maxProgress,
     * or with an empty string when that id is 0. For example, with AppState.maxProgress at 7 the
     * query selects source rows where _id = '7' and copies the link column; if no row matches,
     * AppState.cardNumber keeps its previous value.
     */
    public final void loadAccountLink() {
        if (AppState.maxProgress == 0) {
            AppState.cardNumber = "";
            AppState.maxProgress = 0;
        } else {
            accountDatabase = DatabaseHelper.getInstance(getActivity());
            String order = "link";
            String[] account_col_select = {"_id", "link", "tab", "company_id", "created_at"};
            String password_account_id = AppState.maxProgress +"";
            String[] order_arr = {password_account_id};
            cursor = accountDatabase.query("source", account_col_select, "_id = ?",
                    order_arr, order);
            if (cursor.moveToFirst()) {
                // If several rows matched, the loop leaves the last row's link in
                // AppState.cardNumber.
                do {
                    AppState.cardNumber = cursor.getString(cursor.getColumnIndex("link"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

    }
}
