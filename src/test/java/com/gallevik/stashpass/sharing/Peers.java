package com.gallevik.stashpass.sharing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gallevik.stashpass.TestState;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.ble.BleController;
import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.nfc.AppState;
import crypto.CryptoEngine;
import prefs.AppPreferences;
import util.CryptoUtils;

/** Shared set-up of the sharing tests: fresh state, phone storage, Bluetooth on, peer devices. */
final class Peers {

    static DatabaseHelper reset() {
        TestState.reset();
        bonded.clear();
        BleController.connectedDevice = null;
        BleController.targetName = null;
        ShadowPeerSocket.refusals = 0;
        ShadowPeerSocket.held = null;
        ShadowPeerSocket.sockets.clear();
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestState.paid();
        AppPreferences prefs = new AppPreferences(ctx);
        prefs.editor.putBoolean("IsFreeTrail", true).commit();
        return DatabaseHelper.getInstance(ctx);
    }

    /** The card row: {0} on the phone, else the card's UID. */
    static void card(DatabaseHelper db, byte[] uid) {
        key = new CryptoEngine(2).generateKey();
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("code", new byte[0]);
        v.put("key", key);
        v.put("backup", 0);
        v.put("created_at", new Date().toString());
        v.put("updated_at", new Date().toString());
        db.insert("device", v);
    }

    static byte[] key;

    /** One account stored on the phone, as the add-account screen leaves it. */
    static void account(DatabaseHelper db, String company, String user, String pass, String uuid) throws Exception {
        card(db, new byte[]{0});
        CompanyDao.addCompany(db, company);
        CompanyDao.loadCompanyByName(db, company);
        byte[] data = new CryptoEngine(2).encrypt(key, (user + "\t" + CryptoUtils.encrypt(pass)).getBytes(StandardCharsets.UTF_8), null).get("Byte_Content");
        AccountWriter.insertAccount(db, user, uuid, CompanyDao.companyId, 0, data.length, data);
    }

    static BluetoothDevice device(String name, String address) {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(dev).setName(name);
        return dev;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A paired phone; also a friend when db is given (returns its friends row id). */
    static int paired(DatabaseHelper db, String name, String address) {
        BluetoothDevice dev = device(name, address);
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(dev);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        if (db == null) return 0;
        FriendsDao.insertFriend(db, name, address);
        FriendsDao.loadFriends(db);
        return Integer.parseInt(FriendsDao.friendIds.get(FriendsDao.friendBluetoothAddresses.indexOf(address)));
    }

    static final Set<BluetoothDevice> bonded = new LinkedHashSet<>();

    static void group(DatabaseHelper db, String name, int... friendIds) {
        ContentValues v = new ContentValues();
        v.put("group_name", name);
        v.put("created_at", "");
        v.put("update_at", "");
        int id = (int) db.insert("group_category", v);
        for (int friendId : friendIds) {
            ContentValues m = new ContentValues();
            m.put("group_id", id);
            m.put("friends_id", friendId);
            m.put("created_at", "");
            m.put("update_at", "");
            db.insert("group_list", m);
        }
    }

    /** The account the share button leaves in AppState. */
    static void sharing(String company, String user, String pass, String uuid) {
        AppState.companyName = company;
        AppState.username = user;
        AppState.password = pass;
        AppState.accountUuid = uuid;
        AppState.connectionState = "";
    }

    /** Lets the peers answer one connect after another until the app stops connecting. */
    static void answer() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && "start".equals(AppState.connectionState)) Thread.sleep(1);
            idle();
        }
    }

    /** Everything the app wrote to the named peer. */
    static String received(String peer) throws IOException {
        PipedInputStream sink = shadowOf(ShadowPeerSocket.sockets.get(peer)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static List<String> column(DatabaseHelper db, String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
