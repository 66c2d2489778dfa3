/*
 * Dialog button handler that stops any running scan, then opens a client GATT connection to
 * BleController.connectedDevice, which must already be set; events go to
 * BleController.gattCallback.
 */
package app.ble;

import android.content.DialogInterface;

import app.nfc.AppState;

public class ConnectClickListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (null != BleController.scanner) {
      BleController.scanner.stopScan(BleController.scanCallback);
    }

    String pendingNameString = AppState.pendingName;
    String pendingAddressString = AppState.pendingAddress;
    BleController.gatt = BleController.connectedDevice.connectGatt(BleController.context, false,
        BleController.gattCallback);
  }
}
