package com.gallevik.stashpass.sharing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.nfc.AppState;

/**
 * A friend's phone answering an RFCOMM connect. A device takes longer to connect than the caller
 * takes to mark the attempt "start" (SharingEditActivity), so the peer answers only after that.
 */
@Implements(BluetoothSocket.class)
public class ShadowPeerSocket extends ShadowBluetoothSocket {
    /** How many of the next connects the peers refuse. */
    static int refusals;

    /** While set, connects wait (at most 5 s) until it is counted down: a phone slow to answer. */
    static CountDownLatch held;

    /** The last socket made to each peer, by the peer's name. */
    static final Map<String, BluetoothSocket> sockets = new HashMap<>();

    @Implementation
    protected void connect() throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !"start".equals(AppState.connectionState)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        try {
            if (held != null) held.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (refusals > 0) {
            refusals--;
            throw new IOException("refused");
        }
        super.connect();
    }

    /** Robolectric's device hands out one socket for all devices; a phone makes one per connect. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(socket, "mDevice", device);
            sockets.put(device.getName(), socket);
            return socket;
        }
    }
}
