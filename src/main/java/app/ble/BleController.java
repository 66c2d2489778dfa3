/*
 * Runs both sides of a Bluetooth LE link. As a GATT server, it advertises SERVICE_UUID, gathers
 * chunks written to the data characteristic until the end-of-message string arrives, and then
 * routes the whole text by prefix to CompanyListFragment. As a GATT client, scanCallback connects
 * to the device named targetName, and gattCallback writes pendingData followed by the
 * end-of-message string. Outgoing data leaves by notifications: sendNextChunk sends one piece no
 * larger than mtuSize, and onNotificationSent calls it again until the buffer is empty, then sends
 * the marker. Almost all state is static and shared by the callbacks, so the constructor must run
 * first to open gattServer and set notifyCharacteristic.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import sharing.CompanyListFragment;
import util.DebugLog;

public class BleController {

  /**
   * Primary service that holds the three characteristics; startAdvertising advertises it and
   * onServicesDiscovered looks it up on the peer.
   */
  public static final UUID SERVICE_UUID = UUID.fromString(
      "74200034-884a-11ea-bc55-0242ac130003");

  /**
   * Data characteristic: peers write chunks to it on the server side, the client writes
   * pendingData to it, and sendNextChunk notifies through it.
   */
  public static final UUID CHARACTERISTIC_UUID = UUID.fromString(
      "7420023c-884a-11ea-bc55-0242ac130003");

  /**
   * A peer writes its name here; onCharacteristicWriteRequest stores the decoded value in
   * peerName.
   */
  public static final UUID NAME_UUID = UUID.fromString(
      "74200444-884a-11ea-bc55-0242ac130003");
  /**
   * Registered on the service, but writes to it reach the final else branch and are answered with
   * GATT_FAILURE.
   */
  public static final UUID INFO_UUID = UUID.fromString(
      "74200534-884a-11ea-bc55-0242ac130003");

  /**
   * Standard Client Characteristic Configuration descriptor (0x2902), which peers write to turn
   * notifications on.
   */
  public static final UUID CLIENT_CONFIG_UUID = UUID.fromString(
      "00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Passed to connectGatt by scanCallback and by ConnectClickListener; it is null until something
   * assigns it.
   */
  public static Context context = null;
  /**
   * Settings used when advertising.
   */
  public AdvertiseSettings advertiseSettings;
  /** Advertised data carrying the service UUID. */
  public AdvertiseData advertiseData;
  /** Scan response data carrying the device name. */
  public AdvertiseData scanResponseData;
  public BluetoothLeAdvertiser advertiser;
  public static BluetoothLeScanner scanner;
  /**
   * When non-null, scanCallback connects to the first scanned device whose name matches, ignoring
   * case; disconnect sets it back to null.
   */
  public static String targetName;
  public static BluetoothGatt gatt;
  /**
   * Shared by both roles: it is set when a peer connects to the server or when a scan matches, and
   * sendNextChunk and disconnect act on it.
   */
  public static BluetoothDevice connectedDevice;
  public static ArrayAdapter<String> deviceListAdapter;
  /**
   * deviceNames, deviceAddresses and scanResults run in parallel, one entry per newly seen name;
   * scanCallback uses them and deviceListAdapter directly, so all four must exist before scanning.
   */
  public static ArrayList<String> deviceNames;
  public static ArrayList<String> deviceAddresses;
  public static ArrayList<ScanResult> scanResults;
  public static BluetoothGattServer gattServer;
  /**
   * Text that onServicesDiscovered writes to the peer's data characteristic; it must be non-null
   * when a scan matches, because scanCallback calls getBytes on it.
   */
  public static String pendingData;
  public static boolean advertising;
  public static boolean writePending;
  public static BluetoothAdapter bluetoothAdapter;
  public static BluetoothGattCharacteristic notifyCharacteristic;
  /**
   * "manually" keeps the link open after the end-of-message notification; disconnect resets the
   * mode to "auto".
   */
  public static String connectionMode = "auto";
  public static String peerName;
  public BluetoothManager bluetoothManager;
  public Context appContext;
  /**
   * Serves two purposes: incoming chunks build up here until the end-of-message string, and
   * sendNextChunk drains it for outgoing notifications; each new server connection resets it to
   * "".
   */
  public static String outgoingBuffer = null;
  /**
   * Maximum payload bytes per notification. The default 20 is the default ATT MTU of 23 minus 3;
   * onMtuChanged updates it, and each server connection resets it.
   */
  public static int mtuSize = 20;
  /**
   * Set when sendNextChunk sends the end-of-message marker, so that the next onNotificationSent
   * ends the exchange and sends no further chunk.
   */
  public static boolean eomSent = false;
  /**
   * Records the outcome of startAdvertising in the advertising flag that isAdvertising returns.
   */
  public AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
      super.onStartSuccess(settingsInEffect);
      advertising = true;
    }

    @Override
    public void onStartFailure(int errorCode) {
      super.onStartFailure(errorCode);
      advertising = false;
    }
  };
  public static BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
      super.onServiceAdded(status, service);

      DebugLog.begin("onServiceAdded: service - ").append(service.getUuid());
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status,
        int newState) {
      super.onConnectionStateChange(device, status, newState);

      String deviceAddress = device.getAddress();
      String deviceName = device.getName();
      String deviceStr = device.toString();

      // A new connection resets the transfer state, so a partial buffer or larger MTU from an
      // earlier peer is not reused. Bonding starts only when there is no bond, because the data
      // characteristic needs an encrypted, authenticated link.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        connectedDevice = device;
        outgoingBuffer = "";
        mtuSize = 20;
        eomSent = false;
        gattServer.connect(device, false);

        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
          device.createBond();
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // Clears the peer's name and the shown notifications, then disconnect also drops any
        // client connection.
        peerName = null;
        CompanyListFragment.clearNotifications();
        disconnect();
      }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device,
        int requestId, int offset, BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicReadRequest(device, requestId, offset,
          characteristic);

      String deviceAddress = device.getAddress();
      String message = "Device tried to read characteristic: " + characteristic.getUuid();
      String characteristicValue = Arrays.toString(characteristic.getValue());
      // Until the server is open, a read request returns here without logging.
      if (gattServer == null) {
        return;
      }

      if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
        DebugLog.begin("equal characteristic: ").append(characteristic.getUuid());
      }

      DebugLog.begin("onCharacteristicReadRequest characteristic: ")
          .append(characteristic.getUuid()).append(", offset: ").append(offset);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device,
        int requestId, BluetoothGattCharacteristic characteristic,
        boolean preparedWrite, boolean responseNeeded, int offset,
        byte[] value) {
      super.onCharacteristicWriteRequest(device, requestId, characteristic,
          preparedWrite, responseNeeded, offset, value);
      writePending = false;
      String deviceAddress =  device.getAddress();
      String message = "onCharacteristicWriteRequest: characteristic - "
          + characteristic.getUuid();
      String characteristicValue = Arrays.toString(value);
      try {
        String decoded = new String(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      String incoming = new String(value, StandardCharsets.UTF_8);

      if (gattServer == null) {
        return;
      }

      if (characteristic.getUuid().equals(CHARACTERISTIC_UUID)) {

        // The write is acknowledged before its content is handled.
        if (responseNeeded) {
          gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
        // The end-of-message string closes a message: after the writes "abc" and "def", then the
        // marker, the text "abcdef" is routed as one message.
        if (incoming.equals(
                CompanyListFragment.currentActivity.getString(R.string.notification_EOM))) {
          String notificationText = outgoingBuffer;
          CompanyListFragment.manualSendMode = false;
          // Text that does not start with "@" becomes a sign-in notification. Other text has its
          // first 6, 12 or 10 characters compared, ignoring case, with resource strings; the
          // length checks keep substring from throwing. For example, "@ab" fails every length
          // check, and no notification is shown.
          if (!notificationText.startsWith("@")) {
            try {
              CompanyListFragment.showSignInNotification(notificationText);
            } catch (Exception e) {
              e.toString();
            }
          } else if (notificationText.length() >= 6 && notificationText.substring(0, 6).equalsIgnoreCase(
              CompanyListFragment.currentActivity.getString(R.string.notification_new))) {
            CompanyListFragment.showAccountNotification(notificationText);
          } else if (notificationText.length() >= 12 && notificationText.substring(0, 12).equalsIgnoreCase(
              CompanyListFragment.currentActivity.getString(R.string.notification_update))) {
            CompanyListFragment.showUpdateNotification(notificationText);
          } else if (notificationText.length() >= 10 && notificationText.substring(0, 10).equalsIgnoreCase(
              CompanyListFragment.currentActivity.getString(R.string.notification_share))) {
            CompanyListFragment.showSharedAccount(notificationText, device.getName());
          }
          // The buffer is cleared after routing, whether or not any branch matched.
          outgoingBuffer = "";
        } else {
          // Any other write is a chunk and is appended to the text received so far.
          String updatedData = new StringBuilder().append(outgoingBuffer).append(
              incoming).toString();
          outgoingBuffer = updatedData;
        }
      } else if (characteristic.getUuid().equals(NAME_UUID)) {

        if (responseNeeded) {
          gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
        try {
          peerName = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          // peerName falls back to "Unknown" when UTF-8 decoding fails.
          peerName = "Unknown";
        }
      } else {

        // Writes to any other characteristic, INFO_UUID among them, are refused with GATT_FAILURE.
        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
      }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
        int offset, BluetoothGattDescriptor descriptor) {
      super.onDescriptorReadRequest(device, requestId, offset, descriptor);

      String deviceAddress = device.getAddress();
      String message = "Device tried to read descriptor: " + descriptor.getUuid();
      String characteristicValue = Arrays.toString(descriptor.getValue());

      if (gattServer == null) {
        return;
      }
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
        BluetoothGattDescriptor descriptor, boolean preparedWrite,
        boolean responseNeeded, int offset, byte[] value) {
      super.onDescriptorWriteRequest(device, requestId, descriptor,
          preparedWrite, responseNeeded, offset, value);

      String deviceAddress = device.getAddress();
      String characteristicValue = Arrays.toString(value);

      String message = "onDescriptorWriteRequest: descriptor - "
          + descriptor.getUuid();
      // Stores the written value on the local descriptor object before any response is sent.
      descriptor.setValue(value);

      if (responseNeeded && descriptor.getUuid() == CLIENT_CONFIG_UUID) {
        if (gattServer != null) {
          gattServer
              .sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }
      }
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
      super.onNotificationSent(device, status);

      String deviceAddress = device.getAddress();
      // Each finished notification drives the next step: after a chunk, the next chunk (or the
      // marker) goes out; after the marker, the link is dropped unless connectionMode is
      // "manually".
      if (eomSent) {
        eomSent = false;
        if (!connectionMode.equalsIgnoreCase("manually")) {
          disconnect();
        }
      } else {
        sendNextChunk();
      }
    }
  };
  public static ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

      // Entries are keyed by name, so a later device with a name already listed, null included,
      // adds no new entry.
      if (deviceNames.contains(result.getDevice().getName())) {
        result.getDevice().getName();
        result.getDevice().getAddress();
      } else {
        deviceListAdapter.add(
            result.getDevice().getName() + "\n" +
                result.getDevice().getAddress());
        deviceNames.add(result.getDevice().getName());
        deviceAddresses.add(result.getDevice().getAddress());
        scanResults.add(result);
        if (null != connectedDevice) {
        }
      }
      // A name match stops the scan and opens a client connection with autoConnect false;
      // gattCallback then carries on with discovery and the write.
      if (null != targetName) {
        result.getDevice().getName();
        if (targetName.equalsIgnoreCase(result.getDevice().getName())) {
          if (null != scanner) {
            scanner.stopScan(scanCallback);
          }
          connectedDevice = result.getDevice();

          DebugLog.begin("Device found...>") .append(connectedDevice);

          gatt = result.getDevice()
              .connectGatt(context, false, gattCallback);
          byte[] chunk = pendingData.getBytes();
          gatt.connect();
          int mtu = chunk.length;
        }
      }
      super.onScanResult(callbackType, result);
    }
  };
  public static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
        int newState) {
      int serviceCount = gatt.getServices().size();
      super.onConnectionStateChange(gatt, status, newState);
      // Once connected, service discovery starts, the server side also connects to the same
      // device, and bonding starts if there is no bond yet.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        BleController.gatt.discoverServices();
        String pendingConnectionNameString =
            connectedDevice.getName();
        gattServer.connect(connectedDevice, false);
        if (connectedDevice.getBondState() == BluetoothDevice.BOND_NONE) {
          connectedDevice.createBond();
        } else if (connectedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
        } else if (connectedDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        disconnect();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
     super.onServicesDiscovered(gatt, status);

      int serviceCount = gatt.getServices().size();
      // After successful discovery, pendingData goes into the peer's data characteristic; if the
      // service is missing, nothing is written, and failed discovery drops the connection.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        UUID uuid = SERVICE_UUID;
        BluetoothGattService gattService =
            gatt.getService(uuid);
        if (gattService != null)  {
          String serviceUUID = gattService.getUuid().toString();
          BluetoothGattCharacteristic characteristicNeeded =
              gattService.getCharacteristic(CHARACTERISTIC_UUID);
          characteristicNeeded.setValue(pendingData);
          gatt.writeCharacteristic(characteristicNeeded);
        } else {
          String str = "Service characteristic not found for UUID: " + uuid;
        }
      } else {
        BleController.gatt.disconnect();
      }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
        final BluetoothGattCharacteristic characteristic, int status) {
      String characteristicData = characteristic.getStringValue(0);
      String charString = characteristic.getUuid().toString();

      MainActivity.currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
        }
      });

      BluetoothGattService myGattService = gatt.getService(SERVICE_UUID);
      super.onCharacteristicRead(gatt, characteristic, status);
    }

    // Completes the client's message: after pendingData "hello" is written, the value read back is
    // "hello", which is not the marker, so the marker is written. The next callback reads back the
    // marker and stops.
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      String eom = CompanyListFragment.currentActivity.getString(R.string.notification_EOM);
      if (!eom.equals(characteristic.getStringValue(0))) {
        characteristic.setValue(eom);
        gatt.writeCharacteristic(characteristic);
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
        BluetoothGattCharacteristic bluetoothGattCharacteristic) {
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      super.onMtuChanged(gatt, mtu, status);
      // A notification carries at most mtu - 3 bytes: the rest is the ATT header.
      mtuSize = mtu - 3;
    }
  };

  /**
   * Throws UnsupportedOperationException when there is no adapter, Bluetooth is off, multiple
   * advertisement is not supported, or no advertiser or GATT server is available. It then builds
   * the service and registers it on the server.
   */
  public BleController(Context context) {
    byte[] array = "hi".getBytes(StandardCharsets.UTF_8);

    appContext = context.getApplicationContext();

    bluetoothManager =
        (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);

    bluetoothAdapter = bluetoothManager.getAdapter();
    if (null == bluetoothAdapter) {
      throw new UnsupportedOperationException(
          "Bluetooth is not available.");
    }

    if (!bluetoothAdapter.isEnabled()) {
      throw new UnsupportedOperationException(
          "Bluetooth is disabled.");
    }

    (bluetoothAdapter).isMultipleAdvertisementSupported();


    if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
      throw new UnsupportedOperationException(
          "Bluetooth LE Advertising not supported on this device.");
    }

    advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    Objects.toString(advertiser);
    if (null == advertiser) {
      throw new UnsupportedOperationException(
          "Bluetooth LE Advertising not supported on this device.");
    }

    gattServer = bluetoothManager.openGattServer(appContext,
        gattServerCallback);
    if (null == gattServer) {
      throw new UnsupportedOperationException("gattServer is null, check "
          + "Bluetooth is ON.");
    }

    BluetoothGattService service =
        new BluetoothGattService(SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);

    // Readable, writable and notifiable, but both read and write need an encrypted, MITM-protected
    // link.
    BluetoothGattCharacteristic characteristic =
        new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
                | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM);

    // The configuration descriptor starts with the value that enables notifications.
    BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
        CLIENT_CONFIG_UUID, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM |
        BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM);

    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    characteristic.addDescriptor(descriptor);

    BluetoothGattCharacteristic nameCharacteristic =
        new BluetoothGattCharacteristic(
            NAME_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    BluetoothGattCharacteristic infoCharacteristic =
        new BluetoothGattCharacteristic(
            INFO_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    // Each addCharacteristic call repeats until it returns true.
    while (!service.addCharacteristic(infoCharacteristic)) {}

    while (!service.addCharacteristic(nameCharacteristic)) {}

    while (!service.addCharacteristic(characteristic)) {}

    // sendNextChunk notifies through this registered characteristic object.
    notifyCharacteristic = characteristic;
    boolean serviceAdded = false;

    // Exceptions from addService are ignored, and the call repeats until it returns true.
    while (!serviceAdded) {
      try {
        serviceAdded = gattServer.addService(service);
      } catch (Exception e) {
      }; //ignore
    }

    Objects.toString(service.getUuid());
  }

  /**
   * Notifies the connected device with the next MTU-sized chunk of the
   * outgoing buffer, or with the end-of-message marker once it is empty.
   */
  public static void sendNextChunk() {
    // Nothing is sent until the constructor has set notifyCharacteristic and a device is
    // connected.
    if (notifyCharacteristic != null && null != connectedDevice) {
      String workingBuffer = outgoingBuffer;
      String packet = null;
      // An empty buffer leaves packet null, and the end-of-message marker is sent instead.
      if (workingBuffer.length() < 1) {
        packet = null;
      } else {
        int i = workingBuffer.length();

        // i starts at min(length, mtuSize) characters and shrinks until the piece ends on a whole
        // character and its UTF-8 size fits. With mtuSize 20 and fifteen 'é' characters of 2 bytes
        // each, i goes from 15 down to 10, giving 20 bytes.
        if (workingBuffer.length() < mtuSize) {
          i = workingBuffer.length();
        } else {
          i = mtuSize;
        }
        // mtuSize counts bytes: a piece ends on a whole character within them.
        while (Character.isHighSurrogate(workingBuffer.charAt(i - 1))
            || workingBuffer.substring(0, i).getBytes(StandardCharsets.UTF_8).length > mtuSize) {
          i--;
        }

        packet = workingBuffer.substring(0, i);
        workingBuffer = workingBuffer.substring(i, workingBuffer.length());
      }
      // The remainder is stored before notifying, so the next call from onNotificationSent resumes
      // from it.
      outgoingBuffer = workingBuffer;

      if (packet != null) {
        notifyCharacteristic.setValue(packet);
      } else {
        notifyCharacteristic.setValue(CompanyListFragment.currentActivity.getString(
            R.string.notification_EOM));
        // Marks that the marker is in flight, so onNotificationSent finishes the exchange instead
        // of sending more.
        eomSent = true;
      }

      DebugLog.begin("sendData device details Is :").append(connectedDevice);

      (gattServer).notifyCharacteristicChanged(connectedDevice,
          notifyCharacteristic, false);
    }
  }

  /**
   * Acts only when the server is open and a device is connected: it clears targetName, cancels the
   * server connection, forgets the device, and disconnects and closes any client connection.
   * connectionMode is reset in every case.
   */
  public static void disconnect() {
    connectionMode = "auto";
    if (gattServer != null) {
      if (connectedDevice != null) {
        String name = connectedDevice.getName();
        targetName = null;
        gattServer.cancelConnection(connectedDevice);
        connectedDevice = null;

        if (gatt != null) {
          gatt.disconnect();
          gatt.close();
        }
      }
    }
  }

  /**
   * Returns the flag from advertiseCallback: true after onStartSuccess, false after
   * onStartFailure, and false before either.
   */
  public static boolean isAdvertising() {
    List<BluetoothGattService> serviceList = null;
    if (gattServer != null) {
      serviceList = gattServer.getServices();
      for (BluetoothGattService service : serviceList) {
        String currentUUID = service.getUuid().toString();
      }
    }

    return advertising;
  }

  /**
   * Advertises with no timeout, at low latency and high power, and accepts connections. The device
   * name goes in the scan response, so the advertising packet carries only the 128-bit service
   * UUID. The result arrives later through advertiseCallback.
   */
  public void startAdvertising() {
    if (advertiser == null) {
      return;
    }

    advertiseSettings = new AdvertiseSettings.Builder()
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .setConnectable(true)
        .setTimeout(0)
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .build();
    ParcelUuid uuid = new ParcelUuid(SERVICE_UUID);

    advertiseData = new AdvertiseData.Builder()
        .setIncludeTxPowerLevel(false)
        .setIncludeDeviceName(false)
        .addServiceUuid(uuid)
        .build();

    scanResponseData = new AdvertiseData.Builder()
        .setIncludeDeviceName(true)
        .build();

    DebugLog.begin("advertiseData: ").append(advertiseData).append(", scanResult: ")
        .append(scanResponseData);
    advertiser.startAdvertising(advertiseSettings, advertiseData,
        scanResponseData, advertiseCallback);
  }
}
