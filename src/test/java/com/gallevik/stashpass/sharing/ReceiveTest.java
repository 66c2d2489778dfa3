package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.AccountAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import app.data.DatabaseHelper;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class ReceiveTest {

    @Test
    public void aSharedAccountOpensTheAddScreenPrefilledAndIsSavedAsReceived() throws Exception {
        DatabaseHelper db = Peers.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        new AppPreferences(ctx).editor.putBoolean("IsFreeTrail", false).commit();
        SimCard card = new SimCard(new byte[]{4, 1, 2, 3, 4, 5, 6});
        SimCard.enableNfc(ctx);
        Peers.card(db, card.uid);
        Intent shared = new Intent(ctx, AccountAddActivity.class).putExtra("company_name", "Mailbox")
                .putExtra("device_name", "Anna").putExtra("user_name", "me@x").putExtra("user_pwd", "pw1").putExtra("user_uuid", "uuid-1");

        AccountAddActivity add = Robolectric.buildActivity(AccountAddActivity.class, shared).setup().get();
        assertEquals("Mailbox", AccountAddActivity.companyField.getText().toString());
        assertEquals("me@x", add.usernameInput.getText().toString());
        assertEquals("me@x", add.nicknameInput.getText().toString());
        assertEquals("pw1", add.passwordInput.getText().toString());

        shadowOf(add).clickMenuItem(R.id.submit_new_account_btn);
        card.tap(add);
        add.writeTask.get();
        card.removeAfterPolls(3);
        Peers.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(add.isFinishing());
        assertEquals(Collections.singletonList("Mailbox me@x uuid-1"), Peers.column(db, "select c.name || ' ' || a.nickname || ' ' || a.account_uuid"
                + " from account a join company c on c._id = a.company_id"));
        assertEquals(Collections.singletonList("Anna Mailbox Received"), Peers.column(db,
                "select paired_device_name || ' ' || sharing_company_name || ' ' || sharing_status from sharing_history"));
    }
}
