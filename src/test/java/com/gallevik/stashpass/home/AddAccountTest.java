package com.gallevik.stashpass.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.AccountAddActivity;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.data.DatabaseHelper;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import sharing.CompanyListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class AddAccountTest {

    @Test
    public void phoneNewCompanyWithWebsiteAndGeneratedPasswordAppearsInList() {
        DatabaseHelper db = Home.phoneMode();
        MainActivity main = Home.main();
        main.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountAddActivity.class.getName(), next.getComponent().getClassName());

        Home.leave();
        AccountAddActivity add = Robolectric.buildActivity(AccountAddActivity.class, next).setup().get();
        AccountAddActivity.companyField.setText("Shop");
        add.websiteInput.setText("shop.example");
        add.usernameInput.setText("buyer");
        add.nicknameInput.setText("mine");
        add.lengthSeekBar.setProgress(12);
        add.findViewById(R.id.pw_gen_btn_add).performClick();
        assertEquals(12, add.passwordInput.getText().length());
        shadowOf(add).clickMenuItem(R.id.submit_new_account_btn);
        assertTrue(add.isFinishing());
        Home.back();

        CompanyListFragment list = Home.list(main);
        assertEquals(1, list.companyAdapter.getItemCount());
        assertEquals("Shop", list.companyAdapter.companies.get(0).name);
        Cursor c = db.query("source", new String[]{"link"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("shop.example", c.getString(0));
        c.close();
        Home.tapCompany(list, 0);
        assertEquals("buyer", list.usernameField.getText().toString());
        assertEquals(add.passwordInput.getText().toString(), list.passwordField.getText().toString());
    }

    @Test
    public void cardExistingCompanyFromAutocompleteIsWrittenToTheCard() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        DatabaseHelper db = Home.cardMode(card);
        Home.account(db, card, "Bank", "me", "me@bank", "pw1");
        MainActivity main = Home.main();
        main.findViewById(R.id.fab).performClick();

        Home.leave();
        AccountAddActivity add = Robolectric.buildActivity(AccountAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AccountAddActivity.companyField.setText("Ba");
        AccountAddActivity.companyField.showDropDown();
        Home.idle();
        AccountAddActivity.companyField.setListSelection(0);
        AccountAddActivity.companyField.performCompletion();
        assertEquals("Bank", AccountAddActivity.companyField.getText().toString());
        add.usernameInput.setText("joint");
        add.nicknameInput.setText("joint");
        add.passwordInput.setText("pw2");
        shadowOf(add).clickMenuItem(R.id.submit_new_account_btn);
        card.tap(add);
        add.writeTask.get();
        card.removeAfterPolls(3);
        Home.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(add.isFinishing());
        Home.back();

        CompanyListFragment list = Home.list(main);
        assertEquals(1, list.companyAdapter.getItemCount());
        Home.tapCompany(list, 0);
        shadowOf((android.app.AlertDialog) Home.latest()).clickOnItem(0);
        Home.idle();
        card.tap(main);
        list.nfcTask.get();
        Home.idle();
        assertEquals("joint", list.usernameField.getText().toString());
        assertEquals("pw2", list.passwordField.getText().toString());
    }

    @Test
    public void cardLeftAtTheReaderKeepsTheScreenRespondingUntilItIsTakenAway() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        Home.cardMode(card);
        MainActivity main = Home.main();
        main.findViewById(R.id.fab).performClick();

        Home.leave();
        AccountAddActivity add = Robolectric.buildActivity(AccountAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AccountAddActivity.companyField.setText("Shop");
        add.usernameInput.setText("buyer");
        add.nicknameInput.setText("mine");
        add.passwordInput.setText("pw");
        shadowOf(add).clickMenuItem(R.id.submit_new_account_btn);
        card.tap(add);
        add.writeTask.get();
        card.removeAfterPolls(1000); // held at the reader well past the countdown
        Home.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(card.present);
        assertFalse(add.isFinishing());

        card.remove();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(add.isFinishing());
    }
}
