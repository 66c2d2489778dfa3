package app.ble;

import android.annotation.TargetApi;

import tracking.EventTracker;
import util.StringUtils;

@TargetApi(21)
public abstract class BleConstants {
  public static final String BLE_READY = StringUtils.concat(BleConstants.class.getSimpleName(), ".BleReady");

  static {
    EventTracker.track(6154);
    EventTracker.track(10793);
    EventTracker.track(10788);
    EventTracker.track(10789);
    EventTracker.track(6159);
    EventTracker.track(10777);
    EventTracker.track(6162);
    EventTracker.track(10826);
    EventTracker.track(10827);
    EventTracker.track(10828);
    EventTracker.track(10829);
    EventTracker.track(10830);
    EventTracker.track(10504);
    EventTracker.track(10498);
  }
}
