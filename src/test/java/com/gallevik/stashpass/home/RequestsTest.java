package com.gallevik.stashpass.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.AccountAddActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.SplashActivity;
import com.gallevik.stashpass.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ble.BleController;
import app.data.DatabaseHelper;
import bluetooth.BluetoothService;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import prefs.AppPreferences;
import sharing.CompanyListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class RequestsTest {

    @Test
    public void signInRequestOverBleMapsSourceThenSendsCardCredentials() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        DatabaseHelper db = Home.cardMode(card);
        int bank = Home.account(db, card, "Bank", "me", "me@bank", "pw-bank");
        MainActivity main = Home.mainWithBle();
        Home.leave();

        BluetoothDevice pc = Home.bleWrites("bank.example");
        Notification n = notification(1);
        assertEquals("Tap to sign in to bank.example", n.extras.getString(Notification.EXTRA_TITLE));
        open(n.contentIntent);

        CompanyListFragment list = Home.list(main);
        list.currentDialog.findViewById(R.id.update_select_company_btn).performClick();
        card.tap(main);
        list.nfcTask.get();
        card.removeAfterPolls(3);
        Home.idle();
        assertEquals("me@bank\tpw-bank\n", Home.bleReads(pc));

        Cursor c = db.query("source", new String[]{"company_id", "tab"}, "link = ?", new String[]{"bank.example"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(bank, c.getInt(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void signInRequestForANewSiteSendsTheAccountPickedInTheChooser() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.account(db, null, "Mailbox", "home", "me@home", "pw-home");
        Home.account(db, null, "Mailbox", "work", "me@work", "pw-work");
        MainActivity main = Home.mainWithBle();
        Home.leave();

        BluetoothDevice pc = Home.bleWrites("mail.example");
        open(notification(1).contentIntent);
        Home.list(main).currentDialog.findViewById(R.id.update_select_company_btn).performClick();
        Home.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Home.idle();
        assertEquals("me@work\tpw-work\n", Home.bleReads(pc));
    }

    @Test
    public void optionsActionSendsByHand() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.source(db, Home.account(db, null, "Mailbox", "me", "me@mail", "pw-mail"), "mail.example", 1);
        MainActivity main = Home.mainWithBle();
        Home.leave();

        BluetoothDevice pc = Home.bleWrites("mail.example");
        Notification n = notification(1);
        assertEquals("Options", n.actions[0].title.toString());
        // onNewIntent reaches the screen only when it is not started again as a new instance
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        open(n.actions[0].actionIntent);

        CompanyListFragment list = Home.list(main);
        shadowOf((AlertDialog) list.currentDialog).clickOnItem(0);
        Home.idle();
        list.passwordSendIcon.performClick();
        assertEquals("pw-mail", Home.bleReads(pc));
    }

    @Test
    public void addAccountRequestOpensAddScreenPrefilled() throws Exception {
        Home.phoneMode();
        Home.mainWithBle();
        Home.leave();

        Home.bleWrites("@n.e.wshop.example\tbuyer\tpw9");
        Notification n = notification(2);
        assertEquals("Tap to add shop.example", n.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        AccountAddActivity add = Robolectric.buildActivity(AccountAddActivity.class, opened).setup().get();
        assertEquals("shop.example", add.websiteInput.getText().toString());
        assertEquals("buyer", add.usernameInput.getText().toString());
        assertEquals("buyer", add.nicknameInput.getText().toString());
        assertEquals("pw9", add.passwordInput.getText().toString());
        assertNotNull(add.userUuid);
        assertNull(notification(2));
    }

    @Test
    public void updatePasswordRequestSavesTheNewPassword() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.source(db, Home.account(db, null, "Mailbox", "me", "me@mail", "old"), "mail.example", 1);
        MainActivity main = Home.mainWithBle();
        Home.leave();

        Home.bleWrites("@u.p.d.a.t.email.example\tme@mail\tnew-pw");
        open(notification(3).contentIntent);
        CompanyListFragment list = Home.list(main);
        ((AlertDialog) list.currentDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();

        Home.tapCompany(list, 0);
        assertEquals("new-pw", list.passwordField.getText().toString());
    }

    @Test
    public void updatePasswordRequestInCardModeReadsThenWritesTheCard() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        DatabaseHelper db = Home.cardMode(card);
        Home.source(db, Home.account(db, card, "Bank", "me", "me@bank", "old"), "bank.example", 1);
        MainActivity main = Home.mainWithBle();
        Home.leave();

        Home.bleWrites("@u.p.d.a.t.ebank.example\tme@bank\tnew-pw");
        open(notification(3).contentIntent);
        CompanyListFragment list = Home.list(main);
        Thread reader = new Thread(() -> card.tap(main)); // the phone hands over taps on its reader thread
        reader.start();
        reader.join();
        list.nfcTask.get();
        Home.idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && "loading".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
        list.nfcTask.get();
        Home.idle();

        Home.tapCompany(list, 0);
        card.tap(main);
        list.nfcTask.get();
        Home.idle();
        assertEquals("me@bank", list.usernameField.getText().toString());
        assertEquals("new-pw", list.passwordField.getText().toString());
    }

    @Test
    public void cancelActionDropsTheRequest() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.source(db, Home.account(db, null, "Mailbox", "me", "me@mail", "pw"), "mail.example", 1);
        MainActivity main = Home.mainWithBle();
        Home.leave();

        BluetoothDevice pc = Home.bleWrites("mail.example");
        Intent cancel = shadowOf(notification(1).actions[1].actionIntent).getSavedIntent();
        assertEquals(NotificationService.class.getName(), cancel.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, cancel).create().startCommand(0, 1);
        assertNull(notification(1));
        assertTrue(shadowOf(BleController.gattServer).isConnectionCancelled(pc));

        Home.back();
        assertNull(BleController.notifyCharacteristic.getValue());
    }

    @Test
    public void cardModeStartsWithBluetoothOffThenAdvertisesOnceItIsOn() {
        Home.cardMode(new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6}));
        new AppPreferences(RuntimeEnvironment.getApplication()).setAdvertising(true);
        MainActivity main = Home.main();
        assertFalse(BleController.isAdvertising());
        BluetoothService before = CompanyListFragment.bluetoothService;

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Home.idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotSame(before, CompanyListFragment.bluetoothService);
        Home.mainWithBle();
        assertTrue(BleController.isAdvertising());
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The user opens the notification (or its action) while the main screen is in the background. */
    static void open(android.app.PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Home.mainScreen.newIntent(intent);
        Home.back();
    }
}
