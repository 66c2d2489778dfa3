package com.gallevik.stashpass.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.TestState;
import com.gallevik.stashpass.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import app.ble.BleController;
import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.data.SourceLinkDao;
import cardsim.SimCard;
import crypto.CryptoEngine;
import prefs.AppPreferences;
import sharing.CompanyListFragment;
import util.CryptoUtils;

/** Shared set-up for the home tests: a fresh database, the storage mode, stored accounts. */
final class Home {
    static byte[] key;

    /** Fresh state; paid, so that no subscription notice covers the screens. */
    static DatabaseHelper reset() {
        TestState.reset();
        TestState.paid();
        Context ctx = RuntimeEnvironment.getApplication();
        key = new CryptoEngine(2).generateKey();
        return DatabaseHelper.getInstance(ctx);
    }

    /** Phone-storage mode, as "use the phone without a card" leaves it. */
    static DatabaseHelper phoneMode() {
        DatabaseHelper db = reset();
        new AppPreferences(RuntimeEnvironment.getApplication()).editor.putBoolean("IsFreeTrail", true).commit();
        DeviceCardDao.resetPrimaryCard(db, new byte[]{0}, new byte[]{0}, key);
        return db;
    }

    /** Card mode with the stand-in card as the primary card. */
    static DatabaseHelper cardMode(SimCard card) {
        DatabaseHelper db = reset();
        SimCard.enableNfc(RuntimeEnvironment.getApplication());
        DeviceCardDao.resetPrimaryCard(db, card.uid, new byte[]{0}, key); // as the card set-up stores it
        return db;
    }

    /** Stores one account as the add-account screen does; in card mode its data goes on the card. */
    static int account(DatabaseHelper db, SimCard card, String company, String nickname, String user, String pass) throws Exception {
        CompanyDao.companyName = null;
        CompanyDao.loadCompanyByName(db, company);
        if (CompanyDao.companyName == null) CompanyDao.addCompany(db, company);
        CompanyDao.loadCompanyByName(db, company);
        int companyId = CompanyDao.companyId;
        byte[] data = new CryptoEngine(2).encrypt(key, (user + "\t" + CryptoUtils.encrypt(pass)).getBytes(StandardCharsets.UTF_8), null).get("Byte_Content");
        int location = AccountWriter.computeNextMemoryLocation(db, -1);
        if (card != null) System.arraycopy(data, 0, card.storage, location, data.length);
        AccountWriter.insertAccount(db, nickname, "uuid-" + nickname, companyId, location, data.length, card == null ? data : new byte[0]);
        return companyId;
    }

    static void source(DatabaseHelper db, int companyId, String link, int tab) {
        SourceLinkDao.insertSourceWithTab(db, companyId, link, String.valueOf(tab));
    }

    static ActivityController<MainActivity> mainScreen;

    static MainActivity main() {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainScreen.get();
    }

    /** The main screen goes to the background while another screen runs. */
    static void leave() {
        mainScreen.pause().stop();
    }

    static void back() {
        mainScreen.restart().start().resume();
        idle();
    }

    /** Bluetooth on and advertising to the computer: the main screen opens the GATT server. */
    static MainActivity mainWithBle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        new AppPreferences(RuntimeEnvironment.getApplication()).setAdvertising(true);
        return main();
    }

    /** The computer connects, names itself and writes a request in 20-byte pieces, then the end mark. */
    static BluetoothDevice bleWrites(String request) {
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothGattServer server = shadowOf(BleController.gattServer);
        BluetoothGattService service = BleController.gattServer.getService(BleController.SERVICE_UUID);
        server.notifyConnection(pc);
        server.notifyOnCharacteristicWriteRequest(pc, 1, service.getCharacteristic(BleController.NAME_UUID), false, true, 0, "PC".getBytes());
        BluetoothGattCharacteristic data = service.getCharacteristic(BleController.CHARACTERISTIC_UUID);
        for (int i = 0; i < request.length(); i += 20) {
            server.notifyOnCharacteristicWriteRequest(pc, 2, data, false, true, 0, request.substring(i, Math.min(i + 20, request.length())).getBytes());
        }
        server.notifyOnCharacteristicWriteRequest(pc, 3, data, false, true, 0, "@e.o.m".getBytes());
        idle();
        return pc;
    }

    /** What the computer receives: notifications, each acknowledged, up to the end mark. */
    static String bleReads(BluetoothDevice pc) {
        StringBuilder got = new StringBuilder();
        for (String v; !(v = BleController.notifyCharacteristic.getStringValue(0)).equals("@e.o.m"); ) {
            got.append(v);
            BleController.gattServerCallback.onNotificationSent(pc, 0);
        }
        return got.toString();
    }

    static CompanyListFragment list(MainActivity main) {
        return (CompanyListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the company row at position, as the user does. */
    static void tapCompany(CompanyListFragment list, int position) {
        RecyclerView rv = list.companyRecycler;
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
