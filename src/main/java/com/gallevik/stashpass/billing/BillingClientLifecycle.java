/*
 * Connects to the Play Billing service when its lifecycle owner is created, then loads
 * subscription product details, purchase history and current purchases. Each purchase it sees
 * becomes flags on the shared static entitlements store. Results reach observers through three
 * LiveData fields updated with postValue, which works from any thread. Setup completion drives the
 * flow: onBillingSetupFinished starts the asynchronous SKU and history queries, whose callbacks
 * land back in this same object, and then calls queryPurchases directly. The static entitlements
 * field must be assigned before any purchase-handling path runs, because those paths dereference
 * it without a null check.
 */
package com.gallevik.stashpass.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.AcknowledgePurchaseParams;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;

import prefs.AppPreferences;

@SuppressWarnings("ALL")
public class BillingClientLifecycle implements LifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener,
    SkuDetailsResponseListener, PurchaseHistoryResponseListener {

    /**
     * SubApp assigns this under a class lock with double-checked locking, and volatile makes the
     * published reference visible to other threads.
     */
    public static volatile BillingClientLifecycle instance = null;
    /**
     * Shared entitlement store that every purchase handler here writes to; SubApp replaces it with
     * a fresh AppPreferences on each getBillingLifecycle call.
     */
    public static AppPreferences entitlements;

    /**
     * Set true when setup succeeds and false when the SKU details query reports a failure code; a
     * success or user-cancel result leaves it unchanged.
     */
    public static boolean skuQueryRunning = false;
    public BillingClient billingClient;
    public Application application;

    /**
     * Last list handed to processPurchases, which is null when no query result was available.
     */
    public MutableLiveData<List<Purchase>> activePurchases = new MutableLiveData<>();
    /**
     * Purchases delivered by onPurchasesUpdated after an OK response; the posted list can be null.
     */
    public MutableLiveData<List<Purchase>> purchaseUpdates = new MutableLiveData<>();

    /**
     * Subscription details keyed by SKU string; this is an empty map when the query succeeds but
     * returns no list.
     */
    public MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();

    public BillingClientLifecycle(Application application) {
        this.application = application;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Application application = this.application;
        // The library's builder rejects a client built without enablePendingPurchases, and passing
        // this as the listener routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            // startConnection reports back through onBillingSetupFinished on this object.
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        billingClient.isReady();
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // 0 is the library's OK code; any other result starts no queries.
        if (billingResult.getResponseCode() == 0) {
            skuQueryRunning = true;
            ArrayList<String> skuNames = new ArrayList<>();
            skuNames.add("submonthstashplus1");
            skuNames.add("subyearstashplus1");
            ArrayList<String> skuList = new ArrayList<>(skuNames);

            // Only the two subscription SKUs are requested here, and their results arrive in
            // onSkuDetailsResponse.
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("subs").setSkusList(skuList).build(), this);
            // Both history queries share onPurchaseHistoryResponse, so in-app and subscription
            // records go through the same SKU matching.
            billingClient.queryPurchaseHistoryAsync("inapp", this );
            billingClient.queryPurchaseHistoryAsync("subs", this);
            // Runs synchronously on this callback's thread, unlike the asynchronous queries above.
            queryPurchases();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        // Codes -1 and 2 through 6 are the library's failure codes and clear skuQueryRunning; 1, a
        // user cancel, is ignored, and any other code is logged.
        switch (result.getResponseCode()) {
            case 0:
                if (skuDetailsList == null) {
                    skuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
                } else {
                    // The map is keyed by getSku, so if the list holds the same SKU twice, the
                    // later entry wins.
                    Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        newSkusDetailList.put(skuDetails.getSku(), skuDetails);
                        skuDetails.toString();
                    }
                    skuDetails.postValue(newSkusDetailList);
                    newSkusDetailList.size();

                }
                break;
            case -1:
            case 2:
            case 5:
            case 6:
            case 3:
            case 4:
                skuQueryRunning = false;
                break;
            case 1:
                break;
            default:
                Log.wtf("BillingLifecycle", "onSkuDetailsResponse3: "
                        + result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        if (responseCode == null){
            Log.wtf("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
            return;
        }

        if (responseCode.getResponseCode() == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // (_pendingState ? 2 : 1) == 1 holds exactly when the purchase is not PENDING,
                    // so purchased and unspecified states are acknowledged and granted, while
                    // pending ones wait for a later update.
                    boolean _pendingState =
                            purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;

                    if ((_pendingState ? 2 : 1) == 1) {
                        if (!purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase.getPurchaseToken());
                        }

                        // Only the first SKU of a purchase is compared, so each purchase must list
                        // at least one SKU. For example, submonthstashplus1 sets subscription
                        // active and monthly plan, while subyearstashplus1 sets subscription
                        // active only.
                        if ("prodallaccess1".equals(purchase.getSkus().get(0))) {
                            entitlements.setAllAccess(true);
                            entitlements.setRedeemed(true);
                        }
                        else if ("submonthstashplus1".equals(purchase.getSkus().get(0))) {
                            entitlements.setSubscriptionActive(true);
                            entitlements.setMonthlyPlan(true);
                        }
                        else if ("subyearstashplus1".equals(purchase.getSkus().get(0))) {
                            entitlements.setSubscriptionActive(true);
                        }
                    }
                }
            }
            // Posted for every OK response, even when purchases is null or every purchase is
            // pending.
            purchaseUpdates.postValue(purchases);
        }
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params ) {
        // Throws NullPointerException if create has not built the client yet; the returned int is
        // the library's response code.
        Objects.requireNonNull(billingClient);
        return billingClient.launchBillingFlow(activity, params).getResponseCode();
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseResponseListener callback = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };

        // The result is discarded, but an unacknowledged purchase is acknowledged again the next
        // time it reaches onPurchasesUpdated or processPurchases.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(), callback);
    }

    /**
     * Renders epoch milliseconds in the same layout as Date.toString, using the default locale and
     * time zone; a new formatter per call means none is shared across threads.
     */
    public String formatPurchaseTime(long time) {
        SimpleDateFormat sdf =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return sdf.format(cal.getTime());
    }

    /**
     * Grants flags from each purchase and acknowledges any unacknowledged ones, then posts the
     * list, or null, to activePurchases. Unlike onPurchasesUpdated, it does not skip pending
     * purchases.
     */
    public void processPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            purchases.size();

            for (Purchase purchase : purchases) {
                purchase.getSkus().get(0);
                purchase.toString();
                formatPurchaseTime(purchase.getPurchaseTime());

                if ("prodallaccess1".equals(purchase.getSkus().get(0))) {
                    entitlements.setAllAccess(true);
                    // Redeemed is set only when flags does not already contain IsRedeemed.
                    if (!entitlements.flags.contains("IsRedeemed")) {
                        entitlements.setRedeemed(true);
                    }
                }
                if ("submonthstashplus1".equals(purchase.getSkus().get(0))) {
                    boolean auto_renew = purchase.isAutoRenewing();
                    entitlements.setSubscriptionActive(true);
                    entitlements.setMonthlyPlan(true);
                } else if ("subyearstashplus1".equals(purchase.getSkus().get(0))) {
                    boolean auto_renew = purchase.isAutoRenewing();
                    entitlements.setSubscriptionActive(true);
                }

                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase.getPurchaseToken());
                }


            }
        }
        activePurchases.postValue(purchases);
    }

    /**
     * Each path ends in exactly one processPurchases call; it passes null when the client, the
     * in-app result or the subscription result is missing.
     */
    public void queryPurchases() {
        if (billingClient == null) {
            processPurchases(null);
            return;
        }
        billingClient.isReady();
        // In-app purchases are checked first, and a non-empty in-app list is processed without
        // querying subscriptions. For example, a single prodallaccess1 purchase grants all access
        // and returns, leaving the subscription flags untouched.
        Purchase.PurchasesResult resultInApps = billingClient.queryPurchases("inapp");
        if (resultInApps != null && resultInApps.getPurchasesList() != null) {
            List<Purchase> list = resultInApps.getPurchasesList();
            if (list.size() != 0) {
                processPurchases(resultInApps.getPurchasesList());
                return;
            }
            Purchase.PurchasesResult resultInSubs = billingClient.queryPurchases("subs");

            if (resultInSubs != null && resultInSubs.getPurchasesList() != null) {
                List<Purchase> _activeSubs = resultInSubs.getPurchasesList();
                // An empty subscription list means no active subscription, so the flag is cleared
                // before the empty list is posted.
                if (_activeSubs.size() == 0) {
                    // unsubscribed
                    entitlements.setSubscriptionActive(false);
                }
                processPurchases(resultInSubs.getPurchasesList());
                return;
            }
        }

        processPurchases(null);
    }

    /**
     * Unlike the live purchase paths, a monthly record here sets only the monthly-plan flag and
     * never sets subscription active, and a yearly record changes nothing.
     */
    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
        if (billingResult == null) {
            Log.wtf("BillingLifecycle", "onPurchaseHistoryResponse: null BillingResult");
            return;
        }

        if (billingResult.getResponseCode() == 0 && records != null) {
            records.size();

            for (PurchaseHistoryRecord purchaseRecord : records) {

                purchaseRecord.getSkus().get(0);
                purchaseRecord.toString();
                formatPurchaseTime(purchaseRecord.getPurchaseTime());

                // Only the first SKU of each record is read; an all-access record grants access
                // the same way processPurchases does.
                if ("prodallaccess1".equals(purchaseRecord.getSkus().get(0))) {
                    entitlements.setAllAccess(true);
                    if (!entitlements.flags.contains("IsRedeemed")) {
                        entitlements.setRedeemed(true);
                    }
                }
                if ("submonthstashplus1".equals(purchaseRecord.getSkus().get(0))) {
                    entitlements.setMonthlyPlan(true);
                } else if ("subyearstashplus1".equals(purchaseRecord.getSkus().get(0))) {

                }
            }
        }

    }
}
