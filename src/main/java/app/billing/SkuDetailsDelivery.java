/*
 * Passes a SkuDetailsResult to the listener of the request it came from, as a BillingResult and a
 * details list.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;
import com.gallevik.stashpass.billing.BillingClientLifecycle;

import java.util.List;

/**
 * Hands a SKU details result to the listener of its request.
 */
public final class SkuDetailsDelivery implements Runnable {

    public final SkuDetailsRequest source;
    public final SkuDetailsResult result;

    public SkuDetailsDelivery(SkuDetailsRequest request,
                              SkuDetailsResult result) {
        this.source = request;
        this.result = result;
    }

    @Override
    public void run() {
        final AccountsFragment listener = this.source.listener;
        // A new BillingResult is built, copying only the response code from the result.
        final BillingResult response = new BillingResult();
        response.responseCode = this.result.responseCode;
        final List<SkuDetails> details = this.result.details;
        ((BillingClientLifecycle) listener).onSkuDetailsResponse(response, details);
    }
}
