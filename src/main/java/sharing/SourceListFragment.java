/*
 * Lists the source links of the company whose id is in AppState.currentProgress, and lets each
 * link be deleted or have its tab number changed. loadSourceRows reads the rows into three
 * parallel AppState lists, and showSourceList turns them into an icon list whose taps open a
 * dialog. editMode picks between two dialogs for the same row. The static fields are shared with
 * DeleteSourceListener, which reloads and redraws through them after a delete.
 */
package sharing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import adapters.IconListAdapter;
import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import app.log.Logger;
import app.nfc.AppState;

public class SourceListFragment extends Fragment {
    public static DatabaseHelper database ;
    public static ListView sourceListView;
    /**
     * Must be set before loadSourceRows runs, because it is passed to DatabaseHelper.getInstance
     * there.
     */
    public static Activity hostActivity ;
    /**
     * Created anew each time a tab-edit dialog is built, and read by that dialog's Update button.
     */
    public static NumberPicker tabPicker;
    /**
     * When false, a tap shows the Edit/Delete dialog; when true, it shows the tab picker. Every
     * dialog button resets it to false except Edit, which sets it to true.
     */
    public Boolean editMode = false;
    /**
     * Label for the positive button of the dialog being built: Update in tab-edit mode, Edit
     * otherwise.
     */
    public String pendingAction ;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // hostActivity is set first because loadSourceRows and the item dialogs rely on it; a
        // failure while loading or showing rows is logged and leaves the list unfilled.
        hostActivity = getActivity() ;
        AppState.statusText = "SourceFragment";
        database = DatabaseHelper.getInstance(hostActivity);
        sourceListView = getView().findViewById(R.id.source_account_listView);
        try {
            loadSourceRows();
            showSourceList();
        } catch (Exception e) {
            Logger.logError("Exception:", e);

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_account, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_source, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The submit item only returns to MainActivity; every item is reported as handled.
        if (id == R.id.submit_new_account_btn) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Rebuilds AppState.indexes, usernames and urls from the current company's source rows,
     * passing tab as the last query argument. Position i in each list describes the same row: its
     * _id, its link, and its tab as text. For example, a row with _id 4, link a.com and tab 2 adds
     * 4, a.com and "2" at the same position.
     */
    public static void loadSourceRows() {
        database = DatabaseHelper.getInstance(hostActivity);
        Cursor cursor = database.query("source", SourceLinkDao.sourceColumns, "company_id = ?", new String[]{String.valueOf(AppState.currentProgress)}, "tab");
        AppState.usernames = new ArrayList();
        AppState.urls = new ArrayList();
        AppState.indexes = new ArrayList();
        AppState.usernames.clear();
        AppState.urls.clear();
        AppState.indexes.clear();
        if (cursor.moveToFirst()) {
            do {
                AppState.indexes.add(cursor.getInt(cursor.getColumnIndex("_id")));
                AppState.usernames.add(cursor.getString(cursor.getColumnIndex("link")));
                AppState.urls.add(cursor.getString(cursor.getColumnIndex("tab")));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    public void showSourceList() {
        // With no rows, count is 0 and the list gets an empty adapter; each row shows its link
        // with the same web icon.
        int count = AppState.usernames.size();
        String[] texts = new String[count];
        Integer[] images = new Integer[count];
        for (int i = 0; i < count; i++) {
            texts[i] = AppState.usernames.get(i);
            images[i] = R.drawable.web_mini;
        }

        IconListAdapter adapter = new IconListAdapter(hostActivity, images, texts);
        sourceListView.setAdapter(adapter);
        // The listener is installed again on each call and reads the AppState lists at tap time,
        // so it follows the latest loadSourceRows.
        sourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity(), R.style.AlertDialogTheme_ReqTap);
                String name = AppState.usernames.get(position);
                int sourceId = AppState.indexes.get(position);
                // Falls back to tab 1 when the stored tab text does not parse as a number; "3"
                // parses to 3.
                int tabNum = 1;
                try {
                    tabNum = NumberFormat.getInstance().parse(AppState.urls.get(position)).intValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(editMode){
                    builder.setTitle("Edit Source Tabs");
                    builder.setMessage(R.string.edit_source_tabs_meassage);
                    pendingAction = "Update";

                    TextView tv = new TextView(getContext());
                    tv.setText("Tabs:");
                    tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                    tv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    // The picker allows tabs 1 to 5, wraps around at the ends, and starts on the
                    // row's current tab.
                    tabPicker = new NumberPicker(getContext());
                    tabPicker.setMinValue(1);
                    tabPicker.setMaxValue(5);
                    tabPicker.setWrapSelectorWheel(true);
                    tabPicker.setValue(tabNum);
                    tabPicker.setFocusable(true);
                    tabPicker.setFocusableInTouchMode(true);
                   int color = tabPicker.getSolidColor();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    tv.setLayoutParams(layoutParams);
                    tabPicker.setLayoutParams(layoutParams);

                    // The label and picker sit side by side, centred, in a horizontal layout used
                    // as the dialog's custom view.
                    LinearLayout ll = new LinearLayout(getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setLayoutParams(lp);
                    builder.setView(ll);
                    ll.addView(tv);
                    ll.addView(tabPicker);
                }else{
                    builder.setTitle("Edit or Delete Source Tabs ");
                    builder.setMessage(name);
                    pendingAction = "Edit";

                    DialogInterface.OnClickListener action;
                    action =  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete leaves tab-edit mode and opens a separate confirmation
                            // dialog; nothing is removed until that dialog is confirmed.
                            editMode = Boolean.FALSE;
                            confirmDeleteSource(name, sourceId);
                        }
                    };

                    builder.setNeutralButton("Delete", action);
                }

                builder.setPositiveButton(pendingAction, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // In tab-edit mode, the picked value is written to this row's tab column,
                        // and the rows are reloaded and redrawn before the dialog closes.
                        if(editMode){
                            editMode = Boolean.FALSE;
                            DatabaseHelper database1 = database ;
                            Integer tabs = tabPicker.getValue();
                            Integer key = sourceId;
                            ArrayList<String> columns = SourceLinkDao.sourceCompanyIds;
                            ContentValues values = new ContentValues();
                            values.put("tab", tabs);
                            database1.update("source", values, "_id = ? ", new String[]{String.valueOf(key)});

                            loadSourceRows();
                            showSourceList();
                            dialog.cancel();
                        }else{
                            // second tap on "Edit" reopens this dialog in tab-edit mode
                            editMode = Boolean.TRUE;
                            // A fresh row view from the adapter is passed in, so the click runs
                            // through the same onItemClick, which this time builds the picker
                            // dialog.
                            AdapterView listView = sourceListView;
                            listView.performItemClick(listView.getAdapter().getView(position, null, null),
                                    position,
                                    sourceListView.getAdapter().getItemId(position));
                        }

                    }
                });

                DialogInterface.OnClickListener action1;
                action1 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel always brings back the normal dialog for the next tap.
                        editMode = Boolean.FALSE;
                    }
                };
                builder.setNegativeButton("Cancel", action1);
                builder.setCancelable(true);
                builder.show();
            }
        });
    }

    /**
     * Asks for confirmation before deleting. Confirm hands the row id and name to
     * DeleteSourceListener, which deletes and refreshes, and Cancel only closes the dialog.
     */
    private void confirmDeleteSource(String name, int sourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                hostActivity, R.style.AlertDialogTheme);
        builder.setTitle("Delete " + name + " Source");
        builder.setMessage(" Are you sure do you want to delete " + name + " Source?");

        // add the buttons
        builder.setPositiveButton("Confirm", new DeleteSourceListener(this, sourceId, name));
        builder.setNegativeButton("Cancel", new CancelDialogListener(this));
        builder.setCancelable(true);
        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
