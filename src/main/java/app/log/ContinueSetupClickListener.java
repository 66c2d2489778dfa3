/*
 * Completes setup without a card: closes the dialog, records the preference flags, replaces the
 * device table with one row holding a newly generated key, then opens the main screen and finishes
 * this one. The preference edit is committed before first-run is cleared, and navigation still
 * happens if the insert throws, because that exception is only printed.
 */
package app.log;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.gallevik.stashpass.activity.MainActivity;

import crypto.CryptoEngine;
import app.data.DeviceCardDao;
import app.nfc.CardSession;

import java.util.Date;

public class ContinueSetupClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final ConfirmationCardActivity activity;

    public ContinueSetupClickListener(ConfirmationCardActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.prefs.editor.putBoolean("IsFreeTrail", true);
        activity.prefs.editor.commit();
        activity.prefs.setFirstRun(false);

        // A new key is generated on every tap, so any key stored earlier is lost along with the
        // cleared rows.
        byte[] DEVICE_KEY = new CryptoEngine(2).generateKey();
        CardSession.bytesToHex(DEVICE_KEY);
        Cursor deviceCard_Cursor = DeviceCardDao.queryAllCards(activity.cardStore);
        // The same one-element array fills both the uid and code columns, as no card takes part in
        // this path.
        byte[] UID = new byte[]{0x0};
        // With more than one stored card, the table is cleared first. In every case it is then
        // cleared and one row is inserted, and the cursor is closed.
        if (deviceCard_Cursor.getCount() > 1) {
            activity.cardStore.getWritableDatabase().delete("device", null, null);
        }
        deviceCard_Cursor.close();
        activity.cardStore.getWritableDatabase().delete("device", null, null);

        try {
            ContentValues values = new ContentValues();
            values.put("uid", UID);
            values.put("code", UID);
            values.put("key", DEVICE_KEY);
            CardSession.bytesToHex(DEVICE_KEY);
            // The row is marked as not a backup and named primary card; both timestamps hold the
            // current time as Date.toString text.
            values.put("backup", 0);
            values.put("backup_nick_name", "primary card");
            values.put("created_at", new Date().toString());
            values.put("updated_at", new Date().toString());
            activity.cardStore.insert("device", values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent i = new Intent(activity, MainActivity.class);
        activity.startActivity(i);
        activity.finish();
    }
}
