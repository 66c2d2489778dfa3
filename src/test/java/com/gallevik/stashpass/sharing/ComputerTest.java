package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.BleController;
import app.data.AccountRemover;
import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import bluetooth.BluetoothService;
import prefs.AppPreferences;
import sharing.CompanyListFragment;
import sharing.SettingsFragment;

/** The paired computer: served over BLE while advertising, and over classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {

    @Test
    public void advertiseThenAnswerARequestIn20BytePiecesThenStop() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.account(db, "Mailbox", "someone.long@mail.example", "pw1", "uuid-1");
        SourceLinkDao.insertSourceWithTab(db, AccountRemover.companyId, "accounts.mail.example.com", "1");
        new AppPreferences(RuntimeEnvironment.getApplication()).setAdvertising(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Peers.idle();
        assertTrue(BleController.isAdvertising());

        BluetoothDevice pc = Peers.device("PC", "00:11:22:33:44:66");
        ShadowBluetoothGattServer server = shadowOf(BleController.gattServer);
        server.notifyConnection(pc);
        BluetoothGattService service = BleController.gattServer.getService(BleController.SERVICE_UUID);
        server.notifyOnCharacteristicWriteRequest(pc, 1, service.getCharacteristic(BleController.NAME_UUID), false, true, 0, "PC".getBytes());
        BluetoothGattCharacteristic data = service.getCharacteristic(BleController.CHARACTERISTIC_UUID);
        for (String chunk : new String[]{"accounts.mail.exampl", "e.com", main.getString(R.string.notification_EOM)}) {
            server.notifyOnCharacteristicWriteRequest(pc, 2, data, false, true, 0, chunk.getBytes());
        }
        Notification request = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Tap to sign in to accounts.mail.example.com", shadowOf(request).getContentTitle().toString());
        assertEquals("Request from PC", shadowOf(request).getContentText().toString());

        controller.pause().resume();
        Peers.idle();
        List<String> answer = new ArrayList<>();
        String eom = main.getString(R.string.notification_EOM);
        for (String chunk = data.getStringValue(0); !eom.equals(chunk); chunk = data.getStringValue(0)) {
            answer.add(chunk);
            BleController.gattServerCallback.onNotificationSent(pc, BluetoothGatt.GATT_SUCCESS);
        }
        assertEquals(Arrays.asList("someone.long@mail.ex", "ample\tpw1\n"), answer);
        BleController.gattServerCallback.onNotificationSent(pc, BluetoothGatt.GATT_SUCCESS);
        assertTrue(server.isConnectionCancelled(pc));

        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_setting));
        Peers.idle();
        SettingsFragment.advertisingSwitch.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();
        assertFalse(BleController.isAdvertising());
        assertFalse(new AppPreferences(main).isSharingEnabled());
    }

    /** Unlike the shared account, which goes raw, the paired computer's answer carries a 4-byte little-endian length. */
    @Test
    public void theComputersAnswerOverClassicBluetoothIsLengthPrefixed() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.account(db, "Mailbox", "me@x", "pw1", "uuid-1");
        SourceLinkDao.insertSourceWithTab(db, AccountRemover.companyId, "mail.example", "1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Peers.idle();
        BluetoothService service = CompanyListFragment.bluetoothService;
        BluetoothSocket link = shadowOf(service.acceptThread.serverSocket).deviceConnected(Peers.device("PC", "00:11:22:33:44:66"));
        for (long end = System.currentTimeMillis() + 5000; service.getState() != 3 && System.currentTimeMillis() < end; ) Thread.sleep(1);
        shadowOf(link).getInputStreamFeeder().write("mail.example".getBytes(StandardCharsets.UTF_8));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 5000; shadowOf(nm).getNotification(1) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
            Peers.idle();
        }
        assertEquals("Tap to sign in to mail.example", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());

        main.pause().resume();
        Peers.idle();
        DataInputStream computer = new DataInputStream(shadowOf(link).getOutputStreamSink());
        byte[] length = new byte[4];
        computer.readFully(length);
        assertEquals(9, ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt());
        byte[] answer = new byte[9];
        computer.readFully(answer);
        assertEquals("me@x\tpw1\n", new String(answer, StandardCharsets.UTF_8));
    }
}
