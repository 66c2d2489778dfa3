/*
 * Probes isBillingSupported from version 15 downwards, first for "subs" and then for "inapp", and
 * turns the first version that answers 0 into feature flags on the client. On success the client's
 * a is set to 2. When no in-app version answers 0, or any probe throws, a is reset to 0 and g to
 * null. The outcome is then passed to ConnectionHolder.deliverResult.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.b_2;

import java.util.Objects;
import java.util.concurrent.Callable;

import service.BundleHelper;

/**
 * Asks the billing service which API versions it supports for
 * subscriptions and in-app items, records that on the client held by
 * {@link ConnectionHolder} and reports the setup result to it.
 *
 * @see ConnectionHolder
 */
public final class SupportCheckTask implements Callable {

    public final ConnectionHolder owner;

    public SupportCheckTask(ConnectionHolder holder) {
        owner = holder;
    }

    @Override
    final public Object call() {
        int serviceResult;
        synchronized(owner.lock) {
            Objects.requireNonNull(owner);
            // Starts at 3, so if no probe call returns, the result reported below is
            // BILLING_UNSUPPORTED.
            serviceResult = 3;
        }
        done: {
            failed: {
                String packageName;
                int version;
                try {
                    packageName = this.owner.client.f.getPackageName();
                    version = 15;
                } catch (Exception e) {
                    // Without a package name no probe is made; control jumps to the reset after
                    // the failed block.
                    break failed;
                }
                try {
                    // Highest version that supports subscriptions, 0 if none does.
                    while (true) {
                        if (version < 3) {
                            version = 0;
                            break;
                        }
                        // If 15 to 8 answer non-zero and 7 answers 0, version is 7 and both j and
                        // i become true; if none answers 0, version falls to 2 and is then set to
                        // 0.
                        serviceResult = this.owner.client.g.isBillingSupported(version, packageName, "subs");
                        if (serviceResult == 0) {
                            break;
                        }
                        version--;
                    }
                    final b_2 client = this.owner.client;
                    client.j = (version >= 5);
                    client.i = (version >= 3);
                    if (version < 3) {
                        int level = BundleHelper.level;
                        Log.isLoggable("BillingClient", 2);
                    }
                    for (int j = 15; j >= 3; --j) {
                        serviceResult = this.owner.client.g.isBillingSupported(j, packageName, "inapp");
                        if (serviceResult == 0) {
                            // k is written only when a version answers 0, so otherwise the flags
                            // below come from whatever k held before.
                            this.owner.client.k = j;
                            break;
                        }
                    }
                    final b_2 c1 = this.owner.client;
                    final int k = c1.k;
                    c1.p = (k >= 15);
                    c1.o = (k >= 14);
                    c1.n = (k >= 10);
                    c1.m = (k >= 9);
                    c1.l = (k >= 6);
                    if (k < 3) {
                        int level = BundleHelper.level;
                        Log.isLoggable("BillingClient", 5);
                    }
                    // serviceResult is now the last in-app answer, 0 only if some version was
                    // supported.
                    if (serviceResult == 0) {
                        this.owner.client.a = 2;
                        break done;
                    }
                    final b_2 disconnected = this.owner.client;
                    disconnected.a = 0;
                    disconnected.g = null;
                    break done;
                }
                catch (Exception e3) {
                }
            }
            int level = BundleHelper.level;
            Log.isLoggable("BillingClient", 5);
            final b_2 client = this.owner.client;
            client.a = 0;
            client.g = null;
        }
        // Reports OK only when the last isBillingSupported call that returned gave 0.
        ConnectionHolder.deliverResult(this.owner, (serviceResult == 0)
                ? BillingResponses.OK
                : BillingResponses.BILLING_UNSUPPORTED);

        return null;

    }


}
