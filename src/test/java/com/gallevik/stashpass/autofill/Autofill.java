package com.gallevik.stashpass.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.Dataset;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.TestState;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.autofill.service.StashService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.data.CompanyDao;
import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.nfc.AppState;
import cardsim.SimCard;
import crypto.CryptoEngine;
import prefs.AppPreferences;
import sharing.CompanyListFragment;
import util.CryptoUtils;

/** Test-only builders for what the system hands the autofill service, and the app's stored accounts. */
final class Autofill {
    static final String SHOP = "com.example.shop";
    static byte[] key;
    /** The fields of the latest form, in order; the first has the focus. */
    static final List<AutofillId> fields = new ArrayList<>();

    /** Fresh app state; phone storage when card is null, else the card as primary card. Paid. */
    static DatabaseHelper reset(SimCard card) {
        TestState.reset();
        StashService.targetPackage = "";
        AppState.autofillRequest = false;
        Context ctx = RuntimeEnvironment.getApplication();
        TestState.paid();
        AppPreferences prefs = new AppPreferences(ctx);
        prefs.editor.putBoolean("IsFreeTrail", card == null).commit();
        if (card != null) SimCard.enableNfc(ctx);
        key = new CryptoEngine(2).generateKey();
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        ContentValues v = new ContentValues();
        v.put("uid", card == null ? new byte[]{0} : card.uid);
        v.put("code", new byte[0]);
        v.put("key", key);
        v.put("backup", 0);
        v.put("created_at", new Date().toString());
        v.put("updated_at", new Date().toString());
        db.insert("device", v);
        return db;
    }

    /** One account stored as the add-account screen stores it; in card mode its data is on the card. */
    static void account(DatabaseHelper db, SimCard card, String company, String user, String pass) throws Exception {
        CompanyDao.companyName = null;
        CompanyDao.loadCompanyByName(db, company);
        if (CompanyDao.companyName == null) CompanyDao.addCompany(db, company);
        CompanyDao.loadCompanyByName(db, company);
        byte[] data = new CryptoEngine(2).encrypt(key, (user + "\t" + CryptoUtils.encrypt(pass)).getBytes(StandardCharsets.UTF_8), null).get("Byte_Content");
        int location = AccountWriter.computeNextMemoryLocation(db, -1);
        if (card != null) System.arraycopy(data, 0, card.storage, location, data.length);
        AccountWriter.insertAccount(db, user, "uuid-" + user, CompanyDao.companyId, location, data.length, card == null ? data : new byte[0]);
    }

    /** The screen of app pkg with one text field per hint, as the system captures it. */
    static AssistStructure form(String pkg, String... hints) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(screen);
        layout.addView(new TextView(screen));
        fields.clear();
        for (String hint : hints) {
            EditText field = new EditText(screen);
            field.setHint(hint);
            layout.addView(field);
            fields.add(field.getAutofillId());
        }
        screen.setContentView(layout);
        AssistStructure structure = ReflectionHelpers.callConstructor(AssistStructure.class,
                ClassParameter.from(Activity.class, screen), ClassParameter.from(boolean.class, true), ClassParameter.from(int.class, 0));
        structure.setActivityComponent(new ComponentName(pkg, pkg + ".LoginActivity"));
        return structure;
    }

    static StashService service() {
        return Robolectric.buildService(StashService.class).create().get();
    }

    /** The screen as the system hands it over, focus in the first field. */
    static FillContext context(AssistStructure structure) {
        return ReflectionHelpers.callConstructor(FillContext.class, ClassParameter.from(int.class, 1),
                ClassParameter.from(AssistStructure.class, structure), ClassParameter.from(AutofillId.class, fields.get(0)));
    }

    /** Sends the fill request to the service; the response it answers, or null. */
    static FillResponse fill(AssistStructure structure) {
        FillRequest request = ReflectionHelpers.callConstructor(FillRequest.class, ClassParameter.from(int.class, 1),
                ClassParameter.from(List.class, Collections.singletonList(context(structure))), ClassParameter.from(List.class, Collections.emptyList()),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(android.view.inputmethod.InlineSuggestionsRequest.class, null),
                ClassParameter.from(android.content.IntentSender.class, null));
        final FillResponse[] answer = new FillResponse[1];
        IFillCallback binder = (IFillCallback) Proxy.newProxyInstance(IFillCallback.class.getClassLoader(), new Class<?>[]{IFillCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onSuccess")) answer[0] = (FillResponse) args[0];
                    return null;
                });
        FillCallback callback = ReflectionHelpers.callConstructor(FillCallback.class,
                ClassParameter.from(IFillCallback.class, binder), ClassParameter.from(int.class, 1));
        service().onFillRequest(request, new android.os.CancellationSignal(), callback);
        return answer[0];
    }

    /** The text the response shows in the other app's field. */
    static String shown(android.widget.RemoteViews presentation) {
        Context ctx = RuntimeEnvironment.getApplication();
        return ((TextView) presentation.apply(ctx, new LinearLayout(ctx)).findViewById(R.id.text)).getText().toString();
    }

    /** The intent the system starts when the user chooses the response's entry. */
    static Intent chosen(FillResponse response) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        response.getAuthentication().sendIntent(ctx, 0, null, null, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the chosen intent as the system does. */
    static MainActivity open(Intent chosen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, chosen).setup().get();
        idle();
        return main;
    }

    /** The value the app handed back for the form's field; the app must have finished with RESULT_OK. */
    static String filled(MainActivity main, int field) {
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        FillResponse response = shadowOf(main).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        Dataset dataset = response.getDatasets().get(0);
        return dataset.getFieldValues().get(dataset.getFieldIds().indexOf(fields.get(field))).getTextValue().toString();
    }

    /** Sends a save request for the form to the service; whether it reported success. */
    static boolean save(AssistStructure structure) {
        SaveRequest request = ReflectionHelpers.callConstructor(SaveRequest.class,
                ClassParameter.from(ArrayList.class, new ArrayList<>(Collections.singletonList(context(structure)))),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(ArrayList.class, null));
        final boolean[] saved = new boolean[1];
        ISaveCallback binder = (ISaveCallback) Proxy.newProxyInstance(ISaveCallback.class.getClassLoader(), new Class<?>[]{ISaveCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onSuccess")) saved[0] = true;
                    return null;
                });
        service().onSaveRequest(request, ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, binder)));
        return saved[0];
    }

    static CompanyListFragment list(MainActivity main) {
        return (CompanyListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
