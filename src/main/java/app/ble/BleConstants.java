package app.ble;

import android.annotation.TargetApi;

import app.util.EventTracker;

@TargetApi(21)
public abstract class BleConstants {
  public static final String BLE_READY = BleConstants.class.getSimpleName() + ".BleReady";

  static {
    EventTracker.uuidFrom16BitId(6154);
    EventTracker.uuidFrom16BitId(10793);
    EventTracker.uuidFrom16BitId(10788);
    EventTracker.uuidFrom16BitId(10789);
    EventTracker.uuidFrom16BitId(6159);
    EventTracker.uuidFrom16BitId(10777);
    EventTracker.uuidFrom16BitId(6162);
    EventTracker.uuidFrom16BitId(10826);
    EventTracker.uuidFrom16BitId(10827);
    EventTracker.uuidFrom16BitId(10828);
    EventTracker.uuidFrom16BitId(10829);
    EventTracker.uuidFrom16BitId(10830);
    EventTracker.uuidFrom16BitId(10504);
    EventTracker.uuidFrom16BitId(10498);
  }
}
