package com.gallevik.stashpass.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;


import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.billing.BillingClientLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPreferences;
import subscription.StartupDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void unpaidUserMeetsTheNoticeOnResumeOrThePopupWhenTheStoreAnswers() {
        Home.phoneMode();
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setSubscriptionActive(false);

        MainActivity main = Home.main();
        Dialog notice = Home.latest();
        assertTrue(notice.isShowing());
        assertEquals(main.getString(R.string.noStoreConnectionExpired_desc), message(notice));

        BillingClientLifecycle.skuQueryRunning = true;
        Home.leave();
        Home.back();
        assertTrue(Home.latest() instanceof StartupDialog);
        assertEquals(main.getString(R.string.sub_popup_desc_expired), ((StartupDialog) Home.latest()).descriptionView.getText().toString());
    }

    @Test
    public void existingUserAcknowledgesTheNoticeOnceAndRedeemShowsItAgain() {
        Home.phoneMode();
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setSubscriptionActive(false);
        prefs.editor.putBoolean("IsExistingUser", true).commit();

        MainActivity main = Home.main();
        AlertDialog notice = (AlertDialog) Home.latest();
        assertEquals(main.getString(R.string.noStoreConnectionExisting_desc), message(notice));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertTrue(AppPreferences.preferences.getBoolean("existingUserUnderstands", false));

        Home.leave();
        Home.back();
        assertFalse(Home.latest().isShowing());

        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_redeem, 0);
        Home.idle();
        assertTrue(Home.latest().isShowing());
        assertEquals(main.getString(R.string.noStoreConnectionExisting_desc), message(Home.latest()));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
