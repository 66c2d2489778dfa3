package com.gallevik.stashpass.edit;

import static com.gallevik.stashpass.edit.EditSupport.edit;
import static com.gallevik.stashpass.edit.EditSupport.idle;
import static com.gallevik.stashpass.edit.EditSupport.insert;
import static com.gallevik.stashpass.edit.EditSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.CompanyEditActivity;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sharing.SourceListFragment;

/** The list's edit action, CompanyEditActivity and its two tabs, in phone-storage mode. */
@RunWith(RobolectricTestRunner.class)
public class CompanyEditTest {

    Application app;
    int acme;

    @Before
    public void seed() {
        EditSupport.reset();
        app = RuntimeEnvironment.getApplication();
        EditSupport.phoneMode(app);
        acme = insert(app, "company", "name", "Acme", "website", 0, "created_at", "d", "updated_at", "d");
        insert(app, "account", "company_id", acme, "nickname", "work", "created_at", "d", "updated_at", "d", "package", "x");
    }

    static String firstRow(MainActivity main) {
        return ((TextView) EditSupport.list(main).getChildAt(0).findViewById(R.id.item_text)).getText().toString();
    }

    MainActivity save(CompanyEditActivity edit, String name, String website) {
        ((EditText) edit.findViewById(R.id.company_name_edit_v)).setText(name);
        ((EditText) edit.findViewById(R.id.company_website_edit_v)).setText(website);
        shadowOf(edit).clickMenuItem(R.id.submit_new_account_btn);
        idle();
        return EditSupport.main(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void infoTabRenamesSetsAndChangesLinkAndDeletesAccounts() {
        CompanyEditActivity edit = edit(EditSupport.main(null), 0);
        assertEquals("Edit Acme", edit.getTitle().toString());
        assertEquals(1, ((ListView) edit.findViewById(R.id.main_account_listView)).getAdapter().getCount());

        MainActivity main = save(edit, "Acme Bank", "AcmeBank.com");
        String source = value(app, "SELECT website FROM company WHERE _id = ?", "" + acme);
        assertEquals("acmebank.com", value(app, "SELECT link FROM source WHERE _id = ?", source));
        assertEquals("Acme Bank", firstRow(main));

        edit = edit(main, 0);
        assertEquals("acmebank.com", ((EditText) edit.findViewById(R.id.company_website_edit_v)).getText().toString());
        main = save(edit, "Acme Bank", "bank.acme.example");
        assertEquals("bank.acme.example", value(app, "SELECT link FROM source WHERE _id = ?", source));

        main = save(edit(main, 0), "Acme Savings", ""); // an emptied website still saves the name
        assertEquals("Acme Savings", firstRow(main));
        assertEquals("bank.acme.example", value(app, "SELECT link FROM source WHERE _id = ?", source));

        edit = edit(main, 0);
        shadowOf(edit).clickMenuItem(R.id.delete_new_account_btn);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", value(app, "SELECT COUNT(*) FROM account"));
        assertNull(value(app, "SELECT name FROM company"));
        main = EditSupport.main(shadowOf(edit).getNextStartedActivity());
        assertEquals(0, EditSupport.list(main).getAdapter().getItemCount());
    }

    /** Opens the sources tab of Acme with two links, the second at tab count {@code tabs}. */
    ListView sources(String tabs) {
        int site = insert(app, "source", "link", "acme.com", "tab", 1, "company_id", acme, "created_at", "d");
        insert(app, "source", "link", "login.acme.com", "tab", tabs, "company_id", acme, "created_at", "d");
        EditSupport.exec("UPDATE company SET website = ? WHERE _id = ?", site, acme);
        CompanyEditActivity edit = edit(EditSupport.main(null), 0);
        edit.tabLayout.getTabAt(1).select();
        idle();
        return SourceListFragment.sourceListView;
    }

    static androidx.appcompat.app.AlertDialog tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(androidx.appcompat.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void sourcesTabListsEditsTabCountAndDeletes() {
        ListView list = sources("3");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("login.acme.com", list.getAdapter().getItem(1));

        press(tap(list, 1), DialogInterface.BUTTON_POSITIVE);             // "Edit"
        SourceListFragment.tabPicker.setValue(5);
        press((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // "Update"
        assertEquals("5", value(app, "SELECT tab FROM source WHERE link = 'login.acme.com'"));

        press(tap(list, 0), DialogInterface.BUTTON_NEUTRAL);              // "Delete"
        press((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // "Confirm"
        assertNull(value(app, "SELECT _id FROM source WHERE link = 'acme.com'"));
        assertEquals("0", value(app, "SELECT website FROM company WHERE _id = ?", "" + acme));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("login.acme.com", list.getAdapter().getItem(0));
    }

    @Test
    public void sourceTabCountStaysWithinOneToFive() {
        ListView list = sources("5");
        press(tap(list, 1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, SourceListFragment.tabPicker.getValue());
        assertEquals(1, SourceListFragment.tabPicker.getMinValue());
        assertEquals(5, SourceListFragment.tabPicker.getMaxValue());

        // Cancel leaves the count as stored and the next tap asks Edit or Delete again.
        press((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("5", value(app, "SELECT tab FROM source WHERE link = 'login.acme.com'"));
        assertEquals("Edit", tap(list, 1).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
