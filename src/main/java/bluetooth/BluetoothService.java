package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.nfc.AppState;
import sharing.CompanyListFragment;

/**
 * Bluetooth classic (RFCOMM) link to a paired phone or computer. An AcceptThread listens for an
 * incoming connection, a ConnectThread makes an outgoing one, and a ConnectedThread reads the
 * link; callers write to its outputStream. Events go to the handler: 1 state change (arg1 the
 * state), 2 bytes read (arg1 the count, obj the bytes), 3 bytes written (posted by callers),
 * 4 connected (data "device_name"), 5 a message to show (data "toast").
 * States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public final Handler handler;
    public int state;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public AcceptThread acceptThread;

    private final BluetoothAdapter adapter;

    public BluetoothService(Handler handler) {
        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = STATE_NONE;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Posts the current state again.
     */
    public synchronized void reset() {
        setState(state);
    }

    /**
     * Drops any link and listens for an incoming connection.
     */
    public synchronized void start() {
        closeConnectThreads();
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        closeConnectThreads();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    private void closeConnectThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        closeConnectThreads();
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
        AppState.connectionState = "connected";
    }

    private void sendToast(String text) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void connectionFailed() {
        sendToast("Unable to connect device");
        AppState.connectionState = "connectionFailed";
        start();
    }

    private synchronized void connectionLost() {
        sendToast("Device connection was lost");
        setState(STATE_NONE);
        start();
    }

    public class AcceptThread extends Thread {
        public BluetoothServerSocket serverSocket;

        public AcceptThread() {
            try {
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("BluetoothService", CompanyListFragment.SERVICE_UUID);
            } catch (IOException e) {
                serverSocket = null;
            }
        }

        @Override
        public void run() {
            while (true) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    break;
                }
                synchronized (BluetoothService.this) {
                    if (state == STATE_LISTEN || state == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        public void cancel() {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public class ConnectThread extends Thread {
        public BluetoothSocket socket;
        public final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            try {
                socket = device.createRfcommSocketToServiceRecord(CompanyListFragment.SERVICE_UUID);
            } catch (IOException e) {
                socket = null;
            }
        }

        @Override
        public void run() {
            adapter.cancelDiscovery();
            try {
                socket.connect();
            } catch (IOException e) {
                cancel();
                connectionFailed();
                return;
            }
            synchronized (BluetoothService.this) {
                connectThread = null;
            }
            connected(socket, device);
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        public InputStream inputStream;
        public OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int count = inputStream.read(buffer);
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                } catch (IOException e) {
                    connectionLost();
                    break;
                }
            }
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
