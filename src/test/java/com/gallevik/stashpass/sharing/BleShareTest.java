package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.BleController;
import app.data.DatabaseHelper;
import sharing.CompanyListFragment;

@RunWith(RobolectricTestRunner.class)
public class BleShareTest {

    @Test
    public void shareOneAccountToAScannedPhone() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.account(db, "Mailbox", "me@x", "pw1", "uuid-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Peers.idle();
        CompanyListFragment list = (CompanyListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView rv = list.companyRecycler;
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Peers.idle();

        assertEquals(View.GONE, list.sharingButton.getVisibility());
        list.sharingButton.performClick();
        Peers.idle();

        BluetoothDevice peer = Peers.device("Peer", "00:11:22:33:44:55");
        BleController.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peer, null, -40, 0));
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.lvNewDevices);
        assertEquals("Peer\n00:11:22:33:44:55", sheet.getAdapter().getItem(0));
        sheet.performItemClick(null, 0, 0);
        Peers.idle();

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();

        BluetoothGattService service = new BluetoothGattService(BleController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        List<String> written = new ArrayList<>();
        service.addCharacteristic(new BluetoothGattCharacteristic(BleController.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(String value) {
                written.add(value);
                return super.setValue(value);
            }
        });
        shadowOf(BleController.gatt).addDiscoverableService(service);
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Peers.idle();
        assertEquals(Arrays.asList("@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1", "@e.o.m"), written);
        assertEquals("@e.o.m", new String(shadowOf(BleController.gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }
}
