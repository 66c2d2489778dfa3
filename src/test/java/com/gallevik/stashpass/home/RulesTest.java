package com.gallevik.stashpass.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.widget.ExpandableListView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import app.data.DatabaseHelper;
import bluetooth.BluetoothService;
import sharing.CompanyListFragment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void sourceOfSeveralCompaniesOffersThemAllAndSendsTheChosenAccount() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.source(db, Home.account(db, null, "Mail A", "a", "a@mail", "pw-a"), "mail.example", 1);
        int b = Home.account(db, null, "Mail B", "b1", "b1@mail", "pw-b1");
        Home.account(db, null, "Mail B", "b2", "b2@mail", "pw-b2");
        Home.source(db, b, "mail.example", 2);
        MainActivity main = Home.mainWithBle();
        Home.leave();

        BluetoothDevice pc = Home.bleWrites("Mail.Example");
        RequestsTest.open(RequestsTest.notification(1).contentIntent);
        CompanyListFragment list = Home.list(main);
        ExpandableListView picker = list.companyExpandableListView;
        assertEquals(2, picker.getExpandableListAdapter().getGroupCount());
        assertEquals(2, picker.getExpandableListAdapter().getChildrenCount(1));
        picker.expandGroup(1);
        picker.performItemClick(null, picker.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        Home.idle();
        assertEquals("b2@mail\t\tpw-b2\n", Home.bleReads(pc));
    }

    @Test
    public void classicLinkSendsLengthThenUsernameTabsPassword() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.source(db, Home.account(db, null, "Mailbox", "me", "me@mail", "pw"), "mail.example", 3);
        MainActivity main = Home.mainWithBle();
        BluetoothService service = CompanyListFragment.bluetoothService;
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BluetoothSocket link = shadowOf(service.acceptThread.serverSocket).deviceConnected(pc);
        Home.leave();
        until(() -> service.getState() == BluetoothService.STATE_CONNECTED);

        shadowOf(link).getInputStreamFeeder().write("mail.example".getBytes(StandardCharsets.UTF_8));
        until(() -> RequestsTest.notification(1) != null);
        RequestsTest.open(RequestsTest.notification(1).contentIntent);

        DataInputStream in = new DataInputStream(shadowOf(link).getOutputStreamSink());
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] message = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(message);
        assertEquals("me@mail\t\t\tpw\n", new String(message, StandardCharsets.UTF_8));
    }

    @Test
    public void deletingTheLastAccountRemovesTheCompanyAndItsSources() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        int mailbox = Home.account(db, null, "Mailbox", "me", "me@mail", "pw");
        Home.source(db, mailbox, "mail.example", 1);
        Home.account(db, null, "Bank", "me", "me", "pw");
        MainActivity main = Home.main();
        CompanyListFragment list = Home.list(main);
        Home.tapCompany(list, 1);
        list.currentDialog.findViewById(R.id.delete_account_btn).performClick();
        ((AlertDialog) Home.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertEquals(1, list.companyAdapter.getItemCount());
        assertEquals("Bank", list.companyAdapter.companies.get(0).name);
        for (String table : new String[]{"account", "source"}) {
            Cursor c = db.query(table, new String[]{"_id"}, "company_id = ?", new String[]{String.valueOf(mailbox)}, null);
            assertEquals(table, 0, c.getCount());
            c.close();
        }
    }

    @Test
    public void requestsAreParsedByTheirMark() {
        Home.phoneMode();
        Home.mainWithBle();
        receive("@n.e.wshop.example\tbuyer\tpw9");
        assertEquals("shop.example", CompanyListFragment.requestCompany);
        assertEquals("buyer", CompanyListFragment.requestAccount);
        assertEquals("pw9", CompanyListFragment.requestPassword);
        assertNotNull(RequestsTest.notification(2));

        receive("@u.p.d.a.t.email.example\tme\tnew-pw");
        assertEquals("mail.example", CompanyListFragment.requestedSource);
        assertEquals("new-pw", CompanyListFragment.pendingPassword);
        assertTrue(CompanyListFragment.updatePasswordPending);

        receive("@o.t.h.e.r.Mail\tme\tpw\tuuid");
        assertFalse(CompanyListFragment.updatePasswordPending);
        assertEquals(null, RequestsTest.notification(2));
        assertEquals(null, RequestsTest.notification(3));

        receive("@n.e"); // shorter than the marks: dropped like any other
        assertEquals(null, RequestsTest.notification(2));
    }

    /** Bytes read from the classic link, as BluetoothService hands them to the handler. */
    static void receive(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        CompanyListFragment.messageHandler.obtainMessage(2, bytes.length, -1, bytes).sendToTarget();
        Home.idle();
    }

    interface Check {
        boolean ok();
    }

    static void until(Check check) throws InterruptedException {
        for (int i = 0; i < 2000 && !check.ok(); i++) {
            Thread.sleep(10);
            Home.idle();
        }
        assertTrue(check.ok());
    }
}
