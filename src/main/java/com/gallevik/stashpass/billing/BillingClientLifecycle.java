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

import androidx.appcompat.widget.m_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;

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

import billing.BillingFlowCallable;
import app.billing.BillingResponses;
import app.billing.BillingResult;
import billing.BillingServiceConnection;
import app.billing.BillingTask;
import app.billing.ConnectionCallback;
import app.billing.DispatchTask;
import app.billing.PurchaseHistoryListener;
import billing.PurchaseReceiver;
import billing.PurchasesUpdatedListener;
import app.billing.SetupListener;
import app.billing.SkuDetailsListener;
import app.billing.SkuDetailsRequest;
import billing.SkuItem;
import app.billing.SkuWrapper;
import app.billing.TokenHolder;

import org.json.JSONException;
import org.json.JSONObject;

import helper.BundleHelper;

import lifecycle.LifecycleObserver;
import lifecycle.LiveValue;

import preferences.AppPreferences;

@SuppressWarnings("ALL")
public class BillingClientLifecycle implements LifecycleObserver,
    PurchasesUpdatedListener, SetupListener,
    SkuDetailsListener, PurchaseHistoryListener {

    public static volatile BillingClientLifecycle instance = null;
    public static AppPreferences entitlements;

    public static boolean skuQueryRunning = false;
    public com.android.billingclient.api.a_2 billingClient;
    public Application application;

    public LiveValue<List<Purchase>> activePurchases = new LiveValue<>();
    public LiveValue<List<Purchase>> purchaseUpdates = new LiveValue<>();

    public LiveValue<Map<String, SkuDetails>> skuDetails = new LiveValue<>();

    public BillingClientLifecycle(Application application) {
        this.application = application;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Application application = this.application;
        if (application == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new b_2(null, application, this);
        if (!billingClient.a()) {
            b_2 client = (b_2) billingClient;
            BillingResult setupResult;
            if (client.a()) {
                Log.isLoggable("BillingClient", 2);
                setupResult = BillingResponses.OK;
            } else {
                int connectionState = client.a;
                if (connectionState == 1) {
                    Log.isLoggable("BillingClient", 5);
                    setupResult = BillingResponses.ALREADY_CONNECTING;
                } else if (connectionState == 3) {
                    Log.isLoggable("BillingClient", 5);
                    setupResult = BillingResponses.SERVICE_DISCONNECTED;
                } else {
                    client.a = 1;
                    m_2 broadcastManager = client.d;
                    PurchaseReceiver receiver = (PurchaseReceiver) broadcastManager.b;
                    Context context = (Context) broadcastManager.a;
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // register the purchases-updated receiver only once
                    if (!receiver.registered) {
                        context.registerReceiver((PurchaseReceiver) receiver.owner.b, filter);
                        receiver.registered = true;
                    }
                    Log.isLoggable("BillingClient", 2);
                    client.h = new BillingServiceConnection(client, this);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    List<ResolveInfo> services = client.f.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String className = serviceInfo.name;
                            if ("com.android.vending".equals(packageName) && className != null) {
                                ComponentName component = new ComponentName(packageName, className);
                                Intent explicitIntent = new Intent(intent);
                                explicitIntent.setComponent(component);
                                explicitIntent.putExtra("playBillingLibraryVersion", client.b);
                                if (client.f.bindService(explicitIntent, client.h, 1)) {
                                    Log.isLoggable("BillingClient", 2);
                                    return;
                                }
                            }
                            Log.isLoggable("BillingClient", 5);
                        }
                    }
                    client.a = 0;
                    Log.isLoggable("BillingClient", 2);
                    setupResult = BillingResponses.BIND_FAILED;
                }
            }
            onSetupFinished(setupResult);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        billingClient.a();
    }

    @Override
    public void onSetupFinished(BillingResult billingResult) {
        if (billingResult.responseCode == 0) {
            skuQueryRunning = true;
            ArrayList<String> skuNames = new ArrayList<>();
            skuNames.add("submonthstashplus1");
            skuNames.add("subyearstashplus1");
            ArrayList<String> skuList = new ArrayList<>(skuNames);

            b_2 client = (b_2) billingClient;
            if (!client.a()) {
                onSkuDetailsResponse( BillingResponses.SERVICE_DISCONNECTED, null);
            } else if (TextUtils.isEmpty("subs")) {
                Log.isLoggable("BillingClient", 5);
                onSkuDetailsResponse(BillingResponses.SUBSCRIPTIONS_UNAVAILABLE, null);

            } else {
                List<SkuItem> skuIds =  new ArrayList();
                for (String sku : new ArrayList<>(skuList)) {
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuIds.add(new SkuItem(sku));
                }

                SkuDetailsRequest skuDetailsRequest =
                        new SkuDetailsRequest(client, "subs", skuIds, this);
                Future _reqFuture = client.g(skuDetailsRequest, 30000L,
                        new DispatchTask((SkuDetailsListener) this));

                if (_reqFuture == null)
                    onSkuDetailsResponse(client.d(), null);
            }
            billingClient.b("inapp", this );
            billingClient.b("subs", this);
            queryPurchases();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        switch (result.responseCode) {
            case 0:
                if (skuDetailsList == null) {
                    skuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
                } else {
                    Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        newSkusDetailList.put(skuDetails.b(), skuDetails);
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
                        + result.responseCode);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        if (responseCode == null){
            Log.wtf("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
            return;
        }

        if (responseCode.responseCode == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    boolean _pendingState =
                            purchase.c.optInt("purchaseState", 1) == 4;

                    if ((_pendingState ? 2 : 1) == 1) {
                        if (!purchase.c.optBoolean("acknowledged", true)) {
                            acknowledgePurchase(purchase.a());
                        }

                        if ("prodallaccess1".equals(purchase.b())) {
                            entitlements.setAllAccess(true);
                            entitlements.setRedeemed(true);
                        }
                        else if ("submonthstashplus1".equals(purchase.b())) {
                            entitlements.setSubscriptionActive(true);
                            entitlements.setMonthlyPlan(true);
                        }
                        else if ("subyearstashplus1".equals(purchase.b())) {
                            entitlements.setSubscriptionActive(true);
                        }
                    }
                }
            }
            purchaseUpdates.postValue(purchases);
        }
    }

    public int launchBillingFlow(Activity activity, SkuWrapper params ) {
        SkuDetails skuDetails = params.skuDetailsList.get(0);
        final String newSku = skuDetails.b();

        Objects.requireNonNull(billingClient);
        b_2 client = (b_2) billingClient;

        BillingResult billingResult;

        if (!client.a()) {
            billingResult = BillingResponses.SERVICE_DISCONNECTED;

        } else {
            final String TAG = "BillingClient";
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.addAll(params.skuDetailsList);
            skuDetails = skuDetailsList.get(0);
            String skuType = skuDetails.c();

            if (skuType.equals("subs") && !client.i) {
                BillingResult _skuunsupResult = BillingResponses.SUBSCRIPTIONS_NOT_SUPPORTED;

                Log.isLoggable(TAG, 5);
                billingResult = _skuunsupResult;
            } else {
                String oldSku = params.oldSku;
                if (oldSku != null && !client.j) {
                    BillingResult _oldSkuUnsupportedResult = BillingResponses.OLD_SKU_UNSUPPORTED;
                    Log.isLoggable(TAG, 5);
                    billingResult = _oldSkuUnsupportedResult;
                } else {

                    boolean extraParamsSet = false;
                    if (params.isVr
                            || params.accountId != null
                            || params.obfuscatedProfileId != null
                            || params.prorationMode != 0
                            || params.keepSubscription) {
                        extraParamsSet = true;
                    }

                    if (extraParamsSet && !client.l) {
                        BillingResult _extraParamsUnsupportedResult = BillingResponses.EXTRA_PARAMS_UNSUPPORTED;
                        Log.isLoggable("BillingClient", 5);
                        billingResult = _extraParamsUnsupportedResult;
                    } else if (skuDetailsList.size() > 1 && !client.o) {
                        BillingResult _multiItemUnsupported = BillingResponses.MULTI_ITEM_UNSUPPORTED;
                        Log.isLoggable("BillingClient", 5);
                        billingResult = _multiItemUnsupported;
                    } else {
                        String skusString = "";
                        int count = 0;
                        while (count < skuDetailsList.size()) {
                            StringBuilder _skusBulider = new StringBuilder();
                            _skusBulider.append(skusString).append(skuDetailsList.get(count));
                            skusString = _skusBulider.toString();

                            count++;
                            if (count < skuDetailsList.size()) {
                                skusString = String.valueOf(skusString).concat(", ");
                            }
                        }

                        new StringBuilder(String.valueOf(skusString).length() + 41 + skuType.length());
                        Log.isLoggable(TAG, 2);

                        if (client.l) {
                            boolean subscribe = client.m;
                            boolean forceSubscribe = client.q;
                            String playBillingLibraryVersion = client.b;

                            Bundle extraParams = new Bundle();
                            extraParams.putString("playBillingLibraryVersion", playBillingLibraryVersion);
                            if (params.prorationMode != 0) {
                                extraParams.putInt("prorationMode", params.prorationMode);
                            }
                            if (!TextUtils.isEmpty(params.accountId)) {
                                extraParams.putString("accountId", params.accountId);
                            }
                            if (!TextUtils.isEmpty(params.obfuscatedProfileId)) {
                                extraParams.putString("obfuscatedProfileId", params.obfuscatedProfileId);
                            }
                            if (params.isVr) {
                                extraParams.putBoolean("vr", true);
                            }
                            if (!TextUtils.isEmpty(params.oldSku)) {
                                extraParams.putStringArrayList("skusToReplace",
                                        new ArrayList(Arrays.asList(params.oldSku)));
                            }
                            if (!TextUtils.isEmpty(params.oldSkuPurchaseToken)) {
                                extraParams.putString("oldSkuPurchaseToken", params.oldSkuPurchaseToken);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putString("paymentsSessionData", null);
                            }

                            if (subscribe && forceSubscribe) {
                                extraParams.putBoolean("enablePendingPurchases", true);
                            }

                            ArrayList<String> skuDetailsTokens = new ArrayList();
                            ArrayList<String> offerTokens = new ArrayList();
                            ArrayList<String> offerIds = new ArrayList();
                            ArrayList<Integer> offerTypes = new ArrayList();

                            boolean _offerSkuSet = false;
                            boolean _offerTokenOn = false;
                            boolean _offerTypeOn = false;

                            for (int i = 0, skuDetailsListSize = skuDetailsList.size(); i < skuDetailsListSize; ++i) {
                                SkuDetails sku = skuDetailsList.get(i);

                                if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                                    skuDetailsTokens.add(sku.b.optString("skuDetailsToken"));
                                }

                                String skuJson = sku.a;
                                String offerToken;
                                try {
                                    offerToken = new JSONObject(skuJson).optString("offer_id_token");
                                } catch (JSONException e) {
                                    offerToken = "";
                                }

                                String str = sku.b.optString("offer_id");
                                int type = sku.b.optInt("offer_type");

                                offerTokens.add(offerToken);

                                _offerSkuSet |= !TextUtils.isEmpty(offerToken);

                                offerIds.add(str);
                                _offerTokenOn |= !TextUtils.isEmpty(str);

                                offerTypes.add(type);
                                _offerTypeOn |= type != 0;
                            }
                            if (!skuDetailsTokens.isEmpty()) {
                                extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                            }
                            if (_offerSkuSet) {
                                if (!client.o) {
                                    billingResult = BillingResponses.OFFER_TOKEN_UNSUPPORTED;
                                    client.f(billingResult);
                                    return billingResult.responseCode;
                                }
                                else {
                                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                }
                            }
                            if (_offerTokenOn) {
                                extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                            }

                            if (_offerTypeOn) {
                                extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                            }

                            boolean setSkuPackageName = false;
                            if (!TextUtils.isEmpty(skuDetails.d())) {
                                extraParams.putString("skuPackageName", skuDetails.d());
                                setSkuPackageName = true;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putString("accountName", null);
                            }
                            if (skuDetailsList.size() > 1) {
                                ArrayList<String> _addlSkulist = new ArrayList<>(skuDetailsList.size() - 1);
                                for (int i = 1; i < skuDetailsList.size(); ++i) {
                                    SkuDetails _sku = skuDetailsList.get(i);

                                    _addlSkulist.add(_sku.b());
                                }

                                extraParams.putStringArrayList("additionalSkus", _addlSkulist);
                            }

                            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                extraParams.putString("proxyPackage", proxyPackage);

                                try {
                                    String proxyPackageVersion =
                                            client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName;
                                    extraParams.putString("proxyPackageVersion", proxyPackageVersion);
                                } catch (PackageManager.NameNotFoundException e) {
                                    extraParams.putString("proxyPackageVersion", "package not found");
                                }
                            }

                            int requestCode;
                            if (client.p && setSkuPackageName) {
                                requestCode = 15;
                            } else if (client.m) {
                                requestCode = 9;
                            } else if (params.isVr) {
                                requestCode = 7;
                            } else {
                                requestCode = 6;
                            }

                            final Bundle fExtraParams = extraParams;
                            final int vr = requestCode;
                            final String fskuType = skuType;
                            final b_2 ctx = client;

                            SkuDetails finalSkuDetails = skuDetails;
                            BillingFlowCallable _bgTask = new BillingFlowCallable(ctx, vr, finalSkuDetails, fskuType, params,
                                    fExtraParams);

                            Callable _bgTask2 = _bgTask;
                            Future future = client.g(_bgTask2, 5000L, null);
                            try {
                                Bundle buyIntentBundle =
                                        (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int _bgTaskResponse =
                                        BundleHelper.getResponseCode(buyIntentBundle, TAG);

                                BundleHelper.getDebugMessage(buyIntentBundle, TAG);
                                if (_bgTaskResponse != 0) {
                                    Log.isLoggable(TAG, 5);
                                    billingResult = new BillingResult();
                                    billingResult.responseCode = _bgTaskResponse;
                                    client.f(billingResult);
                                    return billingResult.responseCode;
                                } else {
                                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                    intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                    activity.startActivity(intent);
                                }
                            } catch (TimeoutException | CancellationException e) {
                                new StringBuilder(String.valueOf(skusString).length() + 68);
                                Log.isLoggable(TAG, 5);

                                billingResult = BillingResponses.SERVICE_TIMEOUT;
                                client.f(billingResult);
                                return billingResult.responseCode;
                            } catch (Exception e) {
                                new StringBuilder(String.valueOf(skusString).length() + 69);
                                Log.isLoggable(TAG, 5);

                                billingResult = BillingResponses.SERVICE_DISCONNECTED;
                                client.f(billingResult);
                                return billingResult.responseCode;
                            }

                            billingResult = BillingResponses.OK;
                            return billingResult.responseCode;
                        }

                        BillingTask _bgTask;

                        if (oldSku != null) {
                            _bgTask = new BillingTask(client, params, skuDetails);
                        }
                        else {
                            String finalSkuType = skuType;
                            _bgTask = new BillingTask(client, skuDetails, finalSkuType);
                        }

                        Future future = client.g((Callable) _bgTask, 5L * 1000L, null);
                        try {
                            Bundle buyIntentBundle = ((Bundle) future.get(5L * 1000L, TimeUnit.MILLISECONDS));
                            int response = BundleHelper.getResponseCode(buyIntentBundle, TAG);
                            BundleHelper.getDebugMessage(buyIntentBundle, TAG);

                            if (response != 0) {
                                Log.isLoggable(TAG, 5);
                                billingResult = new BillingResult();
                                billingResult.responseCode = response;
                                client.f(billingResult);
                                return billingResult.responseCode;
                            }

                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            intent.putExtra("BUY_INTENT", pendingIntent);
                            activity.startActivity(intent);

                        } catch (TimeoutException | CancellationException e) {
                            new StringBuilder(String.valueOf(skusString).length() + 68);
                            Log.isLoggable(TAG, 5);
                            billingResult = BillingResponses.SERVICE_TIMEOUT;
                            client.f(billingResult);
                            return billingResult.responseCode;

                        } catch (Exception e) {
                            new StringBuilder(String.valueOf(skusString).length() + 69);
                            Log.isLoggable(TAG, 5);
                            billingResult = BillingResponses.SERVICE_DISCONNECTED;
                            client.f(billingResult);
                            return billingResult.responseCode;
                        }

                        billingResult = BillingResponses.OK;
                        return billingResult.responseCode;
                    }
                }
            }
        }

        client.f(billingResult);
        return billingResult.responseCode;
    }

    public void acknowledgePurchase(String purchaseToken) {
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        final TokenHolder m_TokenHolder = new TokenHolder();
        m_TokenHolder.token = purchaseToken;

        final com.android.billingclient.api.a_2 finalBillingClient = billingClient;

        ConnectionCallback callback = new ConnectionCallback() {};

        b_2 finalbillingClient = (b_2) finalBillingClient;
        Future future;

        if (!finalbillingClient.a()) {
            BillingResult billingResult = BillingResponses.SERVICE_DISCONNECTED;
        } else if (TextUtils.isEmpty(m_TokenHolder.token)) {
            Log.isLoggable("BillingClient", 5);
            BillingResult billingResult = BillingResponses.DEVELOPER_ERROR;

        } else if (!finalbillingClient.m) {
            BillingResult billingResult = BillingResponses.FEATURE_NOT_SUPPORTED;
        } else {

            BillingTask billingTask =
                    new BillingTask(finalbillingClient, m_TokenHolder, callback);
            future = finalbillingClient.g(billingTask, 30000L, new DispatchTask(callback));

            if (future == null) {
                finalbillingClient.d();
            }
        }
    }

    public String formatPurchaseTime(long time) {
        SimpleDateFormat sdf =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return sdf.format(cal.getTime());
    }

    public void processPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            purchases.size();

            for (Purchase purchase : purchases) {
                purchase.b();
                purchase.toString();
                formatPurchaseTime(purchase.c.optLong("purchaseTime"));

                if ("prodallaccess1".equals(purchase.b())) {
                    entitlements.setAllAccess(true);
                    if (!entitlements.flags.contains("IsRedeemed")) {
                        entitlements.setRedeemed(true);
                    }
                }
                if ("submonthstashplus1".equals(purchase.b())) {
                    boolean auto_renew = purchase.c.optBoolean("autoRenewing");
                    entitlements.setSubscriptionActive(true);
                    entitlements.setMonthlyPlan(true);
                } else if ("subyearstashplus1".equals(purchase.b())) {
                    boolean auto_renew = purchase.c.optBoolean("autoRenewing");
                    entitlements.setSubscriptionActive(true);
                }

                if (!purchase.c.optBoolean("acknowledged", true)) {
                    acknowledgePurchase(purchase.a());
                }


            }
        }
        activePurchases.postValue(purchases);
    }

    public void queryPurchases() {
        billingClient.a();
        Purchase.a_2 resultInApps = billingClient.c("inapp");
        if (resultInApps != null && resultInApps.a != null) {
            List<Purchase> list = resultInApps.a;
            if (list.size() != 0) {
                processPurchases(resultInApps.a);
                return;
            }
            Purchase.a_2 resultInSubs = billingClient.c("subs");

            if (resultInSubs != null && resultInSubs.a != null) {
                List<Purchase> _activeSubs = resultInSubs.a;
                if (_activeSubs.size() == 0) {
                    // unsubscribed
                    entitlements.setSubscriptionActive(false);
                }
                processPurchases(resultInSubs.a);
                return;
            }
        }

        processPurchases(null);
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
        if (billingResult == null) {
            Log.wtf("BillingLifecycle", "onPurchaseHistoryResponse: null BillingResult");
            return;
        }

        if (billingResult.responseCode == 0 && records != null) {
            records.size();

            for (PurchaseHistoryRecord purchaseRecord : records) {

                purchaseRecord.a();
                purchaseRecord.toString();
                formatPurchaseTime(purchaseRecord.c.optLong("purchaseTime"));

                if ("prodallaccess1".equals(purchaseRecord.a())) {
                    entitlements.setAllAccess(true);
                    if (!entitlements.flags.contains("IsRedeemed")) {
                        entitlements.setRedeemed(true);
                    }
                }
                if ("submonthstashplus1".equals(purchaseRecord.a())) {
                    entitlements.setMonthlyPlan(true);
                } else if ("subyearstashplus1".equals(purchaseRecord.a())) {

                }
            }
        }

    }
}
