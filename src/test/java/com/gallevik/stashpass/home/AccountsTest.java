package com.gallevik.stashpass.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import sharing.CompanyListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class AccountsTest {

    @Test
    public void chooserOpensTheAccountThenCopyAndGenerator() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.account(db, null, "Mailbox", "home", "me@home", "pw-home");
        Home.account(db, null, "Mailbox", "work", "me@work", "pw-work");
        CompanyListFragment list = Home.list(Home.main());

        Home.tapCompany(list, 0);
        shadowOf((AlertDialog) Home.latest()).clickOnItem(1);
        Home.idle();
        AlertDialog popup = (AlertDialog) list.currentDialog;
        assertEquals("Mailbox", list.titleView.getText().toString());
        assertEquals("me@work", list.usernameField.getText().toString());
        assertEquals("pw-work", list.passwordField.getText().toString());

        popup.findViewById(R.id.password_copy_v).performClick();
        ClipboardManager clip = (ClipboardManager) list.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw-work", clip.getPrimaryClip().getItemAt(0).getText().toString());

        popup.findViewById(R.id.editing_btn).performClick();
        list.lengthSeekBar.setProgress(16);
        popup.findViewById(R.id.pw_gen_btn_add).performClick();
        assertEquals(16, list.newPasswordField.getText().length());
    }

    @Test
    public void editOnePasswordThenDeleteThatAccount() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.account(db, null, "Mailbox", "home", "me@home", "pw-home");
        Home.account(db, null, "Mailbox", "work", "me@work", "pw-work");
        CompanyListFragment list = Home.list(Home.main());

        Home.tapCompany(list, 0);
        shadowOf((AlertDialog) Home.latest()).clickOnItem(1);
        Home.idle();
        list.currentDialog.findViewById(R.id.editing_btn).performClick();
        list.newPasswordField.setText("pw-new");
        list.currentDialog.findViewById(R.id.update_account_btn).performClick();
        Home.idle();

        Home.tapCompany(list, 0);
        shadowOf((AlertDialog) Home.latest()).clickOnItem(1);
        Home.idle();
        assertEquals("pw-new", list.passwordField.getText().toString());

        list.currentDialog.findViewById(R.id.delete_account_btn).performClick();
        ((AlertDialog) Home.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        Cursor c = db.query("account", new String[]{"nickname"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("home", c.getString(0));
        c.close();
        assertEquals(1, list.companyAdapter.getItemCount());
    }

    @Test
    public void cardTapShowsCredentialsThenWritesTheEditedPassword() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        DatabaseHelper db = Home.cardMode(card);
        Home.account(db, card, "Bank", "me", "me@bank", "old-pw");
        MainActivity main = Home.main();
        CompanyListFragment list = Home.list(main);

        Home.tapCompany(list, 0);
        card.tap(main);
        list.nfcTask.get();
        Home.idle();
        assertEquals("me@bank", list.usernameField.getText().toString());
        assertEquals("old-pw", list.passwordField.getText().toString());

        list.currentDialog.findViewById(R.id.editing_btn).performClick();
        list.newPasswordField.setText("a-longer-new-password"); // no longer fits: moves on the card
        list.currentDialog.findViewById(R.id.update_account_btn).performClick();
        Home.idle();
        card.tap(main);
        list.nfcTask.get();
        Home.idle();

        Home.tapCompany(list, 0);
        card.tap(main);
        list.nfcTask.get();
        Home.idle();
        assertEquals("a-longer-new-password", list.passwordField.getText().toString());
    }

    @Test
    public void cardWithoutTheAccountsDataAsksForAnotherTap() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        DatabaseHelper db = Home.cardMode(card);
        Home.account(db, null, "Bank", "me", "me@bank", "pw"); // its data is not on this card
        MainActivity main = Home.main();
        CompanyListFragment list = Home.list(main);

        Home.tapCompany(list, 0);
        card.tap(main);
        list.nfcTask.get();
        Home.idle();

        assertEquals("Tap error! Try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(list.dialogPending);
    }
}
