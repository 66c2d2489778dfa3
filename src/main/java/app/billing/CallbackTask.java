/*
 * Runs one of four follow-ups chosen by kind, each set by its own constructor. Kind 0 reports a
 * setup result to a ConnectionHolder's listener under that holder's lock. Kind 1 unpacks a
 * purchase history result for the BillingTask's listener, and kind 2 handles a failed consume.
 * Kind 3 cancels a Future that is still running and runs its fallback.
 */
package app.billing;

import android.util.Log;

import com.gallevik.stashpass.billing.BillingClientLifecycle;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import service.BundleHelper;

/**
 * Delivers the outcome of a billing operation to its listener, or cancels
 * a pending task that has not finished and runs its fallback.
 */
public final class CallbackTask implements Runnable {

    public final int kind;

    /**
     * Per kind: the Future (3), setup status (0), history result (1) or exception (2); second
     * holds the fallback, holder or BillingTask.
     */
    public final Object first;

    public final Object second;

    public CallbackTask(Future future,
                        Runnable timeout) {
        this.kind = 3;
        this.first = future;
        this.second = timeout;
    }

    public CallbackTask(ConnectionHolder connection,
                        BillingResult status) {
        this.kind = 0;
        this.second = connection;
        this.first = status;
    }

    public CallbackTask(BillingTask task,
                        androidx.appcompat.widget.m_2 result) {
        this.kind = 1;
        this.second = task;
        this.first = result;
    }

    public CallbackTask(BillingTask client,
                        Exception exception) {
        this.kind = 2;
        this.second = client;
        this.first = exception;
    }

    @Override
    public void run() {
        switch(this.kind) {
            default: {
                // Only kind 3 reaches here. A finished or already cancelled future is left alone
                // and its fallback is not run.
                if ( ((Future<?>) first).isDone() ) return;
                if ( ((Future<?>) first).isCancelled() ) return;

                ((Future<?>) first).cancel(true);
                int level = BundleHelper.level;
                Log.isLoggable("BillingClient", 5);
                if (second != null) {
                    ((Runnable) second).run();
                }
                break;
            }
            case 0: {
                // A null listener is skipped; the check and the call both happen inside the
                // holder's lock.
                synchronized (((ConnectionHolder) second).lock) {
                    if ( ((ConnectionHolder) second).listener != null ) {
                        ((BillingClientLifecycle) ((ConnectionHolder) second).listener).
                                onSetupFinished( (BillingResult) first );
                    }
                }
                break;
            }
            case 1: {
                PurchaseHistoryListener listener = (PurchaseHistoryListener) ((BillingTask) second).payload;
                // The listener comes from the BillingTask's payload, the status from field b and
                // the records from field a of the result.
                BillingResult status = (BillingResult) ((androidx.appcompat.widget.m_2) first).b;
                List records = (List) ((androidx.appcompat.widget.m_2) first).a;
                ((BillingClientLifecycle) listener).onPurchaseHistoryResponse(
                        status, records);
                break;
            }
            case 2: {
                final String value = String.valueOf(first);
                final StringBuilder builder = new StringBuilder(value.length() + 32);
                int level = BundleHelper.level;
                Log.isLoggable("BillingClient", 5);
                ConnectionCallback callback = ((ConnectionCallback) ((BillingTask) second).extra);
                BillingResult error = BillingResponses.REMOTE_FAILURE;
                // The callback is taken from the task's extra; a null one throws
                // NullPointerException and one of another type ClassCastException.
                Objects.requireNonNull((BillingClientLifecycle.ConsumeCallback) callback);
                break;
            }
        }
    }
}
