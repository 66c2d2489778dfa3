package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.BleController;
import app.data.CompanyDao;
import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import prefs.AppPreferences;

/** The paired computer served over BLE while advertising (the classic link: home.RulesTest). */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {

    @Test
    public void advertiseThenAnswerARequestIn20BytePieces() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.account(db, "Mailbox", "someone.long@mail.example", "pw1", "uuid-1");
        SourceLinkDao.insertSourceWithTab(db, CompanyDao.companyId, "accounts.mail.example.com", "1");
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
    }

    @Test
    public void answerPiecesFitTheRenegotiatedMtuInBytes() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.account(db, "Mailbox", "j\u00fcrgen.m\u00fcller@mail.example", "pw1", "uuid-1");
        SourceLinkDao.insertSourceWithTab(db, CompanyDao.companyId, "mail.example", "1");
        new AppPreferences(RuntimeEnvironment.getApplication()).setAdvertising(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Peers.idle();

        BluetoothDevice pc = Peers.device("PC", "00:11:22:33:44:66");
        ShadowBluetoothGattServer server = shadowOf(BleController.gattServer);
        server.notifyConnection(pc);
        BleController.gattCallback.onMtuChanged(BleController.gatt, 30, BluetoothGatt.GATT_SUCCESS); // 27 bytes a notification
        BluetoothGattService service = BleController.gattServer.getService(BleController.SERVICE_UUID);
        server.notifyOnCharacteristicWriteRequest(pc, 1, service.getCharacteristic(BleController.NAME_UUID), false, true, 0, "PC".getBytes());
        BluetoothGattCharacteristic data = service.getCharacteristic(BleController.CHARACTERISTIC_UUID);
        String eom = main.getString(R.string.notification_EOM);
        for (String chunk : new String[]{"mail.example", eom}) {
            server.notifyOnCharacteristicWriteRequest(pc, 2, data, false, true, 0, chunk.getBytes());
        }
        controller.pause().resume();
        Peers.idle();

        List<String> answer = new ArrayList<>();
        for (String chunk = data.getStringValue(0); !eom.equals(chunk); chunk = data.getStringValue(0)) {
            answer.add(chunk);
            BleController.gattServerCallback.onNotificationSent(pc, BluetoothGatt.GATT_SUCCESS);
        }
        assertEquals(Arrays.asList("j\u00fcrgen.m\u00fcller@mail.exampl", "e\tpw1\n"), answer); // 27 bytes, 6 bytes
    }
}
