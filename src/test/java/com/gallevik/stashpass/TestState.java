package com.gallevik.stashpass;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.billing.BillingClientLifecycle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.ble.BleController;
import app.data.DatabaseHelper;
import app.nfc.AppState;
import prefs.AppPreferences;
import sharing.CompanyListFragment;

/** The statics the app keeps from one test to the next, set back as a fresh start leaves them. */
public final class TestState {

    public static void reset() {
        // receivers of earlier tests' screens stay registered in the shared instance
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BillingClientLifecycle.instance = null;
        BillingClientLifecycle.skuQueryRunning = false;
        DatabaseHelper.instance = null;
        CompanyListFragment.bluetoothService = null;
        BleController.advertising = false;
        MainActivity.advertiser = null;
        AppState.oldCardDataKey = "Old_Card_data";
        AppState.cancelled = false;
    }

    /** Test code alone sets paid, so the screens get past the subscription gate. */
    public static void paid() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setSubscriptionActive(true);
    }
}
