package com.gallevik.stashpass.autofill.service;

import android.annotation.SuppressLint;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.gallevik.stashpass.R;

import app.nfc.AppState;
import sharing.CompanyListFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Autofill service that offers one authentication entry for recognised login, email or card fields
 * in other apps. The user picks the values in the app's own screen.
 */
@SuppressLint("NewApi")
public class StashService extends AutofillService {
    public ArrayList<String> idPackages = new ArrayList<>();
    public static String targetPackage = "";

    @Override
    public void onConnected() {
        super.onConnected();

    }

    @Override
    public void onFillRequest(FillRequest request,
                              CancellationSignal cancellationSignal,
                              FillCallback callback) {

        List<FillContext> fillContexts = request.getFillContexts();
        // The last fill context holds the most recent screen structure.
        AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();

        ArrayMap<String, AutofillId> fields = new ArrayMap<>();

        int nodes = structure.getWindowNodeCount();
        for (int i = 0; i < nodes; i++) {
            AssistStructure.WindowNode windowNode = structure.getWindowNodeAt(i);
            collectFields(fields, windowNode.getRootViewNode());
        }

        // A field key containing "search" ends the request without calling the callback at all.
        for (Map.Entry<String, AutofillId> entry : fields.entrySet()) {
            String keyString = entry.getKey();
            String lowerCaseString = keyString.toLowerCase();

            if (lowerCaseString.contains("search")) {
                return;
            }
        }
        // A null response tells the system this service has nothing to offer.
        if (fields.isEmpty()){
            callback.onSuccess(null);
        } else if (fields.containsKey("emailAddress") || fields.containsKey("phone number") || fields.containsKey("creditCardNumber") ||
                fields.containsKey("card number") || fields.containsKey("username") ||fields.containsKey("name") ||
                fields.containsKey("password")) {

            // ids and hints are parallel: index i holds a key and the view it maps to.
            final int size = fields.size();
            final String[] hints = new String[size];
            final AutofillId[] ids = new AutofillId[size];
            for (int i = 0; i < size; i++) {
                hints[i] = fields.keyAt(i);
                ids[i] = fields.valueAt(i);
            }

                FillResponse fillResponse = null;
                // targetPackage is static, so it keeps the previous request's package when no
                // activity component is reported.
                if (structure.getActivityComponent() != null) {
                    targetPackage = structure.getActivityComponent().getPackageName();
                }

                // Requests from this app itself get a null response. Other apps get one entry that
                // launches the sharing screen through the IntentSender.
                if (!targetPackage.equalsIgnoreCase(getPackageName())){
                    CompanyListFragment.browserPackage = targetPackage;
                    AppState.autofillRequest = true;
                    IntentSender sender = CompanyListFragment.createSharingIntent(this, null, hints, ids, true);
                    // Add to fillResponse
                    RemoteViews remoteView = createListItem(getPackageName(), "Autofill with Stash");
                    fillResponse = new FillResponse.Builder()
                            .setAuthentication(ids, sender, remoteView)
                            .build();
                }
            callback.onSuccess(fillResponse);
        }else {
        }

    }

    @Override
    public void onSaveRequest(SaveRequest saveRequest, SaveCallback saveCallback) {
        // Saving is never performed, but the callback still reports success so the system ends the
        // request.
        Toast.makeText(getApplicationContext(), "Save not supported", Toast.LENGTH_LONG).show();
        saveCallback.onSuccess();
    }

    /**
     * Walks the view tree depth-first. Only the first node mapped to a given key is kept.
     */
    public final void collectFields(Map<String, AutofillId> fields, AssistStructure.ViewNode node) {
        try {
            String idPackage = node.getIdPackage();
            if (idPackage != null ) {
                idPackages.add(idPackage);
            }

            if (idPackage != null) {
                if (!this.getPackageName().equals(idPackage)) {
                    if ("android".equals(idPackage)) {
                    }
                }
            } else {
                if(this.getPackageName().equals(idPackage)){
                    idPackages.add(this.getPackageName());
                    AppState.autofillRequest = false;
                }

            }
        } catch (Exception e) {
        }

        String hint = node.getHint();
        String mappedKey = mapHintToKey(node, hint);

        // The id entry is tried only when the hint is empty or null.
        if (mappedKey == null) {
            if (TextUtils.isEmpty(hint)) {
                String idEntry = node.getIdEntry();
                mappedKey = mapHintToKey(node, idEntry);
            }
        }

        if (mappedKey != null) {
            AutofillId autofillId = node.getAutofillId();
            if (!fields.containsKey(mappedKey) && mappedKey.length()!=0){
                fields.put(mappedKey, autofillId);
            }
        }

        int childrenSize = node.getChildCount();
        for (int i = 0; i < childrenSize; i++) {
            AssistStructure.ViewNode childNode = node.getChildAt(i);

            collectFields(fields, childNode);
        }
    }

    public String mapHintToKey(AssistStructure.ViewNode node, String hint) {
        if (hint == null) {
            return null;
        }
        String normalizedHint = hint.toLowerCase();

        // Hints mentioning labels or containers never become fields.
        if(normalizedHint.contains("label") || normalizedHint.contains("container"))
            return null;

        switch (normalizedHint) {
            case "username":
                return "username";
            case "emailAddress":
                return "emailAddress";
            case "creditCardNumber":
                return "creditCardNumber";
            case "name":
                return "name";
            case "password":
                return "password";
            case "email address":
                break;
            default:
                break;
        }

        if (normalizedHint.contains("username") || (normalizedHint.contains("login") && normalizedHint.contains(
                "id")) || normalizedHint.contains("et_signin_olid")) {
            return "username";
        }

        else if (normalizedHint.equals("email") || normalizedHint.equals("your email")) {
            return "emailAddress";
        } else if (normalizedHint.equals("name")) {
            return "name";
        } else if (normalizedHint.equals("cardnumber")) {
            return "creditCardNumber";
        } else if (normalizedHint.equals("creditCardNumber")) {
            return "creditCardNumber";
        } else if (normalizedHint.equals("enter your password")) {
            return "password";
        } else if (normalizedHint.equals("password") || normalizedHint.equals("et_signin_passcode") || normalizedHint.equals("your password")) {
            return "password";
        }

        // Unrecognised hints are returned as they are, but only for enabled nodes that accept
        // autofill.
        if(!node.isEnabled() || node.getAutofillType() == View.AUTOFILL_TYPE_NONE)
            return null;
        return hint;
    }

    public static RemoteViews createListItem(String packageName ,CharSequence text ) {
        RemoteViews remoteView = new RemoteViews(packageName, R.layout.autofill_service_list_item);
        remoteView.setTextViewText(R.id.text, text );
        remoteView.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        return remoteView;
    }

    /**
     * Builds num identical datasets, one per loop pass. Keys containing "password" take
     * AppState.filterText and all other keys take AppState.searchText.
     */
    public static FillResponse buildFillResponse(Context context,
                                                  ArrayMap<String, AutofillId> fields, int num,
                                                  boolean showAuth) {
        String packageName = context.getPackageName();
        FillResponse.Builder fillResponseBuilder = new FillResponse.Builder();

        for (int i = 1; i <= num; i++) {
            Dataset.Builder datasetBuilder = new Dataset.Builder();

            for (Map.Entry<String, AutofillId> entry : fields.entrySet()) {
                String key = entry.getKey();
                AutofillId autofillId = entry.getValue();

                String userValue;
                if (key.contains("password")) {
                    userValue = AppState.filterText;
                    AppState.autofillRequest = false;
                } else {
                    userValue = AppState.searchText;
                }

                // Password values are not shown in the suggestion; "Tap to Autofill" is displayed
                // instead.
                RemoteViews remoteView = createListItem(packageName, key.contains("password") ? "Tap to Autofill" : userValue);

                datasetBuilder.setValue(autofillId, AutofillValue.forText(userValue), remoteView);
            }

            Dataset dataset = datasetBuilder.build();

            if (showAuth) {
                Dataset.Builder datasetBuilderAuth = new Dataset.Builder();
                for (Map.Entry<String, AutofillId> entry : fields.entrySet()) {
                    AutofillId autofillId = entry.getValue();

                    String authText = AppState.searchText;

                    if (authText == null)
                        authText = "";

                    IntentSender sender = CompanyListFragment.createSharingIntent(context, dataset, null, null, false);

                    RemoteViews authPresentation = createListItem(packageName, "Tap to auth " + authText);

                    datasetBuilderAuth.setValue(autofillId, null, authPresentation).setAuthentication(sender);
                }
            }

            fillResponseBuilder.addDataset(dataset);
        }

        Collection<AutofillId> fieldIds = fields.values();
        AutofillId[] idArray = new AutofillId[fieldIds.size()];
        fieldIds.toArray(idArray);
        // Lists every collected field in the save info.
        fillResponseBuilder
                .setSaveInfo(new SaveInfo
                        .Builder(SaveInfo.SAVE_DATA_TYPE_GENERIC, idArray)
                        .build());

        return fillResponseBuilder.build();
    }
}
