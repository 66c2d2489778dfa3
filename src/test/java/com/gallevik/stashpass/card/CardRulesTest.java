package com.gallevik.stashpass.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.tech.NfcA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;

import app.data.DeviceCardDao;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcI2cChannel;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;

/** The card rules the jobs rest on: CardSession's return codes, passwords, removal, the frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class CardRulesTest {
    static final byte[] KEY = {1, 2, 3, 4};
    static final byte[] LEVEL1 = {0};
    SimCard card;
    Activity screen;
    byte[] data = new byte[200];

    @Before
    public void setUp() {
        card = Cards.fresh();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppState.currentActivity = screen;
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + 1);
    }

    MemoryLocationTask run(char request, int addr, int len, byte[] bytes, byte[] key) throws Exception {
        DeviceCardDao.cardCode = key;
        MemoryLocationTask task = new MemoryLocationTask(screen, (byte) request, card.tag, addr, len, bytes, key);
        task.execute();
        task.get();
        Cards.idle();
        return task;
    }

    @Test
    public void protectAndUnprotectReturnCodes() {
        assertEquals(0, CardSession.checkTag(card.tag, LEVEL1));
        assertFalse(card.isProtected());
        assertEquals(0, CardSession.checkTag(card.tag, KEY));
        assertTrue(card.isProtected());
        assertArrayEquals(KEY, card.password());
        assertEquals(1, CardSession.checkTag(card.tag, KEY));

        assertEquals(0, CardSession.authenticate(card.tag, KEY));
        assertFalse(card.isProtected());
        assertEquals(1, CardSession.authenticate(card.tag, KEY));

        card.remove();
        assertEquals(-1, CardSession.checkTag(card.tag, KEY));
        assertEquals(-1, CardSession.authenticate(card.tag, KEY));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Cards.protect(card, KEY);
        byte[] wrong = {5, 5, 5, 5};
        assertEquals(-1, CardSession.authenticate(card.tag, wrong));
        card.tap(screen); // the user taps again: a new tag, the card selected afresh
        assertEquals(-1, CardSession.authenticate(card.tag, LEVEL1));
        assertTrue(card.isProtected());

        card.tap(screen);
        NfcI2cChannel channel = new NfcI2cChannel(card.tag);
        channel.nfc.connect();
        assertEquals(-1, CardSession.authenticate(channel, wrong));
        channel.nfc.close();
        channel.nfc.connect();
        assertEquals(0, CardSession.authenticate(channel, KEY));
        channel.nfc.close();

        MemoryLocationTask write = run('I', 0, 40, data, wrong);
        assertFalse(write.success);
        assertEquals(0, card.storage[0]);
    }

    @Test
    public void framesRoundTripOnBothLevels() throws Exception {
        assertTrue(run('I', 100, 200, data, LEVEL1).success);
        assertArrayEquals(data, Arrays.copyOfRange(card.storage, 100, 300));
        assertArrayEquals(data, run('O', 100, 200, null, LEVEL1).data);
        MemoryLocationTask overflow = run('I', 32760, 100, data, LEVEL1);
        assertTrue(overflow.nak);
        assertEquals("Overflow Error", overflow.errorMessage(overflow.errorCode));

        Cards.protect(card, KEY);
        byte[] record = Arrays.copyOf(data, 70);
        assertTrue(run('I', 1000, 70, record, KEY).success);
        assertArrayEquals(record, run('O', 1000, 70, null, KEY).data);
    }

    @Test
    @Config(shadows = LeavingNfcA.class)
    public void cardRemovedMidWayFailsTheWrite() throws Exception {
        LeavingNfcA.card = card;
        LeavingNfcA.writes = 2;
        MemoryLocationTask write = run('I', 0, 200, data, LEVEL1);
        assertFalse(write.success);
        assertFalse(write.nak);
        assertArrayEquals(Arrays.copyOf(data, 119), Arrays.copyOf(card.storage, 119));
        assertEquals(0, card.storage[199]);
    }

    /** The card leaves the field right after the given number of SRAM frames. */
    @Implements(NfcA.class)
    public static class LeavingNfcA extends ShadowSimNfcA {
        static SimCard card;
        static int writes;

        @Override
        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            byte[] answer = super.transceive(data);
            if (data[0] == (byte) 0xA6 && --writes == 0) card.remove();
            return answer;
        }
    }
}
