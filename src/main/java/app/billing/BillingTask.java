/*
 * Runs one billing service call chosen by the type its constructor sets, with payload and extra
 * holding that type's arguments, cast back in call(). Types 0 and 3 return the result of
 * getReplaceSkuIntent or getReplaceSkusIntent straight to the caller. Types 2 (consume) and 1
 * (purchase history) return null and instead hand their outcome, with the client, to b_2.e inside
 * a ConsumeResultTask or CallbackTask. Purchase history is read page by page, following
 * continuation tokens until one comes back empty.
 */
package app.billing;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import service.BundleHelper;

/**
 * Runs one request against the billing service: a replace intent for a SKU,
 * the purchase history, a consume, or a replace intent for a subscription.
 */
public final class BillingTask implements Callable {

    /**
     * Which request {@link #call} runs.
     */
    public final int type;
    public final b_2 client;
    /**
     * Meaning depends on type: payload is the SkuDetails (0, 3), the history listener (1) or the
     * TokenHolder (2); extra is the old SKU (0), the item type (1), the consume callback (2) or
     * the SkuWrapper (3).
     */
    public final Object payload;
    public final Object extra;

    /**
     * The String stored in extra is sent as the item type of getPurchaseHistory; the listener in
     * payload is what a CallbackTask of kind 1 reports to.
     */
    public BillingTask(b_2 client,
                       String token,
                       PurchaseHistoryListener listener) {
        this.type = 1;
        this.client = client;
        this.extra = token;
        this.payload = listener;
    }

    public BillingTask(b_2 client,
                       TokenHolder payload,
                       ConnectionCallback callback) {
        this.type = 2;
        this.client = client;
        this.payload = payload;
        this.extra = callback;
    }

    public BillingTask(b_2 client,
                       SkuDetails details,
                       String oldSku) {
        this.type = 0;
        this.client = client;
        this.payload = details;
        this.extra = oldSku;
    }

    /**
     * Unlike the other constructors, extra gets the first argument here; its sku is sent as a
     * one-element list in call().
     */
    public BillingTask(b_2 client,
                       SkuWrapper destination,
                       SkuDetails origin) {

        this.type = 3;
        this.client = client;
        this.extra = destination;
        this.payload = origin;
    }

    @Override
    public final Object call() throws RemoteException {
        switch(this.type) {
            case 2: {
                Bundle response;
                try {
                    final String packageName = this.client.f.getPackageName();
                    final String token = ((TokenHolder) this.payload).token;
                    int level = BundleHelper.level;
                    final Bundle params = new Bundle();
                    params.putString("playBillingLibraryVersion", this.client.b);
                    response = this.client.g.consumePurchase(9, packageName, token, params);
                } catch (final Exception e) {
                    // Any exception, from the package lookup or the consume call, goes on as a
                    // CallbackTask of kind 2, and no response is parsed.
                    b_2.e(this.client, new CallbackTask(this, e));
                    return null;
                }
                final int responseCode = BundleHelper
                        .getResponseCode(response, "BillingClient");
                final String debugMessage = BundleHelper
                        .getDebugMessage(response, "BillingClient");
                // Code and debug message are passed on whatever their value, so a non-OK consume
                // is reported through ConsumeResultTask too.
                b_2.e(this.client, new ConsumeResultTask(this, responseCode, debugMessage));
                return null;
            }

            case 1: {
                final String itemType = (String) this.extra;
                final String value = String.valueOf(itemType);
                if (value.length() != 0) {
                    final String message = "Querying purchase history, item type: ".concat(value);
                }
                int level = BundleHelper.level;
                Log.isLoggable("BillingClient", 2);
                androidx.appcompat.widget.m_2 result = null;
                final ArrayList<PurchaseHistoryRecord> list = new ArrayList<PurchaseHistoryRecord>();
                final Bundle params = new Bundle();
                params.putString("playBillingLibraryVersion", this.client.b);
                // Both flags must be set; SupportCheckTask sets m when the in-app version it found
                // is at least 9.
                if (this.client.m && this.client.q) {
                    params.putBoolean("enablePendingPurchases", true);
                }
                // Null asks for the first page; afterwards it holds the token of the page just
                // read. Records from every page gather in list: a first page of 2 records with a
                // token, then a page of 1 without one, ends with OK and 3 records.
                String continuationToken = null;
                history:
                while (true) {
                    // SupportCheckTask sets l when the in-app version is at least 6; otherwise the
                    // loop ends at once with FEATURE_UNSUPPORTED.
                    if (this.client.l) {
                        Bundle response;
                        try {
                            response = this.client.g.getPurchaseHistory(6, this.client.f.getPackageName(), itemType, continuationToken, params);
                        } catch (final RemoteException ex) {
                            final String error = String.valueOf(ex);
                            final StringBuilder builder = new StringBuilder(error.length() + 64);
                            Log.isLoggable("BillingClient", 5);
                            result = new androidx.appcompat.widget.m_2(BillingResponses.REMOTE_FAILURE, null);
                            // This break leaves the while loop only, and the result carries no
                            // list, so records from earlier pages are dropped.
                            break;
                        }
                        final BillingResult checked = ResponseChecker.check(response, "BillingClient", "getPurchaseHistory()");
                        if (checked != BillingResponses.OK) {
                            result = new androidx.appcompat.widget.m_2(checked, null);
                            break;
                        }
                        final ArrayList<String> skus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        final ArrayList<String> purchases = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        final ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The three lists are read in step by index, so the item and signature
                        // lists must be at least as long as the data list.
                        for (int i = 0; i < purchases.size(); ++i) {
                            final String data = purchases.get(i);
                            final String signature = signatures.get(i);
                            final String sku = String.valueOf(skus.get(i));
                            if (sku.length() != 0) {
                                final String message = "Purchase record found for sku : ".concat(sku);
                            }
                            Log.isLoggable("BillingClient", 2);
                            try {
                                final PurchaseHistoryRecord record = new PurchaseHistoryRecord(data, signature);
                                final JSONObject json = record.c;
                                // A record without a token is only logged, and still kept.
                                if (TextUtils.isEmpty(json.optString("token", json.optString("purchaseToken")))) {
                                    Log.isLoggable("BillingClient", 5);
                                }
                                list.add(record);
                            } catch (JSONException parseError) {
                                final String error = String.valueOf(parseError);
                                final StringBuilder builder = new StringBuilder(error.length() + 48);
                                Log.isLoggable("BillingClient", 5);
                                result = new androidx.appcompat.widget.m_2(BillingResponses.PARSE_FAILURE, null);
                                // The labelled break leaves the paging loop from inside the for
                                // loop.
                                break history;
                            }
                        }
                        continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
                        final String tokenText = String.valueOf(continuationToken);
                        if (tokenText.length() != 0) {
                            final String message = "Continuation token: ".concat(tokenText);
                        }
                        Log.isLoggable("BillingClient", 2);
                        if (TextUtils.isEmpty(continuationToken)) {
                            result = new androidx.appcompat.widget.m_2(BillingResponses.OK, list);
                            break;
                        }
                    }
                    else {
                        Log.isLoggable("BillingClient", 5);
                        result = new androidx.appcompat.widget.m_2(BillingResponses.FEATURE_UNSUPPORTED, null);
                        break;
                    }
                }
                // Every way out of the loop sets result before breaking, so the CallbackTask
                // always gets a non-null value.
                b_2.e(this.client, new CallbackTask(this, result));
                return null;
            }

            // The constructors only set types 0 to 3, so this branch runs only for type 3.
            default: {
                return this.client.g
                        .getReplaceSkusIntent(5, this.client.f.getPackageName(),
                                Arrays.asList(((SkuWrapper) this.extra).sku), ((SkuDetails) this.payload).b(), "subs", null);
            }
            case 0:
                return this.client.g
                        .getReplaceSkuIntent(3, this.client.f.getPackageName(),
                                ((SkuDetails) this.payload).b(), (String) this.extra, null);

        }
    }

}
