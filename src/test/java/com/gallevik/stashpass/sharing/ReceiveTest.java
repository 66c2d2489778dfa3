package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.AccountAddActivity;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import app.ble.BleController;
import app.data.DatabaseHelper;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import prefs.AppPreferences;
import sharing.CompanyListFragment;

/** A friend's phone shares an account: the receiving phone opens the add screen with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class ReceiveTest {

    static final String SHARE = "@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1";

    @Test
    public void aShareOverClassicBluetoothOpensTheAddScreenPrefilledAndIsSavedAsReceived() throws Exception {
        DatabaseHelper db = Peers.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        new AppPreferences(ctx).editor.putBoolean("IsFreeTrail", false).commit();
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        SimCard.enableNfc(ctx);
        Peers.card(db, card.uid);
        Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothDevice anna = Peers.device("Anna", "AA:00:00:00:00:01");
        BleController.peerName = null;
        ShadowBluetoothSocket socket = shadowOf(shadowOf(CompanyListFragment.bluetoothService.acceptThread.serverSocket).deviceConnected(anna));
        for (int i = 0; i < 500 && BleController.peerName == null; i++) { // Anna sends once she is connected
            Thread.sleep(10);
            Peers.idle();
        }
        socket.getInputStreamFeeder().write(SHARE.getBytes(StandardCharsets.UTF_8));
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            Peers.idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }

        AccountAddActivity add = opened(next);
        shadowOf(add).clickMenuItem(R.id.submit_new_account_btn);
        card.tap(add);
        add.writeTask.get();
        card.removeAfterPolls(3);
        Peers.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(add.isFinishing());
        assertEquals(Collections.singletonList("Mailbox me@x uuid-1"), Peers.column(db, "select c.name || ' ' || a.nickname || ' ' || a.account_uuid"
                + " from account a join company c on c._id = a.company_id"));
        assertEquals(Collections.singletonList("Anna Mailbox Received"), Peers.column(db,
                "select paired_device_name || ' ' || sharing_company_name || ' ' || sharing_status from sharing_history"));
    }

    @Test
    public void aShareOverBleOpensTheAddScreenPrefilledFromThatPeer() throws Exception {
        Peers.reset();
        new AppPreferences(RuntimeEnvironment.getApplication()).setAdvertising(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothDevice ben = Peers.device("Ben", "00:11:22:33:44:77");
        ShadowBluetoothGattServer server = shadowOf(BleController.gattServer);
        server.notifyConnection(ben);
        BluetoothGattCharacteristic data = BleController.gattServer.getService(BleController.SERVICE_UUID)
                .getCharacteristic(BleController.CHARACTERISTIC_UUID);
        server.notifyOnCharacteristicWriteRequest(ben, 1, data, false, true, 0, SHARE.getBytes(StandardCharsets.UTF_8));
        server.notifyOnCharacteristicWriteRequest(ben, 2, data, false, true, 0, "@e.o.m".getBytes(StandardCharsets.UTF_8));

        AccountAddActivity add = opened(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Ben", add.deviceName);
    }

    /** The add screen the share opens, filled with the shared account. */
    static AccountAddActivity opened(Intent next) {
        AccountAddActivity add = Robolectric.buildActivity(AccountAddActivity.class, next).setup().get();
        assertEquals("Mailbox", AccountAddActivity.companyField.getText().toString());
        assertEquals("me@x", add.usernameInput.getText().toString());
        assertEquals("me@x", add.nicknameInput.getText().toString());
        assertEquals("pw1", add.passwordInput.getText().toString());
        assertEquals("uuid-1", add.userUuid);
        return add;
    }
}
