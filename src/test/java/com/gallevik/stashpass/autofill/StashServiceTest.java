package com.gallevik.stashpass.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.service.autofill.FillResponse;
import android.util.ArrayMap;
import android.view.autofill.AutofillId;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import app.data.DatabaseHelper;
import app.data.SourceLinkDao;
import app.nfc.AppState;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class StashServiceTest {

    /** An answered request left pending would put the next test's accounts list in autofill mode. */
    @After
    public void leaveNoRequest() {
        AppState.autofillRequest = false;
    }

    static TextView view(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    /** Chooses the offer and OK on the account picker. */
    static MainActivity pick(FillResponse offer) throws Exception {
        MainActivity main = Autofill.open(Autofill.chosen(offer));
        view(ShadowDialog.getLatestDialog(), R.id.update_select_company_btn).performClick();
        Autofill.idle();
        return main;
    }

    @Test
    public void loginFormIsFilledWithThePickedAccountAfterATap() throws Exception {
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        DatabaseHelper db = Autofill.reset(card);
        Autofill.account(db, card, "Shop", "alice", "s3cret");

        FillResponse offer = Autofill.fill(Autofill.form(Autofill.SHOP, "Username", "Password"));
        assertEquals("Autofill with Stash", Autofill.shown(offer.getPresentation()));

        Intent chosen = Autofill.chosen(offer);
        assertEquals(MainActivity.class.getName(), chosen.getComponent().getClassName());
        MainActivity main = Autofill.open(chosen);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(Autofill.SHOP, view(picker, R.id.hname_txt).getText().toString());
        assertEquals("Shop", ((Spinner) picker.findViewById(R.id.select_company_spinner)).getSelectedItem().toString());

        view(picker, R.id.update_select_company_btn).performClick();
        Autofill.idle();
        card.tap(main);
        Autofill.list(main).nfcTask.get();
        Autofill.idle();

        assertEquals("alice", Autofill.filled(main, 0));
        assertEquals("s3cret", Autofill.filled(main, 1));
    }

    @Test
    public void emailOnlyFormIsAnsweredTheSameWay() throws Exception {
        DatabaseHelper db = Autofill.reset(null);
        Autofill.account(db, null, "Shop", "alice@example.com", "s3cret");

        MainActivity main = pick(Autofill.fill(Autofill.form(Autofill.SHOP, "Email")));

        assertEquals("alice@example.com", Autofill.filled(main, 0));
    }

    @Test
    public void accountPickedInTheChooserFillsTheForm() throws Exception {
        DatabaseHelper db = Autofill.reset(null);
        Autofill.account(db, null, "Shop", "alice", "pw-a");
        Autofill.account(db, null, "Shop", "bob", "pw-b");

        MainActivity main = pick(Autofill.fill(Autofill.form(Autofill.SHOP, "Username", "Password")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Autofill.idle();

        assertEquals("bob", Autofill.filled(main, 0));
        assertEquals("pw-b", Autofill.filled(main, 1));
    }

    @Test
    public void formWithoutKnownFieldsGetsNoDataset() {
        Autofill.reset(null);
        assertNull(Autofill.fill(Autofill.form(Autofill.SHOP, "Promo code")));
    }

    @Test
    public void saveRequestIsNotSupported() {
        Autofill.reset(null);
        assertTrue(Autofill.save(Autofill.form(Autofill.SHOP, "Username", "Password")));
        assertEquals("Save not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hintsMapToTheFieldKeysTheServiceAnswers() {
        Autofill.reset(null);
        ArrayMap<String, AutofillId> fields = new ArrayMap<>();
        Autofill.service().collectFields(fields, Autofill.form(Autofill.SHOP, "Login ID", "Your email", "Enter your password",
                "CardNumber", "Name", "Username", "Shipping label", "Promo code").getWindowNodeAt(0).getRootViewNode());

        assertEquals(new HashSet<>(Arrays.asList("username", "emailAddress", "password", "creditCardNumber", "name", "Promo code")), fields.keySet());
        assertEquals(Autofill.fields.get(0), fields.get("username"));
        assertNotNull(Autofill.fill(Autofill.form(Autofill.SHOP, "CardNumber")));
    }

    @Test
    public void callingAppBecomesTheSourceUnlessItIsABrowserOrThisApp() throws Exception {
        DatabaseHelper db = Autofill.reset(null);
        Autofill.account(db, null, "Shop", "alice", "s3cret");
        assertNull(Autofill.fill(Autofill.form(RuntimeEnvironment.getApplication().getPackageName(), "Username", "Password")));

        MainActivity main = Autofill.open(Autofill.chosen(Autofill.fill(Autofill.form("com.android.chrome", "Username", "Password"))));
        assertEquals(main.getString(R.string.autofill_note_txt), view(ShadowDialog.getLatestDialog(), R.id.hname_txt).getText().toString());
        view(ShadowDialog.getLatestDialog(), R.id.update_select_company_btn).performClick();
        Autofill.idle();
        assertEquals("alice", Autofill.filled(main, 0));
        SourceLinkDao.loadSourcesByLink(db, "com.android.chrome");
        assertEquals(0, SourceLinkDao.sourceCompanyIds.size());

        pick(Autofill.fill(Autofill.form(Autofill.SHOP, "Username", "Password")));
        SourceLinkDao.loadSourcesByLink(db, Autofill.SHOP);
        assertEquals(1, SourceLinkDao.sourceCompanyIds.size());
    }
}
