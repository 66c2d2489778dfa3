package com.gallevik.stashpass.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.activity.InitializeCardActivity;
import com.gallevik.stashpass.activity.SettingLevelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.data.DeviceCardDao;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;

/** Card levels: the level-2 key set-up and the level screen, both run by their intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class CardLevelTest {
    SimCard card;

    @Before
    public void setUp() {
        card = Cards.fresh();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cards.idle();
    }

    SettingLevelActivity levels() {
        SettingLevelActivity a = Robolectric.buildActivity(SettingLevelActivity.class).setup().get();
        a.viewPager.setCurrentItem(1, false);
        Cards.idle();
        return a;
    }

    @Test
    public void levelTwoKeyIsSetOnTheTappedCard() throws Exception {
        Cards.register(card, new byte[] {0});
        InitializeCardActivity a = Robolectric.buildActivity(InitializeCardActivity.class).setup().get();
        Cards.tapFromReader(card, a);
        card.removeAfterPolls(3);
        Cards.idle();

        assertEquals(1, a.viewPager.getCurrentItem());
        assertTrue(card.isProtected());
        assertTrue(DeviceCardDao.findCardByTagId(Cards.db(), card.tag));
        assertArrayEquals(card.password(), DeviceCardDao.cardCode);
    }

    @Test
    public void cardNotStoredIsNotProtected() throws Exception {
        Cards.register(new SimCard(new byte[] {4, 9, 9, 9, 9, 9, 9}), new byte[] {0});
        InitializeCardActivity a = Robolectric.buildActivity(InitializeCardActivity.class).setup().get();
        Cards.tapFromReader(card, a);
        card.removeAfterPolls(3);
        Cards.idle();

        assertEquals(0, a.viewPager.getCurrentItem());
        assertFalse(card.isProtected());
    }

    @Test
    public void levelOneCardIsOfferedTheUpgrade() {
        Cards.register(card, new byte[] {0});
        SettingLevelActivity a = levels();
        assertEquals(3, a.pagerAdapter.getCount());
        assertEquals(View.VISIBLE, SettingLevelActivity.upgradeButton.getVisibility());
        assertEquals(View.GONE, SettingLevelActivity.downgradeButton.getVisibility());

        SettingLevelActivity.upgradeButton.performClick();
        yes();
        assertEquals(InitializeCardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelTwoCardIsDowngradedOnTap() {
        byte[] password = {9, 8, 7, 6};
        Cards.protect(card, password);
        Cards.register(card, password);
        SettingLevelActivity a = levels();
        assertEquals(View.VISIBLE, SettingLevelActivity.downgradeButton.getVisibility());

        SettingLevelActivity.downgradeButton.performClick();
        yes();
        card.tap(a);

        assertFalse(card.isProtected());
        assertTrue(DeviceCardDao.findCardByTagId(Cards.db(), card.tag));
        assertArrayEquals(new byte[] {0}, DeviceCardDao.cardCode);
        assertEquals(SettingLevelActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
