/*
 * Delivers BillingResponses.CANCELLED to the target of one of four kinds, with a null list for SKU
 * details (kind 1) and purchase history (kind 2). For a ConnectionHolder (kind 0) it first resets
 * the client's a and g fields, as SupportCheckTask does on failure, then hands the report to b_2.e
 * as a CallbackTask.
 */
package app.billing;

import com.android.billingclient.api.b_2;
import com.gallevik.stashpass.billing.BillingClientLifecycle;

import java.util.Objects;

/**
 * Reports a cancelled request to the listener it holds.
 */
public final class DispatchTask implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchTask(ConnectionHolder holder) {
        this.kind = 0;
        this.target = holder;
    }

    public DispatchTask(AccountsFragment family) {
        this.kind = 1;
        this.target = family;
    }

    public DispatchTask(PurchaseHistoryListener callback) {
        this.kind = 2;
        this.target = callback;
    }

    public DispatchTask(ConnectionCallback callback) {
        this.kind = 3;
        this.target = callback;
    }

    @Override
    public void run() {
        switch(this.kind) {
        case 0: {
            final b_2 client = ((ConnectionHolder) target).client;
            client.a = 0;
            client.g = null;
            BillingResult r = BillingResponses.CANCELLED;
            b_2.e(client,
                        new CallbackTask(((ConnectionHolder) target), r));
            break;
        }
        case 1: {
            BillingResult r = BillingResponses.CANCELLED;
            ((BillingClientLifecycle) target).onSkuDetailsResponse(
                    r, null);
            break;
        }

        case 2: {
            BillingResult r = BillingResponses.CANCELLED;
            ((BillingClientLifecycle) target).onPurchaseHistoryResponse(
                    r, null);
            break;
        }
        default: {
            BillingResult r = BillingResponses.CANCELLED;
            // The target is cast to BillingClientLifecycle.ConsumeCallback and checked for null,
            // throwing if either fails.
            Objects.requireNonNull(
                    (BillingClientLifecycle.ConsumeCallback) target);
            break;
        }
    }
    }
}
