/*
 * Holds one string key, BLE_READY, built from the class's simple name, and on class load runs a
 * static block that passes a fixed set of 16-bit ids to MiscUtils.uuidFrom16BitId.
 */
package app.ble;

import android.annotation.TargetApi;

import app.util.MiscUtils;

@TargetApi(21)
public abstract class BleConstants {
  /**
   * Evaluates to "BleConstants.BleReady", since getSimpleName() drops the package.
   */
  public static final String BLE_READY = BleConstants.class.getSimpleName() + ".BleReady";

  static {
    MiscUtils.uuidFrom16BitId(6154);
    MiscUtils.uuidFrom16BitId(10793);
    MiscUtils.uuidFrom16BitId(10788);
    MiscUtils.uuidFrom16BitId(10789);
    MiscUtils.uuidFrom16BitId(6159);
    MiscUtils.uuidFrom16BitId(10777);
    MiscUtils.uuidFrom16BitId(6162);
    MiscUtils.uuidFrom16BitId(10826);
    MiscUtils.uuidFrom16BitId(10827);
    MiscUtils.uuidFrom16BitId(10828);
    MiscUtils.uuidFrom16BitId(10829);
    MiscUtils.uuidFrom16BitId(10830);
    MiscUtils.uuidFrom16BitId(10504);
    MiscUtils.uuidFrom16BitId(10498);
  }
}
