package com.gallevik.stashpass.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.gallevik.stashpass.TestState;

import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.nfc.AppState;
import cardsim.SimCard;

/** Shared set-up for the card tests: statics the app keeps between tests, NFC on, a fresh card. */
final class Cards {
    static final byte[] UID = {4, 1, 2, 3, 4, 5, 6};

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's static state, turns NFC on and returns a factory-state card. */
    static SimCard fresh() {
        TestState.reset();
        DeviceCardDao.cardCode = null;
        DeviceCardDao.cardId = 0;
        AppState.currentActivity = null;
        AppState.progressBar = null;
        AppState.percentLabel = null;
        SimCard.enableNfc(app());
        return new SimCard(UID);
    }

    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(app());
    }

    /** The card as the primary card row, at the level of code ({0} = level 1, 4 bytes = level 2). */
    static void register(SimCard card, byte[] code) {
        DeviceCardDao.resetPrimaryCard(db(), card.uid, code, new byte[32]);
    }

    /** Protection as NfcI2cChannel.configure leaves it: AUTH0 3, read+write and SRAM protected. */
    static void protect(SimCard card, byte[] password) {
        card.config[3] = 3;
        card.config[4] = (byte) 0x80;
        System.arraycopy(password, 0, card.config, 8, 4);
        card.config[12] = 'J';
        card.config[13] = 'C';
        card.config[16] = 4;
    }

    /** A tap delivered on a reader thread, as the phone does; the screen's UI work waits in the looper. */
    static void tapFromReader(SimCard card, Activity activity) throws InterruptedException {
        Thread reader = new Thread(() -> card.tap(activity));
        reader.start();
        reader.join();
    }

    /** The first value the query gives: a blob as bytes, else as text. */
    static Object first(String sql) {
        Cursor c = db().getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        Object value = c.getType(0) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(0) : c.getString(0);
        c.close();
        return value;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
