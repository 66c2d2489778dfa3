package com.gallevik.stashpass.edit;

import static com.gallevik.stashpass.edit.EditSupport.idle;
import static com.gallevik.stashpass.edit.EditSupport.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.nfc.CardSession;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import prefs.AppPreferences;
import sharing.CardResetFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class CardResetTest {

    Application app;

    @Before
    public void seed() {
        EditSupport.reset();
        app = RuntimeEnvironment.getApplication();
        insert(app, "company", "name", "Acme", "website", 0, "created_at", "d", "updated_at", "d");
    }

    CardResetFragment about(MainActivity main) {
        main.selectNavigationItem(R.id.nav_about);
        idle();
        return (CardResetFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** "Delete Stash card", the word typed, then "Yes, Reset Now". */
    static AlertDialog confirm(CardResetFragment about, String word) {
        about.getView().findViewById(R.id.delete_stashcard_btn).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.edt_comment)).setText(word);
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return ask;
    }

    boolean wiped() {
        return !app.getDatabasePath("accountManager").exists() && !new AppPreferences(app).isPhoneStorage();
    }

    static void assertRestartedAtSplash(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndPhoneResetWipesThenRestarts() {
        EditSupport.phoneMode(app);
        MainActivity main = EditSupport.main(null);
        CardResetFragment about = about(main);
        assertEquals("Version: 3.6", ((TextView) about.getView().findViewById(R.id.version_txt)).getText().toString());

        confirm(about, "DELETE");

        assertTrue(wiped());
        assertRestartedAtSplash(main);
    }

    @Test
    public void deleteConfirmationRefusesAnyOtherWord() {
        EditSupport.phoneMode(app);
        MainActivity main = EditSupport.main(null);
        CardResetFragment about = about(main);
        for (String word : new String[]{"delete", "DELETED"}) {
            AlertDialog asked = confirm(about, word);
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertNotEquals(word, asked, again);
            assertEquals(word, View.VISIBLE, again.findViewById(R.id.alert_error_txt).getVisibility());
            again.dismiss();
        }
        assertTrue(app.getDatabasePath("accountManager").exists());
        assertTrue(new AppPreferences(app).isPhoneStorage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cardTapOverwritesCardDeletesRowAndWipes() throws Exception {
        SimCard.enableNfc(app);
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        insert(app, "account", "company_id", 1, "nickname", "work", "memory_location", 0, "memory_length", 128,
                "created_at", "d", "updated_at", "d", "package", "x");
        MainActivity main = EditSupport.main(null);
        byte[] code = {9, 8, 7, 6};
        assertTrue(CardSession.initializeCard(main, card.tag, code));
        assertTrue(card.isProtected());
        CardResetFragment about = about(main);

        confirm(about, "DELETE");
        assertTrue(about.tapDialogShowing);
        card.tap(main);
        about.wipeTask.get();
        card.removeAfterPolls(1000); // still held after the write: the screen waits, not blocked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(main).getNextStartedActivity());
        card.remove();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(Arrays.equals(new byte[128], Arrays.copyOf(card.storage, 128)));
        assertFalse(card.isProtected());
        assertTrue(wiped());
        assertRestartedAtSplash(main);
    }

    @Test
    public void cardTapDeletesItsRowAheadOfASecondaryCardAndWipes() throws Exception {
        SimCard.enableNfc(app);
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        MainActivity main = EditSupport.main(null);
        assertTrue(CardSession.initializeCard(main, card.tag, new byte[]{9, 8, 7, 6}));
        // a copy of it on a second card, stored after it as the secondary card
        assertTrue(DeviceCardDao.initializeCardToCard(DatabaseHelper.getInstance(app), new byte[]{4, 9, 9, 9, 9, 9, 9}, new byte[]{5, 5, 5, 5}, new byte[32]));
        CardResetFragment about = about(main);

        confirm(about, "DELETE");
        card.tap(main);
        about.wipeTask.get();
        card.removeAfterPolls(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertFalse(card.isProtected());
        assertTrue(wiped());
        assertRestartedAtSplash(main);
    }

    @Test
    public void cardTakenAwayBeforeTheCodeCheckLeavesTheResetPending() throws Exception {
        SimCard.enableNfc(app);
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        insert(app, "account", "company_id", 1, "nickname", "work", "memory_location", 0, "memory_length", 128,
                "created_at", "d", "updated_at", "d", "package", "x");
        MainActivity main = EditSupport.main(null);
        assertTrue(CardSession.initializeCard(main, card.tag, new byte[]{9, 8, 7, 6}));
        CardResetFragment about = about(main);

        confirm(about, "DELETE");
        card.tap(main);
        about.wipeTask.get();
        card.remove();
        idle();

        assertTrue(AppPreferences.isMasterResetIncomplete());
        assertTrue(about.tapDialogShowing);
        assertTrue(app.getDatabasePath("accountManager").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancelOnTheTapPromptEndsTheReset() throws Exception {
        SimCard.enableNfc(app);
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        MainActivity main = EditSupport.main(null);
        assertTrue(CardSession.initializeCard(main, card.tag, new byte[]{9, 8, 7, 6}));
        CardResetFragment about = about(main);

        confirm(about, "DELETE");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        card.tap(main);
        idle();

        assertNull(about.wipeTask); // no wipe of the card started
        assertTrue(card.isProtected());
        assertTrue(app.getDatabasePath("accountManager").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
