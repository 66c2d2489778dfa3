package com.gallevik.stashpass.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallevik.stashpass.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cardsim.ShadowSimNfcA;
import cardsim.SimCard;

/** NotificationActivity: one tap reads record 3 (DeviceDataTask 'R'); a NAK asks for another tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class NotificationTapTest {

    @Test
    public void tapReadsTheRecordAndCloses() throws Exception {
        SimCard card = Cards.fresh();
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class).setup().get();

        // nothing at address 3: the card answers NAK and the tap dialog comes back
        card.tap(a);
        a.nfcTask.get();
        Cards.idle();
        assertEquals("Tag error!  Try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.tapDialog.isShowing());
        assertFalse(a.isFinishing());

        card.texts.put(3, new String[] {"mail.example", "alice"});
        card.tap(a);
        a.nfcTask.get();
        Cards.idle();
        assertEquals("mail.example", a.nfcTask.primaryText);
        assertEquals("Tap successful!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
