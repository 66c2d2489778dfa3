/*
 * Gives the app one shared BillingClientLifecycle, created lazily under a class lock with
 * double-checked locking.
 */
package com.gallevik.stashpass.billing;

import android.app.Application;

import prefs.AppPreferences;

@SuppressWarnings("ALL")
public class SubApp extends Application {

    public BillingClientLifecycle getBillingLifecycle() {
        if (BillingClientLifecycle.instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (BillingClientLifecycle.instance == null) {
                    BillingClientLifecycle.instance = new BillingClientLifecycle(this);
                }
            }
        }
        // Runs on every call, replacing the shared entitlements store with a new AppPreferences
        // before returning.
        BillingClientLifecycle.entitlements = new AppPreferences(this);
        return BillingClientLifecycle.instance;
    }
}
