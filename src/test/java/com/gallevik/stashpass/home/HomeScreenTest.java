package com.gallevik.stashpass.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.DatabaseHelper;
import prefs.AppPreferences;
import sharing.CardResetFragment;
import sharing.CompanyListFragment;
import sharing.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void drawerOpensEachScreenAndWarnsOfPendingWork() {
        Home.phoneMode();
        MainActivity main = Home.main();
        assertTrue(Home.list(main) instanceof CompanyListFragment);

        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        Home.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);

        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Home.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CardResetFragment);

        new AppPreferences(main).setResetPending(true);
        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_company_list, 0);
        Home.idle();
        assertEquals(main.getString(R.string.master_reset_incomplete_process_alert), message(Home.latest()));
        assertTrue(Home.list(main) instanceof CompanyListFragment);

        new AppPreferences(main).setResetPending(false);
        new AppPreferences(main).setRestorePending(true);
        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Home.idle();
        assertEquals(main.getString(R.string.restore_card_incomplete_process_alert), message(Home.latest()));
        ((AlertDialog) Home.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
    }

    @Test
    public void listShowsCompaniesSearchFiltersEmptyViewWhenNone() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        MainActivity main = Home.main();
        CompanyListFragment list = Home.list(main);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());

        Home.leave();
        Home.account(db, null, "Mailbox", "me", "me@x", "pw1");
        Home.account(db, null, "Bank", "me", "me", "pw2");
        Home.account(db, null, "Mall", "me", "me", "pw3");
        Home.back();
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertEquals(3, list.companyRecycler.getAdapter().getItemCount());

        ((EditText) main.findViewById(R.id.search_company_txt)).setText("MA");
        assertEquals(2, list.companyRecycler.getAdapter().getItemCount());
        assertEquals("Mailbox", list.companyAdapter.companies.get(0).name);
    }

    static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
